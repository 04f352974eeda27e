/*
 * Gson model for the data object of an air-quality response; SerializedName is imported as JsonKey
 * and Expose as Serialized. Every field is nullable with a null default, so a key missing from the
 * JSON stays null.
 */
package aqi.model

import com.google.gson.annotations.SerializedName as JsonKey
import com.google.gson.annotations.Expose as Serialized

class AqiData {
    @JsonKey("aqi")
    @Serialized
    val aqi: Double? = null

    @JsonKey("idx")
    @Serialized
    private val idx: Double? = null

    @JsonKey("attributions")
    @Serialized
    private val attributions: List<Any>? = null

    @JsonKey("city")
    @Serialized
    private val city: CityInfo? = null

    @JsonKey("dominentpol")
    @Serialized
    private val dominentpol: String? = null

    @JsonKey("iaqi")
    @Serialized
    private val iaqi: Iaqi? = null

    @JsonKey("time")
    @Serialized
    private val time: TimeInfo? = null

    @JsonKey("debug")
    @Serialized
    private val debug: SyncInfo? = null
}
