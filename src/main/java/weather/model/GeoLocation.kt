package weather.model

/** A coordinate pair. */
class GeoLocation(private val lat: Double, private val lon: Double) {
    fun latitude(): Double = lat
    fun longitude(): Double = lon
}
