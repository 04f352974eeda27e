/*
 * Gson model of the time object: s as a string, tz as the timezone, v as a number and iso as a
 * string, each null if absent.
 */
package aqi.model

import com.google.gson.annotations.SerializedName as JsonKey
import com.google.gson.annotations.Expose as Serialized

class TimeInfo {
    @JsonKey("s")
    @Serialized
    private val string: String? = null

    @JsonKey("tz")
    @Serialized
    private val timezone: String? = null

    @JsonKey("v")
    @Serialized
    private val value: Double? = null

    @JsonKey("iso")
    @Serialized
    private val iso: String? = null
}
