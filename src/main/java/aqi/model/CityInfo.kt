package aqi.model

import serialization.JsonKey
import serialization.Serialized

/**
 * Fields are filled from the JSON keys named in the annotations. Keys that are absent stay null.
 */
class CityInfo {
    @JsonKey("geo")
    @Serialized
    private val geo: List<Double>? = null

    @JsonKey("name")
    @Serialized
    private val name: String? = null

    @JsonKey("url")
    @Serialized
    private val url: String? = null
}
