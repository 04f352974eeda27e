package weather.model

import com.google.gson.JsonObject
import weather.forecast.ForecastResponse

/** The forecast and the air-quality feed fetched together. */
data class WeatherResponse(val waqiData: JsonObject, val weatherData: ForecastResponse)
