package com.bradania.tn.weather

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.robolectric.RuntimeEnvironment
import app.weather.CommonUtils
import app.weather.WeatherIconResolver
import aqi.model.AqiResponse
import com.bradania.tn.weather.ui.main.MainActivity
import com.bradania.tn.weather.ui.search.SearchPlaceActivity
import android.widget.CheckBox
import weather.forecast.ForecastEntry
import com.bradania.tn.weather.ui.other.ErrorActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import events.WeatherEvent
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import state.AppStateStore
import stubs.server.LocalServer
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/** The main screen's tabs, each selected in the bottom navigation, on the weather that the local server gives for Tunis. */
@RunWith(RobolectricTestRunner::class)
class WeatherTabsTest {
    private lateinit var server: LocalServer
    private var main: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        server = WeatherTestSupport.startServer()
        WeatherTestSupport.freshState(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        // Stopping unregisters the screen from EventBus, which outlives the test.
        main?.pause()?.stop()?.destroy()
        server.stop()
    }

    /** Opens the main screen as the app does (on Tunis's weather unless told otherwise) and selects a tab in its bottom navigation. */
    private fun openTab(position: Int, withWeather: Boolean = true): View {
        if (withWeather) WeatherTestSupport.loadWeather("Tunis", WeatherTestSupport.TUNIS_LAT, WeatherTestSupport.TUNIS_LON)
        val activity = Robolectric.buildActivity(MainActivity::class.java).also { main = it }.setup().get()
        val tabs = listOf(R.id.navigation_mainScreen, R.id.navigation_hourByHour, R.id.navigation_weekForecast, R.id.navigation_alerts, R.id.navigation_settings)
        activity.findViewById<BottomNavigationView>(R.id.navigation_bar).selectedItemId = tabs[position]
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(position, activity.findViewById<ViewPager2>(R.id.view_pager).currentItem)
        return activity.window.decorView
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    @Test
    fun currentTab_showsPlaceTemperatureSymbolWindStripAndAirQuality() {
        val root = openTab(0)

        assertEquals("Tunis", text(root, R.id.city_name_text))
        val current = WeatherTestSupport.currentPeriod()
        val now = current.details!!.weather!!.temperature!!
        assertEquals("${now.value!!.toInt()}°", text(root, R.id.temperature_text))
        val symbol = current.details!!.next1Hours!!.summary!!.symbolCode!!
        assertEquals(CommonUtils.getYrNoText(root.context, symbol), text(root, R.id.weather_state_text))
        assertEquals(String.format("%.1f m/s", now.windSpeed), text(root, R.id.wind_value_text))
        assertEquals(now.windDirection!! + 180, root.findViewById<View>(R.id.wind_arrow_image).rotation, 0.01f)
        for (id in listOf(R.id.temp_period1_text, R.id.temp_period2_text, R.id.temp_period3_text)) {
            assertTrue(text(root, id), text(root, id).matches(Regex("-?\\d+° / -?\\d+°")))
        }
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.waqi_container).visibility)
        assertEquals("62", text(root, R.id.air_quality_value_text))
    }

    @Test
    fun currentTab_colorsTheAirQualityPanelByBand() {
        val root = openTab(0)
        val bands = linkedMapOf(
            0 to R.color.colorWaqiGood, 50 to R.color.colorWaqiGood,
            51 to R.color.colorWaqiModerate, 100 to R.color.colorWaqiModerate,
            101 to R.color.colorWaqiUnhealthyForGroups, 150 to R.color.colorWaqiUnhealthyForGroups,
            151 to R.color.colorWaqiUnhealthy, 200 to R.color.colorWaqiUnhealthy,
            201 to R.color.colorWaqiVeryUnhealthy, 299 to R.color.colorWaqiVeryUnhealthy,
            300 to R.color.colorWaqiHazardous, 450 to R.color.colorWaqiHazardous
        )
        // A reading without a value hides the panel's value; the next reading shows it again.
        AppStateStore.aqiResponse = Gson().fromJson("{\"status\":\"ok\",\"data\":{}}", AqiResponse::class.java)
        EventBus.getDefault().post(WeatherEvent())
        for ((aqi, color) in bands) {
            AppStateStore.aqiResponse = Gson().fromJson("{\"status\":\"ok\",\"data\":{\"aqi\":$aqi}}", AqiResponse::class.java)
            // As the ViewModel announces new weather: the main screen passes it on to its tabs.
            EventBus.getDefault().post(WeatherEvent())
            val panel = root.findViewById<View>(R.id.waqi_container).background as ColorDrawable
            assertEquals("AQI $aqi", ContextCompat.getColor(root.context, color), panel.color)
            assertEquals("$aqi", text(root, R.id.air_quality_value_text))
            assertEquals(View.VISIBLE, root.findViewById<View>(R.id.air_quality_value_text).visibility)
        }
        // Dark text only on the two light panels.
        assertEquals(ContextCompat.getColor(root.context, android.R.color.white), root.findViewById<TextView>(R.id.air_quality_value_text).currentTextColor)
    }

    @Test
    fun currentTab_nightIconsComeFromTheNightSets() {
        // the Now tab asks for the night icon from 20 to 6 h; each set is drawn from whole
        val night = WeatherIconResolver(0, false)
        assertEquals(R.drawable.night_light_rain1, night.getWeatherIcon("lightrain"))
        assertEquals(R.drawable.night_fog1, night.getWeatherIcon("fog"))
        assertEquals(setOf(R.drawable.night_heavy_rain1, R.drawable.night_heavy_rain2), (1..200).map { night.getWeatherIcon("heavyrain") }.toSet())
    }

    @Test
    fun currentTab_withoutForecast_opensTheErrorScreen() {
        openTab(0, withWeather = false)
        val activity = main!!.get()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ErrorActivity::class.java.name, started.component!!.className)
        assertEquals(activity.getString(R.string.errorMsg_weeklyForecastError), started.getStringExtra("ERR_MSG"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun hourlyTab_listsEachHourWithASymbol() {
        val root = openTab(1)

        val list = root.findViewById<RecyclerView>(R.id.hourly_forecast_list)
        val entries = AppStateStore.forecastResponse!!.properties!!.timeSeries!!
        val withSymbol = entries.filter { CommonUtils.getPeriodDescription(it) != null }
        assertEquals(withSymbol.size, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("${withSymbol[0].details!!.weather!!.temperature!!.value!!.toInt()}°", text(row, R.id.textView_temp))
        // The date stands on the first row and on each row whose day (in the device's zone) differs from the row before.
        fun day(i: Int) = Instant.parse(withSymbol[i].time).atZone(ZoneId.systemDefault()).toLocalDate()
        for (i in 0 until list.childCount) {
            val position = list.getChildAdapterPosition(list.getChildAt(i))
            val dated = position == 0 || day(position) != day(position - 1)
            assertEquals("row $position", if (dated) View.VISIBLE else View.GONE, list.getChildAt(i).findViewById<View>(R.id.textView_date).visibility)
        }
    }

    @Test
    fun weekTab_showsEachFollowingDaysLowAndHigh() {
        val root = openTab(2)

        val list = root.findViewById<RecyclerView>(R.id.week_forecast_list)
        // Days in the device's zone; the first day is left out, and so is one with no period from 7 to 17 h (no icon).
        val days = AppStateStore.forecastResponse!!.properties!!.timeSeries!!.groupBy { Instant.parse(it.time).atZone(ZoneId.systemDefault()).toLocalDate() }.values.toList()
        assertEquals(days.drop(1).count { day -> day.any { Instant.parse(it.time).atZone(ZoneId.systemDefault()).hour in 7..17 } }, list.adapter!!.itemCount)
        val secondDay = days[1].map { it.details!!.weather!!.temperature!!.value!!.toInt() }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("${secondDay.max()}° / ${secondDay.min()}°", text(row, R.id.textView_temp))
    }

    @Test
    fun alertsTab_keepsSwitchesAndThresholdsInHawk() {
        val root = openTab(3)
        val airSwitch = root.findViewById<SwitchCompat>(R.id.air_quality_alert_switch)
        assertTrue(airSwitch.isChecked)
        assertTrue(root.findViewById<SwitchCompat>(R.id.temp_alert_switch).isChecked)
        assertEquals("151", text(root, R.id.air_quality_threshold_input))
        assertEquals("40", text(root, R.id.temp_threshold_input))

        airSwitch.performClick()
        assertEquals(false, Hawk.get("AIR_QUALITY_ALERT", true))
        root.findViewById<EditText>(R.id.temp_threshold_input).setText("35")
        root.findViewById<EditText>(R.id.air_quality_threshold_input).setText("")
        // Leaving the tab pauses it.
        root.findViewById<BottomNavigationView>(R.id.navigation_bar).selectedItemId = R.id.navigation_settings
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(35, Hawk.get<Int>("TEMPERATURE_ALERT_THRESHOLD"))
        assertEquals(null, Hawk.get<Int>("AIR_QUALITY_ALERT_THRESHOLD"))
    }

    @Test
    fun settingsTab_showsCityOpensSearchAndKeepsToggles() {
        val root = openTab(4)
        val activity = main!!.get()
        assertEquals("Tunis", text(root, R.id.city_value_text))
        assertEquals(View.GONE, root.findViewById<View>(R.id.send_logs_button).visibility)
        assertTrue(!text(root, R.id.background_testing_check_box).contains("*(*"))

        root.findViewById<View>(R.id.change_city_button).performClick()
        assertEquals(SearchPlaceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        root.findViewById<CheckBox>(R.id.location_sharing_check_box).performClick()
        root.findViewById<CheckBox>(R.id.background_testing_check_box).isChecked = false
        assertEquals(false, Hawk.get("LOCATION_SHARING", true))
        assertEquals(false, Hawk.get("BACKGROUND_TESTING", true))

        root.findViewById<View>(R.id.privacy_link_text).performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(activity.getString(R.string.privacy_link), browser.dataString)
    }

    /** The day summary behind the three-day strip and the widget: low/high of all hours, symbol of the daytime hours. */
    @Test
    fun daySummary_takesLowAndHighOfAllHoursAndTheMostFrequentDaytimeSymbol() {
        fun entry(hour: String, temperature: Int?, symbol: String): ForecastEntry = Gson().fromJson(
            "{\"time\":\"2026-12-17T$hour:00:00Z\",\"data\":{\"instant\":{\"details\":" +
                (if (temperature == null) "{}" else "{\"air_temperature\":$temperature}") +
                "},\"next_6_hours\":{\"summary\":{\"symbol_code\":\"$symbol\"}}}}", ForecastEntry::class.java)
        val day = mutableListOf(
            entry("00", 2, "rain"), entry("03", 3, "rain"), entry("05", 4, "rain"),
            entry("06", 6, "fair_day"), entry("09", 12, "fair_day"), entry("12", 18, "fair_day"),
            entry("13", null, "cloudy"), entry("15", 16, "cloudy"), entry("18", 10, "cloudy"), entry("21", 8, "rain")
        )
        val app = RuntimeEnvironment.getApplication()
        val info = CommonUtils.generateShortDayInfo(app, day)

        assertEquals(2, info.low)
        assertEquals(18, info.high)
        assertEquals(app.resources.getIdentifier("fair_day", "drawable", app.packageName), info.icon)
        assertEquals("Thursday", info.dayName())
    }
}
