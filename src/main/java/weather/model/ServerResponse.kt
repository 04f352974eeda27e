package weather.model

/** The IP-location answer: loc is "lat,lon". */
class ServerResponse {
    val ip: String? = null
    val city: String? = null
    val region: String? = null
    val country: String? = null
    val loc: String? = null
    val timezone: String? = null
}
