package aqi.model

import serialization.JsonKey
import serialization.Serialized

/**
 * The short JSON keys "t", "w" and "wg" map to these descriptive field names.
 */
class Iaqi {
    @JsonKey("pm25")
    @Serialized
    private val pm25: Pm25Value? = null

    @JsonKey("t")
    @Serialized
    private val temperature: TemperatureValue? = null

    @JsonKey("w")
    @Serialized
    private val wind: WindValue? = null

    @JsonKey("wg")
    @Serialized
    private val windGust: WindGustValue? = null
}
