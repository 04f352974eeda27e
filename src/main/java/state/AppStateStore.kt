package state

import app.feature.FeatureGate
import aqi.model.AqiResponse
import com.orhanobut.hawk.Hawk
import weather.forecast.ForecastResponse
import java.util.Locale

/**
 * The app's state in memory: the place (latitude, longitude, name), the latest forecast and air
 * quality, and the locale. Kept across starts as Hawk "APP_STATE_SERIALIZED" (see restore).
 * The callers use both the property form and the getX()/setX() form; the properties' JVM accessors
 * are renamed so that both exist.
 */
object AppStateStore {
    @get:JvmName("latitudeValue") @set:JvmName("latitudeValue")
    var latitude: String? = null
    @get:JvmName("longitudeValue") @set:JvmName("longitudeValue")
    var longitude: String? = null
    @get:JvmName("cityNameValue") @set:JvmName("cityNameValue")
    var cityName: String? = null
    @get:JvmName("forecastResponseValue") @set:JvmName("forecastResponseValue")
    var forecastResponse: ForecastResponse? = null
    @get:JvmName("aqiResponseValue") @set:JvmName("aqiResponseValue")
    var aqiResponse: AqiResponse? = null
    @get:JvmName("localeValue") @set:JvmName("localeValue")
    var locale: Locale = Locale.getDefault()

    fun getLatitude(): String? = latitude
    fun setLatitude(value: String?) { latitude = value }
    fun getLongitude(): String? = longitude
    fun setLongitude(value: String?) { longitude = value }
    fun getCity(): String? = cityName
    fun getCityName(): String? = cityName
    fun setPlaceName(value: String?) { cityName = value }
    fun getForecastResponse(): ForecastResponse? = forecastResponse
    fun getForecast(): ForecastResponse? = forecastResponse
    fun getAqiResponse(): AqiResponse? = aqiResponse
    fun hasAqiData(): Boolean = aqiResponse?.data != null
    fun getLocale(): Locale = locale
    fun locale(): Locale = locale

    /** The air-quality feature (its panel, alert and threshold). */
    fun isFeatureEnabled(): Boolean = FeatureGate.isEnabled()

    /** The place the user chose in the search ([lat, lon, name]), or null when the device location is used. */
    fun getStoredMode(): List<String>? = Hawk.get<List<String>>("IS_MANUAL_LOCATION", null)

    fun describe(): String = "AppStateStore(lat=$latitude, lon=$longitude, city=$cityName, " +
        "forecast=${forecastResponse != null}, aqi=${aqiResponse != null})"

    /** Takes over the values of a copy read back from Hawk. */
    fun restore(saved: AppStateStore) {
        latitude = saved.latitude
        longitude = saved.longitude
        cityName = saved.cityName
        forecastResponse = saved.forecastResponse
        aqiResponse = saved.aqiResponse
        @Suppress("SENSELESS_COMPARISON")
        if (saved.locale != null) locale = saved.locale
    }
}
