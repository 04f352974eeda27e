package yrno

/** When a forecast was fetched (ms) and the place it was fetched for. */
class ForecastTimestamp {
    var time: Long? = null
    var locationName: String? = null
}
