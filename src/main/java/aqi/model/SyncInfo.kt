/*
 * Gson model holding the debug object's sync string, null if absent.
 */
package aqi.model

import com.google.gson.annotations.SerializedName as JsonKey
import com.google.gson.annotations.Expose as Serialized

class SyncInfo {
    @JsonKey("sync")
    @Serialized
    private val sync: String? = null
}
