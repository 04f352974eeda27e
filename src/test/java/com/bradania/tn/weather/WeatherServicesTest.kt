package com.bradania.tn.weather

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.work.Data
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.WorkerFactory
import androidx.work.ProgressUpdater
import androidx.work.ForegroundUpdater
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.concurrent.Executor
import app.weather.CommonUtils
import aqi.model.AqiResponse
import com.bradania.android.sdk.BroadcastReceivers.BootReceiver
import com.bradania.tn.weather.services.AutoStartReceiver
import com.bradania.tn.weather.services.WeatherWidgetService
import com.bradania.tn.weather.services.WidgetRefreshBroadcaster
import com.bradania.tn.weather.ui.widget.TodayWidgetProvider
import com.bradania.tn.weather.ui.widget.TodayWidgetWorker
import com.bradania.tn.weather.utils.AlarmReceiver
import com.bradania.tn.weather.utils.UpdateReceiver
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import state.AppStateStore
import stubs.server.LocalServer
import weather.forecast.ForecastResponse
import yrno.ForecastTimestamp
import java.util.UUID

/** The notification service, refresh, alarm, receivers, home widget and threshold alerts. */
@RunWith(RobolectricTestRunner::class)
class WeatherServicesTest {
    private lateinit var server: LocalServer
    private lateinit var app: Application
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        server = WeatherTestSupport.startServer()
        app = RuntimeEnvironment.getApplication()
        WeatherTestSupport.freshState(app)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun startRefresh(): WeatherWidgetService =
        Robolectric.buildService(WeatherWidgetService::class.java, Intent().setAction("REFRESH")).create().startCommand(0, 1).get()

