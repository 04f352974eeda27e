/*
 * Holds the endpoint templates for the IP lookup, geocoding, air-quality and forecast services as
 * private constants, and exposes some of them through static getters.
 */
package app.weather

class ApiUrls {
    companion object {
        private const val ipInfoUrl = "https://ipinfo.io/?token=YOUR_IPINFO_TOKEN"
        /**
         * Templates like this one carry brace placeholders such as {lon} and {lat}. The getters
         * return them unchanged, so filling them in happens wherever the URL is used.
         */
        private const val reverseGeocodeUrl = "https://api.maptiler.com/geocoding/{lon},{lat}." + "json?key=YOUR_MAPTILER_REVERSE_KEY"
        private const val cityGeocodeUrl = "https://api.maptiler.com/geocoding/{city}.json?key=YOUR_MAPTILER_SEARCH_KEY"
        private const val nominatimUrl = "https://nominatim.openstreetmap.org/reverse?" + "format=json&lat={lat}&lon={lon}&zoom=18&addressdetails=1"
        private const val cityAirQualityUrl = "https://api.waqi.info/feed/{city}/?token=" + "YOUR_WAQI_TOKEN"
        private const val geoAirQualityUrl = "https://api.waqi.info/feed/geo:{lat};" + "{lon}/?token=YOUR_WAQI_TOKEN"
        private const val forecastUrl = "https://api.met.no/weatherapi/" + "locationforecast/2.0/"
        @JvmStatic
        fun getIpInfoUrl() = ipInfoUrl
        @JvmStatic
        fun getReverseGeocodeUrl() = reverseGeocodeUrl
        @JvmStatic
        fun getCityGeocodeUrl() = cityGeocodeUrl
        @JvmStatic
        fun getGeoAirQualityUrl() = geoAirQualityUrl
        @JvmStatic
        fun getForecastUrl() = forecastUrl
    }
}
