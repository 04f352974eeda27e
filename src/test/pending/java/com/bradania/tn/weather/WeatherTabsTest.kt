package com.bradania.tn.weather

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.weather.CommonUtils
import aqi.model.AqiResponse
import com.bradania.tn.weather.ui.main.fragments.AlertsFragment
import com.bradania.tn.weather.ui.main.fragments.CurrentWeatherFragment
import com.bradania.tn.weather.ui.main.fragments.HourlyFragment
import com.bradania.tn.weather.ui.main.fragments.SettingsFragment
import com.bradania.tn.weather.ui.search.SearchPlaceActivity
import android.widget.CheckBox
import weather.forecast.ForecastEntry
import com.bradania.tn.weather.ui.main.fragments.WeekFragment
import com.bradania.tn.weather.ui.other.ErrorActivity
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import events.WeatherEvent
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

/** The main screen's tabs, each in a plain activity, on the weather that the local server gives for Tunis. */
@RunWith(RobolectricTestRunner::class)
class WeatherTabsTest {
    private lateinit var server: LocalServer
    private lateinit var host: ActivityController<AppCompatActivity>

    @Before
    fun setUp() {
        server = WeatherTestSupport.startServer()
        WeatherTestSupport.freshState(RuntimeEnvironment.getApplication())
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun show(fragment: Fragment): View {
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val root = fragment.requireView()
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 4000)
        return root
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    @Test
    fun currentTab_showsPlaceTemperatureSymbolWindStripAndAirQuality() {
        WeatherTestSupport.loadWeather("Tunis", WeatherTestSupport.TUNIS_LAT, WeatherTestSupport.TUNIS_LON)
        val root = show(CurrentWeatherFragment.newInstance())

        assertEquals("Tunis", text(root, R.id.city_name_text))
        val entries = AppStateStore.forecastResponse!!.properties!!.timeSeries!!
        val now = entries[0].details!!.weather!!.temperature!!
        assertEquals("${now.value!!.toInt()}°", text(root, R.id.temperature_text))
        val symbol = entries[0].details!!.next1Hours!!.summary!!.symbolCode!!
        val context = host.get()
        assertEquals(CommonUtils.getYrNoText(context, symbol), text(root, R.id.weather_state_text))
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
        WeatherTestSupport.loadWeather("Tunis", WeatherTestSupport.TUNIS_LAT, WeatherTestSupport.TUNIS_LON)
        val fragment = CurrentWeatherFragment.newInstance()
        val root = show(fragment)
        val bands = linkedMapOf(
            0 to R.color.colorWaqiGood, 50 to R.color.colorWaqiGood,
            51 to R.color.colorWaqiModerate, 100 to R.color.colorWaqiModerate,
            101 to R.color.colorWaqiUnhealthyForGroups, 150 to R.color.colorWaqiUnhealthyForGroups,
            151 to R.color.colorWaqiUnhealthy, 200 to R.color.colorWaqiUnhealthy,
            201 to R.color.colorWaqiVeryUnhealthy, 299 to R.color.colorWaqiVeryUnhealthy,
            300 to R.color.colorWaqiHazardous, 450 to R.color.colorWaqiHazardous
        )
        for ((aqi, color) in bands) {
            AppStateStore.aqiResponse = Gson().fromJson("{\"status\":\"ok\",\"data\":{\"aqi\":$aqi}}", AqiResponse::class.java)
            fragment.updateUI2(WeatherEvent(1))
            val panel = root.findViewById<View>(R.id.waqi_container).background as ColorDrawable
            assertEquals("AQI $aqi", ContextCompat.getColor(host.get(), color), panel.color)
            assertEquals("$aqi", text(root, R.id.air_quality_value_text))
        }
        // Dark text only on the two light panels.
        assertEquals(ContextCompat.getColor(host.get(), android.R.color.white), root.findViewById<TextView>(R.id.air_quality_value_text).currentTextColor)
    }

    @Test
    fun currentTab_withoutForecast_opensTheErrorScreen() {
        show(CurrentWeatherFragment.newInstance())

        val started = shadowOf(host.get()).nextStartedActivity
        assertEquals(ErrorActivity::class.java.name, started.component!!.className)
        assertEquals(host.get().getString(R.string.errorMsg_weeklyForecastError), started.getStringExtra("ERR_MSG"))
        assertTrue(host.get().isFinishing)
    }

    @Test
    fun hourlyTab_listsEachHourWithASymbol() {
        WeatherTestSupport.loadWeather("Tunis", WeatherTestSupport.TUNIS_LAT, WeatherTestSupport.TUNIS_LON)
        val root = show(HourlyFragment.create())

        val list = root.findViewById<RecyclerView>(R.id.hourly_forecast_list)
        val entries = AppStateStore.forecastResponse!!.properties!!.timeSeries!!
        val withSymbol = entries.filter { CommonUtils.getPeriodDescription(it) != null }
        assertEquals(withSymbol.size, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("${withSymbol[0].details!!.weather!!.temperature!!.value!!.toInt()}°", text(row, R.id.textView_temp))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.textView_date).visibility)
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.textView_date).visibility)
    }

    @Test
    fun weekTab_showsEachFollowingDaysLowAndHigh() {
        WeatherTestSupport.loadWeather("Tunis", WeatherTestSupport.TUNIS_LAT, WeatherTestSupport.TUNIS_LON)
        val root = show(WeekFragment.create())

        val list = root.findViewById<RecyclerView>(R.id.week_forecast_list)
        // Days as written in the entries' times; the first day is left out, and so is the last (still running).
        val days = AppStateStore.forecastResponse!!.properties!!.timeSeries!!.groupBy { it.time!!.substring(0, 10) }.values.toList()
        assertEquals(days.size - 2, list.adapter!!.itemCount)
        val secondDay = days[1].map { it.details!!.weather!!.temperature!!.value!!.toInt() }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("${secondDay.max()}° / ${secondDay.min()}°", text(row, R.id.textView_temp))
    }

    @Test
    fun alertsTab_keepsSwitchesAndThresholdsInHawk() {
        val root = show(AlertsFragment.create())
        val airSwitch = root.findViewById<SwitchCompat>(R.id.air_quality_alert_switch)
        assertTrue(airSwitch.isChecked)
        assertTrue(root.findViewById<SwitchCompat>(R.id.temp_alert_switch).isChecked)
        assertEquals("151", text(root, R.id.air_quality_threshold_input))
        assertEquals("40", text(root, R.id.temp_threshold_input))

        airSwitch.performClick()
        assertEquals(false, Hawk.get("AIR_QUALITY_ALERT", true))
        root.findViewById<EditText>(R.id.temp_threshold_input).setText("35")
        root.findViewById<EditText>(R.id.air_quality_threshold_input).setText("")
        host.pause()
        assertEquals(35, Hawk.get<Int>("TEMPERATURE_ALERT_THRESHOLD"))
        assertEquals(null, Hawk.get<Int>("AIR_QUALITY_ALERT_THRESHOLD"))
    }

    @Test
    fun settingsTab_showsCityOpensSearchAndKeepsToggles() {
        AppStateStore.cityName = "Sfax"
        val root = show(SettingsFragment.create())
        assertEquals("Sfax", text(root, R.id.city_value_text))
        assertEquals(View.GONE, root.findViewById<View>(R.id.send_logs_button).visibility)
        assertTrue(!text(root, R.id.background_testing_check_box).contains("*(*"))

        root.findViewById<View>(R.id.change_city_button).performClick()
        assertEquals(SearchPlaceActivity::class.java.name, shadowOf(host.get()).nextStartedActivity.component!!.className)

        root.findViewById<CheckBox>(R.id.location_sharing_check_box).performClick()
        root.findViewById<CheckBox>(R.id.background_testing_check_box).isChecked = false
        assertEquals(false, Hawk.get("LOCATION_SHARING", true))
        assertEquals(false, Hawk.get("BACKGROUND_TESTING", true))

        root.findViewById<View>(R.id.privacy_link_text).performClick()
        val browser = shadowOf(host.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(host.get().getString(R.string.privacy_link), browser.dataString)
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
        val info = CommonUtils.generateShortDayInfo(host.get(), day)

        assertEquals(2, info.low)
        assertEquals(18, info.high)
        assertEquals(host.get().resources.getIdentifier("fair_day", "drawable", host.get().packageName), info.icon)
        assertEquals("Thursday", info.dayName())
    }
}
