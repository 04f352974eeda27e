package com.bradania.tn.weather

import android.os.Build
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import kotlin.concurrent.thread
import com.bradania.tn.weather.ui.main.MainActivity
import com.bradania.tn.weather.ui.search.SearchPlaceActivity
import com.bradania.tn.weather.utils.CustomSwipeRefresher
import com.bradania.tn.weather.utils.UpdateDataWorker
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.orhanobut.hawk.Hawk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import state.AppStateStore
import stubs.server.LocalServer

/** The main screen: its five tabs, swipe to refresh, the rate dialog and the 5G-device check. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: LocalServer
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun setUp() {
        server = WeatherTestSupport.startServer()
        WeatherTestSupport.freshState(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        // Stopping unregisters each screen from EventBus, which outlives the test.
        opened.forEach { it.pause().stop().destroy() }
        server.stop()
    }

    /** Opens the screen as the app does (its ViewModel from the DI graph). */
    private fun open(): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        opened.add(controller)
        return controller.setup().get()
    }

    @Test
    fun swipeRefresh_loadsTheStoredPlacesWeatherIntoTheTabs() {
        WeatherTestSupport.loadWeather("Tunis", WeatherTestSupport.TUNIS_LAT, WeatherTestSupport.TUNIS_LON)
        AppStateStore.latitude = "34.7406"
        AppStateStore.longitude = "10.7603"
        AppStateStore.cityName = "Sfax"
        val activity = open()
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)
        assertEquals(5, pager.adapter!!.itemCount)

        ReflectionHelpers.getField<androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener>(
            activity.findViewById<CustomSwipeRefresher>(R.id.swipe_refresher), "mListener").onRefresh()
        // The fetch ends by announcing the new weather; only then does the Now tab show Sfax's air quality (Tunis has 62).
        WeatherTestSupport.waitFor { activity.findViewById<TextView>(R.id.air_quality_value_text).text.toString() == "71" }

        val now = WeatherTestSupport.currentPeriod().details!!.weather!!.temperature!!.value!!.toInt()
        assertEquals("$now°", activity.findViewById<TextView>(R.id.temperature_text).text.toString())
        assertEquals("Sfax", activity.findViewById<TextView>(R.id.city_name_text).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.main_progress_bar).visibility)

        activity.findViewById<BottomNavigationView>(R.id.navigation_bar).selectedItemId = R.id.navigation_weekForecast
        assertEquals(2, pager.currentItem)
        pager.currentItem = 4
        assertTrue(activity.findViewById<BottomNavigationView>(R.id.navigation_bar).menu.findItem(R.id.navigation_settings).isChecked)
    }

    /** The search's answer (1337, after it stored the place) makes the main screen fetch that place's weather. */
    @Test
    fun pickedCity_isShownAfterTheSearchReturns() {
        WeatherTestSupport.loadWeather("Tunis", WeatherTestSupport.TUNIS_LAT, WeatherTestSupport.TUNIS_LON)
        val activity = open()
        activity.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(4, false)
        WeatherTestSupport.waitFor { activity.findViewById<View>(R.id.change_city_button) != null }
        activity.findViewById<View>(R.id.change_city_button).performClick()
        val search = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SearchPlaceActivity::class.java.name, search.intent.component!!.className)

        AppStateStore.latitude = "35.8256"
        AppStateStore.longitude = "10.636"
        AppStateStore.cityName = "Sousse"
        shadowOf(activity).receiveResult(search.intent, 1337, null)
        WeatherTestSupport.waitFor { activity.findViewById<TextView>(R.id.city_name_text).text.toString() == "Sousse" }

        assertEquals("Sousse", activity.findViewById<TextView>(R.id.city_value_text).text.toString())
    }

    /** Opening the main screen schedules the hourly UpdateDataWorker, which WorkManager runs to refresh the weather. */
    @Test
    fun mainScreen_schedulesTheHourlyUpdateWorker() {
        open()
        val app = RuntimeEnvironment.getApplication()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("UpdateDataWorker").get()
        assertEquals(1, work.size)
        var spec: WorkSpec? = null
        thread { spec = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(work[0].id.toString()) }.join()
        assertEquals(UpdateDataWorker::class.java.name, spec!!.workerClassName)
        assertEquals(3600 * 1000L, spec!!.intervalDuration)
        assertEquals(NetworkType.CONNECTED, spec!!.constraints.requiredNetworkType)
        // WorkManager runs it, as it does once the network constraint is met.
        WorkManagerImpl.getInstance(app).startWork(spec!!.id)
        WeatherTestSupport.waitFor { shadowOf(app).allStartedServices.any { it.action == "REFRESH" } }
    }

    @Test
    fun rateDialog_waitsADayThenAsks() {
        open()
        assertTrue(Hawk.get<Long>("APP_RATE_DIALOG_TIMESTAMP") > System.currentTimeMillis() + 23 * 3600 * 1000L)
        assertEquals(null, ShadowDialog.getLatestDialog())

        Hawk.put("APP_RATE_DIALOG_TIMESTAMP", System.currentTimeMillis() - 1000)
        open()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, Hawk.get("APP_RATE_DIALOG_DONT_SHOW_ANYMORE", false))
    }

    @Test
    fun fiveGCheck_logsAListedModelOnce() {
        ReflectionHelpers.setStaticField(Build::class.java, "MODEL", "Pixel 5")
        open()
        WeatherTestSupport.waitFor { !Hawk.get("IS_LOG_5G_CONVERSION", true) }
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.startsWith("install_on_5g_phone") })
    }
}
