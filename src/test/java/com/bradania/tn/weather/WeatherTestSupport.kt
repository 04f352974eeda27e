package com.bradania.tn.weather

import android.app.Application
import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.orhanobut.hawk.Hawk
import com.bradania.tn.weather.ui.search.SearchPlaceActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import state.AppStateStore
import stubs.server.LocalServer
import weather.forecast.ForecastEntry
import java.time.Instant
import java.util.Locale

/** The local server, fresh app state, and waiting for background work in Robolectric tests. */
object WeatherTestSupport {
    const val TUNIS_LAT = "36.8065"
    const val TUNIS_LON = "10.1815"

    /** Starts the stand-in server on a free port and points the app's HTTP client at it. */
    fun startServer(): LocalServer = LocalServer.start(0).also {
        System.setProperty("weather.server", it.baseUrl())
    }

    fun freshState(app: Application) {
        Hawk.init(app).build()
        Hawk.deleteAll()
        AppStateStore.latitude = null
        AppStateStore.longitude = null
        AppStateStore.cityName = null
        AppStateStore.forecastResponse = null
        AppStateStore.aqiResponse = null
        AppStateStore.locale = Locale.US
        // As the manifest's start-up provider does on a device: WorkManager, for this test's application
        // (the instance of an earlier test's application is dropped), in the default process.
        app.applicationInfo.processName = app.packageName
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        WorkManager.initialize(app, Configuration.Builder().build())
        // The passive service that the SDK's worker binds runs in its own process; here a messenger that takes its
        // messages answers the bind, as the system would with the service's component.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, "com.bradania.android.sdk.Services.PassiveMeasurementsService"),
            Messenger(Handler(Looper.getMainLooper())).binder)
    }

    /** Fetches the weather of a place into AppStateStore through the screens' ViewModel, as the DI graph gives it to a screen. */
    fun loadWeather(city: String, lat: String, lon: String) {
        AppStateStore.cityName = city
        val screen = Robolectric.buildActivity(SearchPlaceActivity::class.java).create()
        screen.get().weatherFeature.updateLocation(lat, lon)
        waitFor { Hawk.contains("APP_STATE_SERIALIZED") }
        screen.destroy()
    }

    /** The entry the Now tab shows: the last one not later than now, else the first. */
    fun currentPeriod(): ForecastEntry {
        val entries = AppStateStore.forecastResponse!!.properties!!.timeSeries!!
        val now = Instant.now()
        return entries.lastOrNull { !Instant.parse(it.time).isAfter(now) } ?: entries[0]
    }

    /** Runs the main looper until the condition holds (background threads keep going meanwhile). */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
