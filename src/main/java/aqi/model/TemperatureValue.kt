package aqi.model

import serialization.JsonKey
import serialization.Serialized

/**
 * Wraps the "v" key. It stays null when the reading is absent.
 */
class TemperatureValue {
    @JsonKey("v")
    @Serialized
    private val value: Double? = null
}
