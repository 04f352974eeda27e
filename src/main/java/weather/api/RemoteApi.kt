package weather.api

import com.google.gson.JsonObject
import retrofit2.http.GET
import retrofit2.http.Url
import weather.forecast.ForecastResponse
import weather.model.ServerResponse

/** The HTTP GETs of the app; each call is given its whole URL (see app.weather.ApiUrls). */
interface RemoteApi {
    @GET
    suspend fun getIpInfo(@Url url: String): ServerResponse

    @GET
    suspend fun fetchIpInfo(@Url url: String): ServerResponse

    @GET
    suspend fun getLocationByCity(@Url url: String): JsonObject

    @GET
    suspend fun fetchReverseGeocode(@Url url: String): JsonObject

    @GET
    suspend fun getForecast(@Url url: String): ForecastResponse

    @GET
    suspend fun getWaqi(@Url url: String): JsonObject
}