    private fun shown(id: Int): View {
        val views = notifications.getNotification(id)!!.contentView
        return views.apply(app, FrameLayout(app))
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun workerParameters(): WorkerParameters {
        val direct = Executor { it.run() }
        return WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, direct,
            WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create() }, ForegroundUpdater { _, _, _ -> SettableFuture.create() })
    }

    @Test
    fun service_findsThePlaceAndPostsItsWeather() {
        val service = startRefresh()
        WeatherTestSupport.waitFor { notifications.getNotification(234)?.contentView?.layoutId == R.layout.layout_notificaction_widget }

        // Without Play services the place comes from the IP lookup (the server puts this machine in Tunis).
        assertEquals("36.8065", AppStateStore.latitude)
        val root = shown(234)
        assertEquals("Tunis", text(root, R.id.tv_now_city))
        val first = CommonUtils.filterValidPeriods(AppStateStore.forecastResponse!!.properties!!.timeSeries!!)[0]
        assertEquals("${first.details!!.weather!!.temperature!!.value!!.toInt()}°", text(root, R.id.tv_now_degree))
        assertEquals("62 (Moderate)", text(root, R.id.tv_now_aqi_value))
        assertTrue(text(root, R.id.tv_hour7).matches(Regex("\\d\\d:\\d\\d")))
        assertNotNull(Hawk.get<ForecastResponse>("LATEST_YRNO_OBJ"))

        service.onTaskRemoved(Intent())
        val restart = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, restart.type)
    }

    /** After a failed fetch the cached forecast is still shown for up to four hours, then the error. */
    @Test
    fun service_showsCachedWeatherUpToFourHours_thenTheError() {
        WeatherTestSupport.loadWeather("Tunis", WeatherTestSupport.TUNIS_LAT, WeatherTestSupport.TUNIS_LON)
        AppStateStore.latitude = WeatherTestSupport.TUNIS_LAT
        AppStateStore.longitude = WeatherTestSupport.TUNIS_LON
        server.stop()
        val hour = 60 * 60 * 1000L

        AppStateStore.forecastResponse!!.timestamp = ForecastTimestamp().apply { time = System.currentTimeMillis() - 3 * hour }
        Hawk.put("APP_STATE_SERIALIZED", AppStateStore)
        startRefresh()
        WeatherTestSupport.waitFor { notifications.getNotification(234)?.contentView?.layoutId == R.layout.layout_notificaction_widget }

        AppStateStore.forecastResponse!!.timestamp = ForecastTimestamp().apply { time = System.currentTimeMillis() - 5 * hour }
        Hawk.put("APP_STATE_SERIALIZED", AppStateStore)
        startRefresh()
        WeatherTestSupport.waitFor { notifications.getNotification(234)?.contentView == null }
        assertEquals(app.getString(R.string.errorMsg_generalErrorText),
            notifications.getNotification(234).extras.getString("android.title"))
    }

    @Test
    fun refreshButton_asksTheServiceToRefresh() {
        WidgetRefreshBroadcaster().onReceive(app, Intent("REFRESH"))

        val started = shadowOf(app).nextStartedService
        assertEquals(WeatherWidgetService::class.java.name, started.component!!.className)
        assertEquals("REFRESH", started.action)
    }

    @Test
    fun alarm_refreshesAndArmsItselfAgainIn20Minutes() {
        val before = System.currentTimeMillis()
        AlarmReceiver().onReceive(app, Intent("com.bradania.tn.weather.ALARM"))

        assertEquals("REFRESH", shadowOf(app).nextStartedService.action)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertTrue(alarm.triggerAtTime >= before + 20 * 60 * 1000L && alarm.triggerAtTime <= System.currentTimeMillis() + 20 * 60 * 1000L)
        assertEquals("com.bradania.tn.weather.ALARM", shadowOf(alarm.operation).savedIntent.action)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, BootReceiver::class.java)))
    }

    @Test
    fun boot_armsTheAlarmAndStartsTheService() {
        AutoStartReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        assertEquals(WeatherWidgetService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }

    @Test
    fun packageReplaced_armsTheAlarm() {
        UpdateReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))

        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals("com.bradania.tn.weather.ALARM", shadowOf(alarm.operation).savedIntent.action)
    }

    @Test
    fun homeWidget_drawsTheLayoutThatFitsEachWidth() {
        WeatherTestSupport.loadWeather("Tunis", WeatherTestSupport.TUNIS_LAT, WeatherTestSupport.TUNIS_LON)
        val manager = AppWidgetManager.getInstance(app)
        val ids = shadowOf(manager).createWidgets(TodayWidgetProvider::class.java, R.layout.widget_today, 3)
        listOf(80, 140, 250).forEachIndexed { i, width ->
            manager.updateAppWidgetOptions(ids[i], Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width) })
        }

        TodayWidgetWorker(app, workerParameters()).doWork()

        val views = ids.map { shadowOf(manager).getViewFor(it) }
        assertNull(views[0].findViewById<View>(R.id.widget_description))
        assertNotNull(views[1].findViewById<View>(R.id.widget_description))
        assertNull(views[1].findViewById<View>(R.id.widget_weather_date))
        assertNotNull(views[2].findViewById<View>(R.id.widget_weather_date))
        for (view in views) {
            assertEquals("Tunis", text(view, R.id.widget_city_name))
            assertTrue(text(view, R.id.widget_current_temperature).matches(Regex("-?\\d+°")))
        }
    }

    @Test
    fun homeWidget_updateEnqueuesTheDrawingWork() {
        TodayWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(1))

        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("TodayWidgetWorker").get()
        assertEquals(1, work.size)
        assertTrue(work[0].tags.contains(TodayWidgetWorker::class.java.name))
    }

    @Test
    fun alerts_postOverTheThresholdsAtMostOnceAnHour() {
        Hawk.put("LATEST_WAQI_OBJ", Gson().fromJson("{\"status\":\"ok\",\"data\":{\"aqi\":180}}", AqiResponse::class.java))
        Hawk.put("LATEST_YRNO_OBJ", Gson().fromJson("{\"properties\":{\"timeseries\":[{\"time\":\"2026-07-01T12:00:00Z\"," +
            "\"data\":{\"instant\":{\"details\":{\"air_temperature\":44.2}}}}]}}", ForecastResponse::class.java))

        CommonUtils.showAirAlertNotification(app)
        assertEquals(app.getString(R.string.notification_airQualityAlertText, 180),
            notifications.getNotification(100500).extras.getCharSequence("android.text").toString())
        assertEquals(app.getString(R.string.notification_temperatureAlerText, 44),
            notifications.getNotification(100501).extras.getCharSequence("android.text").toString())

        app.getSystemService(NotificationManager::class.java).cancelAll()
        CommonUtils.showAirAlertNotification(app)
        assertNull(notifications.getNotification(100500))
        assertNull(notifications.getNotification(100501))

        val hourAgo = System.currentTimeMillis() - 60 * 60 * 1000L - 1000
        Hawk.put("AIR_QUALITY_ALERT_TIMESTAMP", hourAgo)
        Hawk.put("TEMPERATURE_ALERT_TIMESTAMP", hourAgo)
        Hawk.put("TEMPERATURE_ALERT_THRESHOLD", 45)
        CommonUtils.showAirAlertNotification(app)
        assertNotNull(notifications.getNotification(100500))
        assertNull(notifications.getNotification(100501))
    }
}
