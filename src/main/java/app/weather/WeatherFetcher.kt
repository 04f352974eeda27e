package app.weather

import android.content.Context
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import network.HttpClientFactory
import network.RestSourceFactory
import network.WeatherApiFactory
import state.AppStateStore
import weather.forecast.ForecastResponse
import weather.model.Resource
import weather.repository.WeatherRepository

/**
 * Fetches the forecast and the air quality of the place in AppStateStore in the background and
 * hands the result (null on failure or without a place) to the callback, on a background thread.
 */
class WeatherFetcher(private val context: Context) {

    class Result(val aqi: JsonObject?, val forecast: ForecastResponse?)

    fun fetch(callback: (Result?) -> Unit) {
        val lat = AppStateStore.latitude
        val lon = AppStateStore.longitude
        if (lat == null || lon == null) {
            callback(null)
            return
        }
        val repository = WeatherRepository(WeatherApiFactory.create(RestSourceFactory.create(HttpClientFactory.create())))
        GlobalScope.launch(Dispatchers.IO) {
            repository.getWeatherAndWaqiSync(lat, lon).collect { resource ->
                when (resource) {
                    is Resource.Success -> callback(Result(resource.data.waqiData, resource.data.weatherData))
                    is Resource.Error -> callback(null)
                    else -> {}
                }
            }
        }
    }
}
