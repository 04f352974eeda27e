/*
 * Gson model that groups the per-reading objects by JSON key: pm25, t for temperature, w for wind
 * and wg for wind gust, each null if absent.
 */
package aqi.model

import com.google.gson.annotations.SerializedName as JsonKey
import com.google.gson.annotations.Expose as Serialized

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
