package aqi.model

import serialization.JsonKey
import serialization.Serialized

/**
 * Only data is exposed. The status string is read but kept private.
 */
class AqiResponse {
    @JsonKey("status")
    @Serialized
    private val status: String? = null

    @JsonKey("data")
    @Serialized
    val data: AqiData? = null
}
