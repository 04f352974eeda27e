package weather.model

import state.AppStateStore
import java.text.SimpleDateFormat
import java.util.Date

/** A day's summary: low and high temperature, the day, and the drawable of its daytime symbol. */
data class WeatherDayInfo(val low: Int?, val high: Int?, val day: Date?, val icon: Int?) {
    fun dayName(): String? = day?.let { SimpleDateFormat("EEEE", AppStateStore.locale).format(it) }
    fun maxTemp(): Int? = high
    fun lowTemp(): Int? = low
    fun iconRes(): Int? = icon
}
