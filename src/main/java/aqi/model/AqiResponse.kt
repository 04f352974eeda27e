/*
 * Top-level Gson model of the response: a status string and the data object, parsed into AqiData.
 */
package aqi.model

import com.google.gson.annotations.SerializedName as JsonKey
import com.google.gson.annotations.Expose as Serialized

class AqiResponse {
    @JsonKey("status")
    @Serialized
    private val status: String? = null

    @JsonKey("data")
    @Serialized
    val data: AqiData? = null
}
