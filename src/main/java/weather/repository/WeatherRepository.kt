package weather.repository

import com.google.gson.JsonObject as Listenable
import app.weather.ApiUrls
import app.weather.AppLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.net.URLEncoder
import java.util.Locale
import weather.api.RemoteApi
import weather.forecast.ForecastResponse
import weather.model.Resource
import weather.model.ServerResponse
import weather.model.WeatherResponse

class WeatherRepository(
    private val remoteAPI: RemoteApi
) {

        /**
         * Nothing runs until the flow is collected, and every collection starts a new request.
         * Loading always comes first, then either Success or Error.
         */
        suspend fun getIPInfo(): Flow<Resource<ServerResponse>> = flow {
            emit(Resource.Loading)
            try {

                val url = ApiUrls.getIpInfoUrl()
                val response = remoteAPI.getIpInfo(url)
                AppLogger.logFormatted("getIPInfo URL-> %s", url)
                emit(Resource.Success(response))
                // This runs only after the collector has handled the Success value.
                AppLogger.logFormatted("getIPInfo -> %s",response)
            } catch (e: Exception) {
                AppLogger.logThrowable(e)
                try {
                    // Unlike the other calls, this reports a fixed message and not the exception
                    // text.
                    emit(Resource.Error("Something went wrong"))
                } catch (ignored: Exception) {
                    // If the error cannot be emitted either, the original exception is rethrown
                    throw e
                }
            }
        }

    suspend fun getLocationByCity(city: String): Flow<Resource<Listenable>> = flow {
        emit(Resource.Loading)
        try {

            // The city text is percent-encoded and put in place of "{city}".
            val url = ApiUrls.getCityGeocodeUrl().replace("{city}", URLEncoder.encode(city, "UTF-8").replace("+", "%20"))
            val response = remoteAPI.getLocationByCity(url)
            AppLogger.logFormatted("getLocationByCity URL-> %s", url)
            emit(Resource.Success(response))
            AppLogger.logFormatted("getLocationByCity -> %s",response)
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            try {
                emit(Resource.Error(e.localizedMessage?:"Something went wrong"))
            } catch (ignored: Exception) {
                // If the error cannot be emitted either, the original exception is rethrown
                throw e
            }
        }
    }

    /**
     * The city at these coordinates: in the reverse geocode's first feature, the second context
     * entry, as the notification service reads it. Throws when the lookup fails.
     */
    suspend fun getCityName(lat: String, lon: String): String = remoteAPI.fetchReverseGeocode(
        ApiUrls.getReverseGeocodeUrl().replace("{lat}", lat).replace("{lon}", lon)
    ).getAsJsonArray("features")[0].asJsonObject.getAsJsonArray("context")[1].asJsonObject.get("text").asString

    fun getWeatherAndWaqiSync(
        lat: String,
        lon: String
    ): Flow<Resource<WeatherResponse>> = flow {
        emit(Resource.Loading)
        try {
            // Format URL with Locale.US to avoid comma/dot issues
            val weatherUrl = String.format(
                Locale.US,
                "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=%.4f&lon=%.4f",
                lat.toDouble(), lon.toDouble()
            )
            AppLogger.logMessage("getWeatherAndWaqiSync::WeatherUrl=$weatherUrl")
            // Weather is fetched before air quality. If either call fails, no Success is emitted.
            val weatherData: ForecastResponse = remoteAPI.getForecast(weatherUrl) // Suspend call
            AppLogger.logMessage("getWeatherAndWaqiSync::weatherData=$weatherData")

            // The raw lat and lon strings go in here. Only the weather URL rounds them to four
            // decimals, e.g. "59.912345" becomes "59.9123".
            val waqiUrl = ApiUrls.getGeoAirQualityUrl()
                .replace("{lat}", lat)
                .replace("{lon}", lon)
            AppLogger.logMessage("getWeatherAndWaqiSync::WaqiUrl=$waqiUrl")
            val waqiData = remoteAPI.getWaqi(waqiUrl) // Suspend call
            AppLogger.logMessage("getWeatherAndWaqiSync::waqiData=$waqiData")
            val result = WeatherResponse(waqiData = waqiData, weatherData = weatherData)
            emit(Resource.Success(result))
            AppLogger.logMessage("getWeatherAndWaqiSync -> $result")
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            try {
                emit(Resource.Error(e.localizedMessage ?: "Something went wrong"))
            } catch (ignored: Exception) {
                // If the error cannot be emitted either, the original exception is rethrown
                throw e
            }
        }
    }
}
