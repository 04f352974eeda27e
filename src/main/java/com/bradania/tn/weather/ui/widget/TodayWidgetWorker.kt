/*
 * Rebuilds every placed today widget from the forecast cached in Hawk under LATEST_YRNO_OBJ.
 * doWork picks the current forecast period and gathers the entries for today's day of month. It
 * summarises them through CommonUtils.generateShortDayInfo, then fills a RemoteViews for each
 * widget id, choosing one of three layouts by the widget's width. Any failure, such as a missing
 * cache or an empty entry list, is logged and recorded, and the work still returns success, so
 * WorkManager does not retry it.
 */
package com.bradania.tn.weather.ui.widget

import android.annotation.TargetApi
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.widget.RemoteViews
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.orhanobut.hawk.Hawk
import com.bradania.tn.weather.R
import com.bradania.tn.weather.ui.other.SplashActivity
import weather.forecast.ForecastEntry
import weather.forecast.ForecastResponse
import state.AppStateStore
import app.weather.AppLogger
import app.weather.CommonUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class TodayWidgetWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    init {
        AppLogger.logMessage("TodayWidgetWorker::TodayWidgetWorker()")
    }

    override fun doWork(): Result {
        try {
            AppLogger.logMessage("TodayWidgetWorker:startWork() - START")
            val context = applicationContext

            // The worker can run without Hawk having been initialised, so it is built on demand
            // before the first read.
            if (!Hawk.isBuilt()) {
                AppLogger.logMessage("@ TodayWidgetWorker: !Hawk.isBuilt()")
                Hawk.init(applicationContext).build()
            }

            val yrnoObject: ForecastResponse? = Hawk.get("LATEST_YRNO_OBJ")
            if (yrnoObject == null) {
                AppLogger.logMessage("@ TodayWidgetWorker: yrnoObject == null")
                // Throwing jumps to the outer catch, which logs and still returns success, leaving
                // the widgets unchanged.
                throw Exception("yrnoObject == null")
            }

            val forecastList: List<ForecastEntry>? = yrnoObject.data?.entries

            if (forecastList == null || forecastList.isEmpty()) {
                AppLogger.logMessage("@ TodayWidgetWorker:: forecastList == null || forecastList.isEmpty()")
                throw Exception("forecastList == null || forecastList.isEmpty(")
            }

            // Times are parsed as strings ending in a literal Z, so the formatter's zone is pinned
            // to UTC.
            val dtSdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", AppStateStore.locale())
            dtSdf.timeZone = TimeZone.getTimeZone("UTC")
            var currentPeriod: ForecastEntry? = null
            val d = Date()


            // first entry whose time lies before now
            for (forecast in forecastList) {
                try {
                    val fd = dtSdf.parse(forecast.time)
                    // Entries at or after now are skipped and the first strictly earlier one is
                    // taken, which is the latest past period only if entries run in ascending
                    // time. An unparsable time is logged and the loop moves on.
                    if (d.time <= fd.time) {
                        continue
                    } else {
                        currentPeriod = forecast
                        break
                    }
                } catch (e: Exception) {
                    AppLogger.logThrowable(e)
                    AppLogger.recordExceptionWithContext(e, applicationContext)
                }
            }

            // When every entry lies in the future or none parse, the first entry is used as the
            // current period.
            if (currentPeriod == null) {
                AppLogger.logMessage("@ TodayWidgetWorker: currentPeriod == null")
                currentPeriod = forecastList[0]
            }

            val cal = Calendar.getInstance()

            cal.time = d
            // Matching uses only the day of month in the device's default time zone, applied to
            // instants parsed as UTC; e.g. an entry at 23:00Z counts under the next day on a
            // device at UTC+2.
            val todayDay = cal[Calendar.DAY_OF_MONTH]


            val toDaylist: MutableList<ForecastEntry> = ArrayList()
            for (forecast in forecastList) {
                // Unlike the first loop, a parse failure here is not caught locally and aborts the
                // whole update through the outer catch.
                cal.time = dtSdf.parse(forecast.time)
                val i = cal[Calendar.DAY_OF_MONTH]
                if (i == todayDay) {
                    toDaylist.add(forecast)
                }
            }

            val dayInfo = CommonUtils.generateShortDayInfo(applicationContext, toDaylist)


            AppLogger.logMessage("TodayWidgetWorker: ${dayInfo.dayName()}| ${dayInfo.maxTemp()} | ${dayInfo.lowTemp()}")

            var drawRes = dayInfo.iconRes()



            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, TodayWidgetProvider::class.java))

            // toInt() truncates toward zero, so 7.8 shows as 7 and -2.6 as -2.
            val currentTempString: String? = String.format(context.resources.getString(R.string.temperature_template), currentPeriod.details?.weather?.temperature?.value?.toInt())
            val locationName = yrnoObject.timestamp?.locationName

            val yrnoWeatherCode = currentPeriod.details?.next6Hours?.summary?.symbolCode

            val description = CommonUtils.getYrNoText(applicationContext, yrnoWeatherCode).toString()

            val dateOfWeather = dtSdf.parse(currentPeriod.time)
            var timeDateString: String = SimpleDateFormat("dd/MM/yyyy HH:mm", AppStateStore.locale()).format(dateOfWeather)

            val windSpeed = String.format(applicationContext.getString(R.string.windSpeed_template), currentPeriod.details?.weather?.temperature?.windSpeed)




            val maxTemp = String.format(context.resources.getString(R.string.temperature_template), dayInfo.maxTemp())
            val lowTemp = String.format(context.resources.getString(R.string.temperature_template), dayInfo.lowTemp())

            for (appWidgetId in appWidgetIds) {
                // Wider than the 3-cell dimension gets the large layout, at least the 2-cell
                // dimension the normal one, and anything narrower the small one; e.g. with 110 px
                // and 180 px, a 200 px widget picks large and 150 px picks normal.
                val widgetWidth = resolveWidgetWidth(appWidgetManager, appWidgetId, context)
                val cells2Width = context.resources.getDimensionPixelSize(R.dimen.widget_today_2_cells_width)
                val cells3Width = context.resources.getDimensionPixelSize(R.dimen.widget_today_3_cells_width)
                val layout: Int = if (widgetWidth > cells3Width) {
                    R.layout.widget_today_large
                } else if (widgetWidth >= cells2Width) {
                    R.layout.widget_today
                } else {
                    R.layout.widget_today_small
                }
                val remoteViews = RemoteViews(context.packageName, layout)
                setIconDescription(remoteViews, description)
                remoteViews.setTextViewText(R.id.widget_wind, windSpeed)
                remoteViews.setTextViewText(R.id.widget_description, description)
                if (locationName != null) {
                    remoteViews.setTextViewText(R.id.widget_city_name, locationName)
                }
                remoteViews.setTextViewText(R.id.widget_weather_date, timeDateString)
                if (currentTempString != null) {
                    remoteViews.setTextViewText(R.id.widget_current_temperature, currentTempString)
                }
                if (maxTemp != null) {
                    remoteViews.setTextViewText(R.id.widget_max_temperature, maxTemp)
                }
                if (lowTemp != null) {
                    remoteViews.setTextViewText(R.id.widget_low_temperature, lowTemp)
                }
                if (drawRes != null) {
                    remoteViews.setImageViewResource(R.id.widget_icon, drawRes)
                }
                // Tapping the widget root opens SplashActivity; with request code 0 every widget
                // gets the same PendingIntent, and FLAG_IMMUTABLE keeps its intent fixed.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, SplashActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE
                )
                remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent)
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
            }
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            AppLogger.recordExceptionWithContext(e, applicationContext)
        }

        AppLogger.logMessage("TodayWidgetWorker:startWork() - FINISHED")
        return Result.success()
    }

    private fun resolveWidgetWidth(appWidgetManager: AppWidgetManager, appWidgetId: Int, context: Context): Int {
        return computeWidgetWidth(appWidgetManager, appWidgetId, context)
    }

    /**
     * Converts the host-reported minimum width from dp to pixels so it compares with the
     * getDimensionPixelSize values; e.g. 110 dp at density 2.0 gives 220 px. Without that option
     * the 2-cell width is returned, which selects the normal layout.
     */
    @TargetApi(16)
    private fun computeWidgetWidth(appWidgetManager: AppWidgetManager, appWidgetId: Int, context: Context): Int {
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        return if (options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)) {
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val density = context.resources.displayMetrics
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minWidth.toFloat(), density).toInt()
        } else context.resources.getDimensionPixelSize(R.dimen.widget_today_2_cells_width)
    }

    private fun setIconDescription(remoteViews: RemoteViews, description: String) {
        // The weather description also serves as the icon's accessibility text.
        remoteViews.setContentDescription(R.id.widget_icon, description)
    }

    companion object
}
