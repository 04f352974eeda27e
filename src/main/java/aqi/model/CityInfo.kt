/*
 * Gson model of the city object: geo as a list of doubles, plus name and url strings, each null
 * when absent.
 */
package aqi.model

import com.google.gson.annotations.SerializedName as JsonKey
import com.google.gson.annotations.Expose as Serialized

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
