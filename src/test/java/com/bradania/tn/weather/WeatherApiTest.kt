package com.bradania.tn.weather

import aqi.model.AqiResponse
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import network.HttpClientFactory
import network.RestSourceFactory
import network.WeatherApiFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.server.LocalServer
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** The app's HTTP interface and models over the calls it makes (sent to the local server by "weather.server"). */
class WeatherApiTest {
    private lateinit var server: LocalServer
    private val api get() = WeatherApiFactory.create(RestSourceFactory.create(HttpClientFactory.create()))

    @Before
    fun setUp() {
        server = LocalServer.start(0)
        System.setProperty("weather.server", server.baseUrl())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("weather.server")
    }

    @Test
    fun forecastAndAirQuality_readIntoTheModels() = runBlocking {
        val hour = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:00:00'Z'").format(ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS))
        val forecast = api.getForecast("https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=34.7406&lon=10.7603")
        val series = forecast.data!!.periods!!
        assertEquals(hour, series[0].time)
        assertNotNull(series[0].details!!.weather!!.temperature!!.value)
        assertNotNull(series[0].details!!.weather!!.temperature!!.windDirection)
        assertNotNull(series[0].details!!.symbol!!.listenable!!.text)
        assertTrue(series.size > 60)

        val aqi = Gson().fromJson(api.getWaqi("https://api.waqi.info/feed/geo:34.7406;10.7603/?token=YOUR_WAQI_TOKEN"), AqiResponse::class.java)
        assertEquals(71.0, aqi.data!!.aqi!!, 0.0)
    }

    @Test
    fun geocoding_findsPlacesByNameAndTheCityOfAPosition() = runBlocking {
        val found = api.getLocationByCity("https://api.maptiler.com/geocoding/sfax.json?key=YOUR_MAPTILER_SEARCH_KEY").getAsJsonArray("features")
        assertEquals(1, found.size())
        assertEquals("Sfax", found[0].asJsonObject["text"].asString)
        assertEquals(34.7406, found[0].asJsonObject["center"].asJsonArray[1].asDouble, 0.0)

        val reverse = api.fetchReverseGeocode("https://api.maptiler.com/geocoding/10.19,36.80.json?key=YOUR_MAPTILER_REVERSE_KEY")
        val context = reverse.getAsJsonArray("features")[0].asJsonObject.getAsJsonArray("context")
        assertEquals("Tunis", context[1].asJsonObject["text"].asString)

        val ip = api.fetchIpInfo("https://ipinfo.io/?token=YOUR_IPINFO_TOKEN")
        assertEquals("36.8065,10.1815", ip.loc)
    }
}
