package aqi.model

import serialization.JsonKey
import serialization.Serialized

/**
 * Holds the "sync" value from the "debug" object as an unparsed string.
 */
class SyncInfo {
    @JsonKey("sync")
    @Serialized
    private val sync: String? = null
}
