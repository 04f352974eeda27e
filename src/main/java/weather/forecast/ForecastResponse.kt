package weather.forecast

import com.google.gson.annotations.SerializedName
import yrno.ForecastTimestamp

/**
 * The forecast (locationforecast "compact" GeoJSON): properties.timeseries, one entry an hour, later
 * one every six hours. The callers name the properties object data as well.
 */
class ForecastResponse {
    @SerializedName("properties")
    var properties: ForecastProperties? = null

    /** When the forecast was fetched and for which place; set by the app, not read from the JSON. */
    var timestamp: ForecastTimestamp? = null

    val data: ForecastProperties?
        get() = properties
}

/** The time series, which the callers name timeSeries, list, periods and entries. */
class ForecastProperties {
    @SerializedName("timeseries")
    var timeSeries: MutableList<ForecastEntry>? = null

    val list: MutableList<ForecastEntry>?
        get() = timeSeries
    val periods: MutableList<ForecastEntry>?
        get() = timeSeries
    val entries: MutableList<ForecastEntry>?
        get() = timeSeries
}
