package j9

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.prefs.Prefs
import app.weather.AppLogger
import aqi.model.AqiResponse
import com.google.gson.Gson
import com.google.gson.JsonArray
import events.ProgressBarEvent
import events.WeatherEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import state.AppStateStore
import weather.model.Resource
import weather.repository.WeatherRepository
import yrno.ForecastTimestamp

/**
 * The screens' ViewModel (the DI graph's key is its class name): fetches the weather of a place into
 * AppStateStore and announces it with WeatherEvent, and runs the city search for
 * BaseActivity.onLocationsLoaded (through places).
 */
class WeatherViewModel(private val repository: WeatherRepository) : ViewModel() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The features of the last search; null when it failed. */
    val places = MutableLiveData<JsonArray?>()

    fun updateLocation(lat: String, lon: String) {
        scope.launch {
            repository.getWeatherAndWaqiSync(lat, lon).collect { resource ->
                when (resource) {
                    is Resource.Success -> {
                        val forecast = resource.data.weatherData
                        forecast.timestamp = ForecastTimestamp().apply {
                            time = System.currentTimeMillis()
                            locationName = AppStateStore.cityName
                        }
                        AppStateStore.forecastResponse = forecast
                        Prefs.put("LATEST_YRNO_OBJ", forecast)
                        try {
                            val aqi = Gson().fromJson(resource.data.waqiData, AqiResponse::class.java)
                            if (aqi.data != null) {
                                AppStateStore.aqiResponse = aqi
                                Prefs.put("LATEST_WAQI_OBJ", aqi)
                            }
                        } catch (e: Exception) {
                            AppLogger.logThrowable(e)
                        }
                        Prefs.put("APP_STATE_SERIALIZED", AppStateStore)
                        EventBus.getDefault().post(WeatherEvent())
                    }
                    is Resource.Error -> EventBus.getDefault().post(ProgressBarEvent(false))
                    else -> {}
                }
            }
        }
    }

    /** The city at these coordinates, or null when the lookup fails; blocks the calling thread. */
    fun cityName(lat: String, lon: String): String? =
        runBlocking { runCatching { repository.getCityName(lat, lon) }.getOrNull() }

    fun search(text: String) {
        scope.launch {
            repository.getLocationByCity(text).collect { resource ->
                when (resource) {
                    is Resource.Success -> places.postValue(resource.data.getAsJsonArray("features"))
                    is Resource.Error -> places.postValue(null)
                    else -> {}
                }
            }
        }
    }

    override fun onCleared() {
        scope.cancel()
    }
}
