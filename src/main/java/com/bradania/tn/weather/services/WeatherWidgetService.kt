package com.bradania.tn.weather.services

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import weather.api.RemoteApi
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import com.bradania.tn.weather.R
import com.bradania.tn.weather.ui.intro.IntroActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import delegate.LocationDelegate
import events.WeatherEvent
import org.greenrobot.eventbus.EventBus
import app.speedcheck.SpeedProbe.ProbeScheduler
import state.AppStateStore
import app.weather.ApiUrls
import app.weather.AppLogger
import app.weather.CommonUtils
import app.weather.WeatherFetcher
import aqi.model.AqiResponse
import weather.forecast.ForecastEntry
import yrno.ForecastTimestamp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Keeps the weather in an ongoing foreground notification. A loop checks every five seconds and
 * refreshes once the forecast is more than an hour old. All refreshes go through startRefresh, and
 * the updating flag keeps them from overlapping.
 */
class WeatherWidgetService : WeatherServiceBase() {
    private var workerJob: Job? = null
    private var updating = false
    /**
     * One hour. A forecast older than this is fetched again by the worker loop.
     */
    private val refreshIntervalMillis = 60 * 60 * 1000L
    /**
     * Four hours. After a fetch, a cached forecast older than this shows the error notification
     * instead of the widget.
     */
    private val staleAfterMillis = 4 * 60 * 60 * 1000L

    lateinit var remoteAPI: RemoteApi
    private lateinit var parseDateFormat: SimpleDateFormat
    private lateinit var timeDateFormat: SimpleDateFormat
    private lateinit var calendar: Calendar

    companion object {
        private const val NOTIFICATION_ID = 234
    }

    override fun onCreate() {
        super.onCreate()
        AppLogger.logMessage("WeatherWidgetService:: onCreate()")
        AppLogger.initLogFile(this)
        initState()
    }

