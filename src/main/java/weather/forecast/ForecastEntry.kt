package weather.forecast

import com.google.gson.annotations.SerializedName

/** One entry of the time series: its time ("yyyy-MM-ddTHH:mm:ssZ") and its data. */
class ForecastEntry {
    @SerializedName("time")
    var time: String? = null

    @SerializedName("data")
    var details: ForecastDetails? = null
}

/** data: the instant values and the summaries of the next 1, 6 and 12 hours. */
class ForecastDetails {
    @SerializedName("instant")
    var weather: InstantWeather? = null

    @SerializedName("next_1_hours")
    var next1Hours: PeriodForecast? = null

    @SerializedName("next_6_hours")
    var next6Hours: PeriodForecast? = null

    @SerializedName("next_12_hours")
    var next12Hours: PeriodForecast? = null

    /** The symbol of the hour when there is one, else of the next six hours. */
    val symbol: PeriodForecast?
        get() = next1Hours ?: next6Hours
}

/** data.instant: its details. */
class InstantWeather {
    @SerializedName("details")
    var temperature: InstantDetails? = null
}

/** data.instant.details */
class InstantDetails {
    @SerializedName("air_temperature")
    var value: Double? = null

    @SerializedName("wind_from_direction")
    var windDirection: Float? = null

    @SerializedName("wind_speed")
    var windSpeed: Double? = null

    @SerializedName("precipitation_amount")
    var precipitation: Double? = null
}

/** next_N_hours: summary (symbol) and details. */
class PeriodForecast {
    @SerializedName("summary")
    var summary: PeriodSummary? = null

    @SerializedName("details")
    var details: PeriodDetails? = null

    val listenable: PeriodSummary?
        get() = summary
}

class PeriodSummary {
    @SerializedName("symbol_code")
    var symbolCode: String? = null

    val text: String?
        get() = symbolCode
}

class PeriodDetails {
    @SerializedName("precipitation_amount")
    var precipitationAmount: Double? = null
}
