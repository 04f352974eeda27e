/*
 * Gson model holding the t reading's v number, null when the key is absent.
 */
package aqi.model

import com.google.gson.annotations.SerializedName as JsonKey
import com.google.gson.annotations.Expose as Serialized

class TemperatureValue {
    @JsonKey("v")
    @Serialized
    private val value: Double? = null
}