    override fun onDestroy() {
        AppLogger.logMessage("WeatherWidgetService::onDestroy()")
        ProbeScheduler.stopService()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLogger.logMessage("WeatherWidgetService:: onStartCommand()")
        // Only the exact action "REFRESH" forces a refresh. A null intent, as after a sticky
        // restart, takes the other branch.
        val refreshNow = intent?.action?.contentEquals(
            "REFRESH"
        ) == true
        if (refreshNow) {
            // Show a loading notification before making requests.
            startRefresh()
        } else {
            // The loading notification comes first because it is what calls startForeground. The
            // cached widget then replaces it under the same id when a forecast exists.
            showLoadingNotification()
            showNotificationWidget2()
            // Start the worker thread for the first time.
            startWorkerThread2()
        }
        // The system recreates the service after it is killed and passes a null intent, which
        // restarts the worker loop.
        return Service.START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        AppLogger.logMessage("WeatherWidgetService::onTaskRemoved()")
        scheduleRestart()
        super.onTaskRemoved(rootIntent)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Schedule a restart of this service.
     */
    private fun scheduleRestart() {
        // Schedule a restart in five seconds.
        val restartServiceIntent = Intent(applicationContext, WeatherWidgetService::class.java).also {
            it.`package` = packageName
        }
        // FLAG_ONE_SHOT lets the restart intent fire only once.
        val restartServicePendingIntent = PendingIntent.getService(this, 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        applicationContext.getSystemService(ALARM_SERVICE)
        val alarmService = applicationContext.getSystemService(ALARM_SERVICE) as AlarmManager
        // The indexed set is AlarmManager.set(type, triggerAt, operation). Elapsed time with
        // wakeup fires even if the device is asleep.
        alarmService[AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000] = restartServicePendingIntent
    }

    /**
     * Refresh weather information periodically.
     */
    private fun startWorkerThread2() {
        AppLogger.logMessage("WeatherWidgetService::startWorkerThread()")
        // Cancelling first keeps a single polling loop when onStartCommand runs again.
        workerJob?.cancel()
        workerJob = GlobalScope.launch(Dispatchers.IO) {
            val userRequestTimestamp = AppStateStore.forecastResponse?.timestamp?.time
            AppLogger.logMessage("WeatherWidgetService::startWorkerThread(): userRequestTimestamp -> $userRequestTimestamp")
            delay(5000L)
            while (true) {
                try {
                    val latestTimestamp = AppStateStore.forecastResponse?.timestamp?.time
                    val isLocationKnown = AppStateStore.latitude != null && AppStateStore.forecastResponse != null
                    // A forecast without a timestamp counts as fresh. Example: a timestamp 61
                    // minutes old exceeds 60 minutes, so a refresh starts.
                    val hasFreshForecast = latestTimestamp == null || (System.currentTimeMillis() - latestTimestamp) <= refreshIntervalMillis

                    if (!isLocationKnown || !hasFreshForecast) {
                        // updating is cleared only in the fetch callback, so this skips ticks
                        // while a refresh is still running.
                        if (!updating) {
                            // Command to refresh data.
                            startRefresh()
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.logThrowable(e)
                }
                val suspend = 5000L
                delay(suspend)
            }
        }
    }

    /**
     * The reverse geocode fetcher.
     */
    private suspend fun updateLocation2(location: Location) {
        try {
            // A saved manual location overrides the device fix. The stored list is ordered
            // latitude, longitude, city name.
            if (Hawk.get<Any>("IS_MANUAL_LOCATION") != null) {
                // User saved city/coordinate as the location.
                val latLonCityName: List<String> = Hawk.get<List<String>>("IS_MANUAL_LOCATION", null)
                AppStateStore.latitude = latLonCityName[0]
                AppStateStore.longitude = latLonCityName[1]
                AppStateStore.cityName = latLonCityName[2]
            } else {
                // Use the device location.
                AppStateStore.latitude = location.latitude.toString()
                AppStateStore.longitude = location.longitude.toString()
            }
            val lat: String? = AppStateStore.latitude
            val lon: String? = AppStateStore.longitude
            if (lat == null || lon == null) {
                AppLogger.logMessage("@ WeatherWidgetService::updateLocation: lat OR lon == NULL")
                return
            }
            val url = ApiUrls.getReverseGeocodeUrl()
                .replace("{lat}", lat)
                .replace("{lon}", lon)

            val body = remoteAPI.fetchReverseGeocode(url)

            try {
                var cityName = ""
                val features = body.getAsJsonArray("features")
                if (features != null && features.size() > 0) {
                    val f0 = features.get(0).asJsonObject
                    val context = f0.getAsJsonArray("context")
                    if (context != null && context.size() > 0) {
                        // Reads the second context entry as the city. Any parse failure jumps to
                        // the catch, so the previous cityName stays.
                        cityName = context.get(1).asJsonObject.get("text").asString
                    }
                }
                AppLogger.logMessage("WeatherWidgetService::updateLocation(): " +
                        "${AppStateStore.latitude} | ${AppStateStore.longitude} | $cityName")
                // Save the city name to the app state.
                AppStateStore.cityName = cityName
                // Serialize to the local memory.
                Hawk.put("APP_STATE_SERIALIZED", AppStateStore)

            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } catch (ex: Exception) {
            AppLogger.logThrowable(ex)
            AppLogger.recordException(ex)
        }
    }

    private fun initState() {
        // Forecast times are UTC with a literal Z, for example 2024-01-01T13:00:00Z. They are
        // shown in local time through calendar.
        parseDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", AppStateStore.locale)
        parseDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        timeDateFormat = SimpleDateFormat("HH:mm", AppStateStore.locale)
        calendar = Calendar.getInstance()

        // Restore the serialized app state if present; failures are ignored.
        try {
            // A missing or unreadable saved state leaves the defaults unchanged.
            if (Hawk.get<Any>("APP_STATE_SERIALIZED", null) != null) {
                val prePastValues: AppStateStore = Hawk.get<Any>("APP_STATE_SERIALIZED") as AppStateStore
                AppStateStore.restore(prePastValues)
            }
        } catch (ignored: Exception) {}
    }

    /**
     * Show error notification.
    */
    private fun showErrorNotification2() {
        AppLogger.logMessage("WeatherWidgetService::showErrorNotification()")
        val mNotificationManager = this
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Uses the same id as the widget, so the error replaces the weather notification rather
        // than adding a second one.
        val mBuilder = NotificationCompat.Builder(this, "my_channel_01")
            .setSmallIcon(R.drawable.ic_alert_notification)
            .setContentTitle(getString(R.string.errorMsg_generalErrorText))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            // Set notification pending intent.
            .setContentIntent(buildIntroPendingIntent())
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build())
    }

    /**
     * Show weather on notification widget.
     */
    private fun showNotificationWidget2() {
        AppLogger.logMessage("WeatherWidgetService::showNotificationWidget()")

        // With no forecast, the loading notification stays as it is.
        if (AppStateStore.forecastResponse == null) {
            AppLogger.logMessage("@ WeatherWidgetService::showNotificationWidget(): yrno == null")
            return
        }

        val tenHourList: MutableList<ForecastEntry>? = AppStateStore.forecastResponse?.data?.periods
        var degree: String? = null
        /** [R.drawable] */
        var iconResId: Int = -1

        AppLogger.logMessage("WeatherWidgetService::++++TenHourList=$tenHourList")

        val contentView = RemoteViews(this.packageName, R.layout.layout_notificaction_widget)
        AppLogger.logMessage("WeatherWidgetService::++++contentView=$contentView")

        // Null periods show the error. An empty list still shows the notification, with unfilled
        // views and the default icon.
        if (tenHourList == null) {
            AppLogger.logMessage("@WeatherWidgetService::TenHourList == null")
            showErrorNotification2()
            return
        } else if (tenHourList.isNotEmpty()) {
            // updateWidgetViews reads the first seven entries, so the filtered list needs at least
            // seven.
            val hourListCompletion = CommonUtils.filterValidPeriods(tenHourList)
            degree = updateWidgetViews(contentView, hourListCompletion)
            iconResId = getWeatherIconResource(hourListCompletion[0])
        }

        val mNotificationManager = this
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Configure the notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("my_channel_01", "WeatherNotifications",
                NotificationManager.IMPORTANCE_LOW)
            channel.description = "WeatherNotification"
            channel.setShowBadge(false)
            mNotificationManager.createNotificationChannel(channel)
        }

        val mBuilder = NotificationCompat.Builder(this, "my_channel_01")
            .setSmallIcon(R.drawable.ic_alert_notification)

            .setOngoing(true) // ! NOT ALLOW TO CANCEL.
            .setAutoCancel(false)

            .setCustomContentView(contentView)
            .setCustomBigContentView(contentView)
            .setDefaults(0)
            .setSound(null)
            .setTicker(degree)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // -1 means no drawable matched the description.
        if (iconResId == -1) {
            mBuilder.setSmallIcon(R.drawable.ic_alert_notification)
        } else {
            mBuilder.setSmallIcon(iconResId)
        }
            // Set notification pending intent.
        mBuilder.setContentIntent(buildIntroPendingIntent())

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build())

        ProbeScheduler.stopProbes(this)
        CommonUtils.showAirAlertNotification(applicationContext)
    }

    /**
     * Show `loading` notification.
     */
    private fun showLoadingNotification() {
        val notificationManager = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val apiVersion = Build.VERSION.SDK_INT
        // Same channel as the widget, so the loading and weather notifications use one
        // low-importance channel.
        if (apiVersion >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("my_channel_01", "WeatherNotifications", NotificationManager.IMPORTANCE_LOW)
            channel.description = "WeatherNotification"
            channel.setShowBadge(false)
            notificationManager.createNotificationChannel(channel)
        }
        val mBuilder = NotificationCompat.Builder(applicationContext, "my_channel_01")
            .setSmallIcon(R.drawable.ic_alert_notification)
            .setAutoCancel(false)
            .setOngoing(true)
            .setCustomContentView(RemoteViews(applicationContext.packageName, R.layout.layout_notification_loading))
            .setCustomBigContentView(RemoteViews(applicationContext.packageName, R.layout.layout_notification_loading))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        mBuilder.setSmallIcon(R.drawable.ic_alert_notification)

        // Set notification pending intent.
        mBuilder.setContentIntent(buildIntroPendingIntent())

        val notification = mBuilder.build()
        notificationManager.notify(NOTIFICATION_ID, notification)
        try {
            // From Q the location foreground type is passed. Before O startForeground is not
            // called. A failure is only logged, and the notification stays posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                        NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (t: Exception) {
            AppLogger.logThrowable(t)
            // Ignore.
        }
    }

    /**
     * Fill the widget views from the forecast entries and return the current temperature text.
     */
    private fun updateWidgetViews(views: RemoteViews, forecastEntries: List<ForecastEntry>): String? {
        try {
            updateAqiContainer(views)
        } catch (err: Exception) {
            AppLogger.logMessage("WeatherWidgetService::++++initWaqiContainer=" + err.message)
            err.printStackTrace()
        }

        val hourResIds = intArrayOf(R.id.tv_hour1, R.id.tv_hour2, R.id.tv_hour3, R.id.tv_hour4,
            R.id.tv_hour5, R.id.tv_hour6, R.id.tv_hour7)
        val weatherResIds = intArrayOf(R.id.iv_weather1, R.id.iv_weather2, R.id.iv_weather3,
            R.id.iv_weather4, R.id.iv_weather5, R.id.iv_weather6, R.id.iv_weather7)
        val degreeResIds = intArrayOf(R.id.tv_degree1, R.id.tv_degree2, R.id.tv_degree3,
            R.id.tv_degree4, R.id.tv_degree5, R.id.tv_degree6, R.id.tv_degree7)

        // The button broadcasts action REFRESH to WidgetRefreshBroadcaster.
        views.setOnClickPendingIntent(
            R.id.iv_refresh,
            buildRefreshBroadcastIntent("REFRESH")
        )

        val textColor: Int
        val isDarkMode = CommonUtils.isDarkMode(this@WeatherWidgetService)
        if (isDarkMode) {
            // The refresh button
            views.setImageViewResource(R.id.iv_refresh, R.drawable.ic_sync_white)
            textColor = Color.WHITE
        } else {
            // The refresh button
            views.setImageViewResource(R.id.iv_refresh, R.drawable.ic_sync_black)
            textColor = Color.BLACK
        }
        // Apply the color condition by light/dark mode.
        views.setTextColor(R.id.tv_now_degree, textColor)
        views.setTextColor(R.id.tv_now_city, textColor)
        views.setTextColor(R.id.tv_now_aqi, textColor)
        views.setTextColor(R.id.tv_now_min_max, textColor)
        views.setTextColor(R.id.tv_now_density, textColor)

        val temperatureList = mutableListOf<Int>()
        val temperatureTemplate = applicationContext.getString(R.string.temperature_template)
        // Indexes 0..6 must exist in forecastEntries and in the three view-id arrays.
        for (i in (0..6)) {    // The first seven forecast entries.
            val hour = forecastEntries[i]
            val details = hour.details
            val temperature = details?.weather?.temperature

            views.setTextViewText(hourResIds[i] /* viewId */, formatTime(hour) /* text */)

            // Collect the temperatures for the min/max text.
            if (temperature?.value != null) {
                // Entries without a temperature are left out of min/max.
                temperatureList.add(temperature.value!!.toInt())
            }

            views.setTextColor(hourResIds[i], textColor)
            views.setTextColor(degreeResIds[i], textColor)

            val degree = String.format(temperatureTemplate, temperature?.value?.toInt())
            views.setTextViewText(degreeResIds[i], degree)

            val iconResId = getWeatherIconResource(hour)
            if (iconResId != -1) {
                views.setImageViewResource(weatherResIds[i], iconResId)
            } else {
                // INVISIBLE keeps the slot's width so the hour columns stay aligned.
                views.setViewVisibility(weatherResIds[i], View.INVISIBLE)
            }

            // Update UI from the global state.
            if (i == 0) {
                // Current hour.
                views.setImageViewResource(R.id.iv_now_weather, iconResId)

                val nowDegree = String.format(
                    applicationContext.getString(R.string.temperature_template),
                    temperature?.value?.toInt()
                )
                views.setTextViewText(R.id.tv_now_degree, nowDegree)
                views.setTextViewText(R.id.tv_now_city, AppStateStore.cityName)
                val aqi = getAqiDisplay()
                if (aqi[0].isNotEmpty() && aqi[1].isNotEmpty()) {
                    views.setViewVisibility(R.id.tv_now_aqi_value, View.VISIBLE)
                    views.setViewVisibility(R.id.tv_now_aqi, View.VISIBLE)
                    // AQI string
                    views.setTextViewText(R.id.tv_now_aqi_value, aqi[0])
                    // Text color
                    views.setTextColor(R.id.tv_now_aqi_value, Color.parseColor(aqi[1]))
                } else {
                    // Hide AQI string.
                    views.setViewVisibility(R.id.tv_now_aqi_value, View.INVISIBLE)
                    views.setViewVisibility(R.id.tv_now_aqi, View.INVISIBLE)
                }
                // Placeholder; it is overwritten after the loop.
                views.setTextViewText(R.id.tv_now_min_max, "min/max")

                // Rainfall density.
                views.setTextViewText(R.id.tv_now_density, "${temperature?.precipitation?.toInt() ?: 0} mm/d")
            }
        }

        // Update [R.id.tv_now_min_max]
        val min = temperatureList.minOrNull()
        val max = temperatureList.maxOrNull()
        val formatMin = String.format(temperatureTemplate, min)
        val formatMax = String.format(temperatureTemplate, max)
        views.setTextViewText(R.id.tv_now_min_max, "$formatMin/$formatMax")

        try {
            // Current hour.
            val temperatureTemplate = applicationContext.getString(R.string.temperature_template)
            // Only used as the ticker text. Empty entries make it fall through to null.
            val degree = String.format(temperatureTemplate, forecastEntries[0].details?.weather?.temperature?.value?.toInt())
            return degree
        } catch (ignored: Exception) {}
        return null
    }

    /**
     * Update WAQI container UI.
     */
    private fun updateAqiContainer(views: RemoteViews) {
        /*
            ! If aqi == null -> hiding container
        */
        try {
            // WAQI container.
            val aqi: Double? = AppStateStore.aqiResponse?.data?.aqi
            // Thrown so the catch below hides the container when there is no AQI.
            if (aqi == null) {
                throw Exception("++++aqi == null")
            }

            // Default values: green color.
            var backgroundColorResId: Int = R.color.colorWaqiGood
            var textColorResId: Int = android.R.color.white

            // Bands: up to 50, 100, 150, 200, below 300, and 300 or above. Example: 120 gives the
            // sensitive-groups colour with black text.
            if (aqi <= 50) {
                // Good
                backgroundColorResId = R.color.colorWaqiGood
                textColorResId = android.R.color.white
            } else if (aqi <= 100) {
                // Moderate
                backgroundColorResId = R.color.colorWaqiModerate
                textColorResId = android.R.color.black
            } else if (aqi <= 150) {
                // Unhealthy for Sensitive Groups
                backgroundColorResId = R.color.colorWaqiUnhealthyForGroups
                textColorResId = android.R.color.black
            } else if (aqi <= 200) {
                // Unhealthy
                backgroundColorResId = R.color.colorWaqiUnhealthy
                textColorResId = android.R.color.white
            } else if (aqi < 300) {
                // Very Unhealthy
                backgroundColorResId = R.color.colorWaqiVeryUnhealthy
                textColorResId = android.R.color.white
            } else {
                // Hazardous
                backgroundColorResId = R.color.colorWaqiHazardous
                textColorResId = android.R.color.white
            }
            val backgroundColor = ContextCompat.getColor(applicationContext, backgroundColorResId)
            val textColor = ContextCompat.getColor(applicationContext, textColorResId)

            // WAQI value
            val aqiValue = String.format(AppStateStore.locale, "%d", aqi.toInt())
            views.setTextViewText(R.id.textView_airQualityValue, aqiValue)

            // Show the widget after receiving data (from server or from local memory).
            views.setViewVisibility(R.id.waqiContainer, View.VISIBLE)

            views.setTextColor(R.id.textView_airQualityTitle, textColor)
            views.setTextColor(R.id.textView_airQualityValue, textColor)

            // RemoteViews cannot set colours directly, so setBackgroundColor is invoked by name.
            views.setInt(R.id.waqiContainer, "setBackgroundColor", backgroundColor)
        } catch (err: Exception) {
            AppLogger.logThrowable(err)
            // Hide the widget if no data received.
            views.setViewVisibility(R.id.waqiContainer, View.GONE)
        }
    }

    private fun buildIntroPendingIntent(): PendingIntent {
        val intent = Intent(
                applicationContext,
                IntroActivity::class.java
        )

        val stackBuilder = TaskStackBuilder.create(applicationContext)
        // Adds IntroActivity's declared parents so Back from the notification has a task stack.
        stackBuilder.addParentStack(IntroActivity::class.java)
        stackBuilder.addNextIntent(intent)

        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // Refresh button.
    private fun buildRefreshBroadcastIntent(action: String): PendingIntent? {
        val intent = Intent(applicationContext, WidgetRefreshBroadcaster::class.java)
        intent.action = action
        return PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     *  Update the weather forecast manually. [updating] marks a refresh in progress.
     */
    private fun startRefresh() {
        showLoadingNotification()
        // Set before the location request starts, so the worker loop does not start a second
        // refresh meanwhile.
        updating = true
        // Get location and start sending weather requests to the server again.
        locationController.start()
    }

    /**
     * Either callback ends in requestWeatherAndAqi, so updating is eventually cleared on both
     * paths.
     */
    private val locationController = FusedLocationController(this,
        object : LocationDelegate {
            override fun onLocation(location: Location) {
                AppLogger.logMessage("WeatherWidgetService::onLocationIdentified()")
                GlobalScope.launch {
                    updateLocation2(location)
                    requestWeatherAndAqi()
                }
            }

            override fun onError(message: String?) {
                AppLogger.logMessage("WeatherWidgetService::onLocationError(): $message")
                GlobalScope.launch {
                    // Without a device fix, coordinates come from the IP lookup before fetching.
                    requestLocationByIp()
                    requestWeatherAndAqi()
                }
            }
        }
    )

    /**
     * Request a new weather forecast and air quality data from the server.
     */
    private fun requestWeatherAndAqi() {
        WeatherFetcher(applicationContext).fetch { unified ->
            AppLogger.logMessage("WeatherWidgetService::+++++Response (getWeatherAndWaqi) = $unified")
            AppLogger.logMessage("WeatherWidgetService::+++++ResponseWaqi= ${unified?.aqi}")
            AppLogger.logMessage("WeatherWidgetService::+++++ResponseYrno= ${unified?.forecast}")

            if (unified != null) {
                // Handle air quality data from JSON string to object.
                try {
                    // The AQI is re-parsed from its JSON text. If it is missing or has no data,
                    // the previous air-quality state is kept and the failure is logged.
                    val waqiObserver = Gson().fromJson(unified.aqi?.toString(), AqiResponse::class.java)
                    if (waqiObserver.data != null) {
                        AppStateStore.aqiResponse = waqiObserver
                        // Persist the air quality data.
                        Hawk.put("LATEST_WAQI_OBJ", AppStateStore.aqiResponse)
                        AppLogger.logMessage("! WeatherWidgetService::requestForecastFromServer()::UPDATED DATA FROM SERVER")
                    }
                } catch (ex: Exception) {
                    AppLogger.logThrowable(ex)
                    AppLogger.recordException(ex)
                }

                // Handle the weather forecast data.
                val forecast = unified.forecast
                // Only a forecast with both properties and data replaces the state. It is stamped
                // with the fetch time, which drives the one-hour and four-hour checks.
                if (forecast?.properties != null && forecast.data != null) {
                    forecast.timestamp = ForecastTimestamp()
                    forecast.timestamp?.time = System.currentTimeMillis()
                    forecast.timestamp?.locationName = AppStateStore.cityName

                    // Store the forecast object to the state and serialize it.
                    AppStateStore.forecastResponse = forecast
                    Hawk.put("LATEST_YRNO_OBJ", AppStateStore.forecastResponse)
                    // Saved after forecastResponse is set, so the restored state includes the new
                    // forecast.
                    Hawk.put("APP_STATE_SERIALIZED", AppStateStore)
                    EventBus.getDefault().post(WeatherEvent())
                }

                CommonUtils.showAirAlertNotification(applicationContext)
            }

            // Example: a failed fetch with a 3-hour-old forecast still shows the cached widget. At
            // 5 hours it shows the error.
            val lastTime = AppStateStore.forecastResponse?.timestamp?.time
            if (AppStateStore.forecastResponse == null ||
                (lastTime != null && (System.currentTimeMillis() - lastTime) > staleAfterMillis)) {
                showErrorNotification2()
            } else {
                // @ Also using local data.
                showNotificationWidget2()
            }
            // Cleared whatever the outcome, so the next stale tick can refresh again.
            updating = false
        }
    }

    /**
     * Fetch location by IP or using default location.
     */
    private suspend fun requestLocationByIp() {
        try {
            val ipInfo = remoteAPI.fetchIpInfo(ApiUrls.getIpInfoUrl())
            val city = ipInfo.city ?: ""
            // loc is expected as "lat,lon", for example "52.52,13.40". Any failure here is logged
            // and leaves the earlier coordinates.
            val loc = ipInfo.loc?.split(",") ?: listOf(DefaultCoordinateSupplier())
            val latitude = loc[0].toString()
            val longitude = loc[1].toString()
            AppStateStore.latitude = latitude
            AppStateStore.longitude = longitude
            AppStateStore.cityName = city
        } catch (ex: Exception) {
            AppLogger.logThrowable(ex)
            AppLogger.recordException(ex)
        }
    }

    private fun formatTime(hour: ForecastEntry): String {
        var date: Date?
        try {
            // If parsing fails, calendar keeps its last value, so the previous entry's time is
            // shown.
            date = parseDateFormat.parse(hour.time!!)
        } catch (ex: Exception) {
            AppLogger.logThrowable(ex)
            date = null
        }

        var timeString: String?
        if (date != null) calendar.timeInMillis = date.time
        try {
            timeString = timeDateFormat.format(calendar.time)
        } catch (ex: Exception) {
            AppLogger.logThrowable(ex)
            timeString = null
        }
        return timeString ?: ""
    }

    /**
     * Get AQI string and color strings. [options[0]]: AQI value. [options[1]]: AQI color.
     */
    private fun getAqiDisplay(): Array<String> {
        // Two empty strings tell the caller to hide the AQI views.
        val options = arrayOf("", "")
        val aqi : Int

        // -1 marks a missing AQI and matches no band below, so both strings stay empty.
        aqi = (AppStateStore.aqiResponse?.data?.aqi?.toInt()) ?: -1

        // Integer bands: 0–50, 51–100, 101–150, 151–200, 201–299, and 300 or above. Example: 175
        // gives "175 (Unhealthy)" in #CC0133.
        if (aqi >= 300) {
            options[0] = "$aqi (Hazardous)"
            options[1] = "#7E0122"
            return options
        } else if (aqi >= 201) {
            options[0] = "$aqi (Very Unhealthy)"
            options[1] = "#660099"
        } else if (aqi >= 151) {
            options[0] = "$aqi (Unhealthy)"
            options[1] = "#CC0133"
        } else if (aqi >= 101) {
            options[0] = "$aqi (Unhealthy for Sensitive Groups)"
            options[1] = "#FF9933"
        } else if (aqi >= 51) {
            options[0] = "$aqi (Moderate)"
            options[1] = "#FFDE33"
        } else if (aqi >= 0) {
            options[0] = "$aqi (Good)"
            options[1] = "#009966"
        }
        return options
    }

    /** @return [R.drawable] */
    private fun getWeatherIconResource(hour: ForecastEntry): Int {
        /** [R.drawable] */
        val iconResId: Int?
        // Get the weather description for the corresponding icons.
        val description = CommonUtils.getPeriodDescription(hour)
        // Get the drawable id (return -1 if none is found).
        iconResId = CommonUtils.getDrawableId(applicationContext, description) ?: return -1
        return iconResId
    }
}
