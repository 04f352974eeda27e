/*
 * Stateless helpers for a weather app: permission and last-known-location checks, turning forecast
 * periods into a one-day summary, resource lookups by forecast symbol name, text and view helpers,
 * analytics events, threshold alert notifications, and starting the widget service. Forecast
 * periods pass through getPeriodDescription (used by filterValidPeriods), and generateShortDayInfo
 * hands its chosen symbol to getDrawableId. Alerts read cached responses and last-fired timestamps
 * from Prefs, which is the only state shared between calls. showAirAlertNotification always runs
 * showTemperatureAlert before its own check, and updateData is updateWidget with the "REFRESH"
 * action.
 */
package app.weather

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.prefs.Prefs
import aqi.model.AqiResponse
import com.google.firebase.analytics.FirebaseAnalytics
import com.bradania.tn.weather.R
import com.bradania.tn.weather.services.WeatherWidgetService
import com.bradania.tn.weather.ui.intro.IntroActivity
import weather.forecast.ForecastEntry
import weather.forecast.ForecastResponse
import weather.model.GeoLocation
import weather.model.WeatherDayInfo
import state.AppStateStore
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import kotlin.math.min

object CommonUtils {
    /**
     * Returns true only when fine, coarse and (on Android Q and later) background location are all
     * granted; a null context gives false.
     */
    fun hasLocationPermission(context: Context?): Boolean {
        if (context == null) return false

        // Background location is a separate runtime permission only from Q on, so older versions
        // treat it as granted and the result depends on fine and coarse alone.
        val backgroundLocationPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        } else {
            PackageManager.PERMISSION_GRANTED
        }

        val fineLocationPermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)

        val coarseLocationPermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        return (backgroundLocationPermission == PackageManager.PERMISSION_GRANTED &&
                fineLocationPermission == PackageManager.PERMISSION_GRANTED &&
                coarseLocationPermission == PackageManager.PERMISSION_GRANTED)
    }

    /** Compresses a string with GZIP and encodes it as Base64.  */
    fun compressToBase64(__json_string: String?): String {
        // Null or empty input, or any failure while compressing, returns the empty string.
        var objectString = ""

        try {
            if (!__json_string.isNullOrEmpty()) {
                val out = ByteArrayOutputStream()
                val gzip = GZIPOutputStream(out)
                gzip.write(__json_string.toByteArray(charset("UTF-8")))
                // Closing the GZIP stream writes the remaining compressed data and the trailer, so
                // the buffer is read only after this.
                gzip.close()

                // NO_WRAP keeps the Base64 output on one line with no line breaks.
                objectString = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                out.close()
            }
        } catch (__ignored: Exception) {
            AppLogger.logThrowable(__ignored)
        }

        return objectString
    }

    /** Create Md5 hash from a string.  */
    fun md5Hash(input: String): String {
        // Stays empty if the MD5 algorithm is unavailable, so callers get "" rather than an
        // exception.
        var hashValue = ""
        try {
            val md = MessageDigest.getInstance("MD5")
            // The literal suffix "Weather" is appended before hashing, so the result differs from
            // a plain MD5 of the input.
            val array = md.digest("${input}Weather".toByteArray(Charsets.UTF_8))
            // Treating the digest as a positive number and printing it in hex drops leading zero
            // digits: a digest whose first byte is 0x0a prints as 31 characters.
            hashValue = BigInteger(1, array).toString(16)
            // Left-pads with zeros back to the full 32 hex characters, so the 31-character case
            // above gains one leading "0".
            while (hashValue.length < 32) {
                hashValue = "0$hashValue"
            }
        } catch (__ignored: NoSuchAlgorithmException) {
            AppLogger.logThrowable(__ignored)
        }
        return hashValue
    }

    /** Excludes periods that have no description.  */
    fun filterValidPeriods(list: MutableList<ForecastEntry>): MutableList<ForecastEntry> {
        val newPeriodList = mutableListOf<ForecastEntry>()

        for (period in list) {
            if (getPeriodDescription(period) == null) {
                continue
            }
            newPeriodList.add(period)
        }

        return newPeriodList
    }

    /** Builds min/max temperature, date and the most frequent daytime symbol of the periods.  */
    fun generateShortDayInfo(context: Context?, list: MutableList<ForecastEntry>) : WeatherDayInfo {
        // Min and max cover every period with a temperature, but the symbol vote and the date use
        // only periods whose hour is 6 to 18 inclusive.
        var minVal: Int? = null
        var maxVal: Int? = null
        var description: String? = null
        var timeModel: Date? = null
        var tempVal: Int?

        val dateFormat: DateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", AppStateStore.getLocale())
        val calendar = Calendar.getInstance()

        val countMap = hashMapOf<String?, Int>()

        for (period in list) {
            // Temperatures are truncated toward zero by toInt, so 21.9 counts as 21.
            tempVal = period.details?.weather?.temperature?.value?.toInt()
            if (tempVal != null) {
                AppLogger.logMessage("generateShortDayInfoByList:: ${period.time} | $tempVal")
                // The first temperature seen seeds both bounds; after that each value only widens
                // them, e.g. 12, 9, 15 give min 9 and max 15.
                if (minVal == null) minVal = tempVal
                if (maxVal == null) maxVal = tempVal
                if (tempVal < minVal) minVal = tempVal
                if (maxVal != null && tempVal > maxVal) maxVal = tempVal
            } else {
                // A period with no temperature is skipped completely and takes no part in the
                // symbol vote either.
                continue
            }

            try {
                calendar.time = dateFormat.parse(period.time)
                val hour = calendar[Calendar.HOUR_OF_DAY]
                // Example: a time of T05:00:00Z gives hour 5 and is skipped, while T18:00:00Z
                // gives 18 and is kept.
                if (hour < 6 || hour > 18) {
                    continue
                }

                // SET description
                try {
                    // Overwritten for each daytime period, so the returned date is that of the
                    // last daytime period in the list.
                    timeModel = dateFormat.parse(period.time)
                } catch (__ignored: ParseException) {
                    AppLogger.logThrowable(__ignored)
                }

                // Only the 6 and 12 hour summaries are used here; a period whose only symbol is
                // the 1 hour one is counted under a null key.
                description = period.details?.next6Hours?.summary?.symbolCode
                    ?: period.details?.next12Hours?.summary?.symbolCode

                if (countMap[description] != null) {
                    val count = countMap[description]
                    countMap[description] = (count ?: 0) + 1
                } else {
                    countMap[description] = 1
                }
            } catch (e: Exception) {
                // A parse failure skips the vote for this period, but its temperature has already
                // been counted in min and max.
                AppLogger.logThrowable(e)
            }
        }

        try {
            // Starting at 1 means the first key iterated is taken when every count is 1, and a
            // later key replaces it only with a strictly higher count; HashMap iteration order is
            // unspecified, so ties have no fixed winner.
            var max = 1
            description = null
            for ((k, v) in countMap) {
                if (description == null) { description = k }
                if (v > max) {
                    max = v
                    description = k
                }
            }
            AppLogger.logMessage("generateShortDayInfoByList FINAL:: ${timeModel?.date} | $minVal # $maxVal")
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            AppLogger.recordExceptionWithContext(e, context)
        }

        return WeatherDayInfo(
            minVal,
            maxVal,
            timeModel,
            getDrawableId(context, description)
        )
    }

    /**
     * Each argument returns null from the whole function when its stored value is missing, so a
     * location is built only when both latitude and longitude exist.
     */
    fun getStoredCoordinates(): GeoLocation? {
        return GeoLocation(
            AppStateStore.getLatitude()?.toDouble() ?: return null,
            AppStateStore.getLongitude()?.toDouble() ?: return null,
        )
    }

    /**
     * Either fine or coarse permission is enough; with neither, null is returned before the
     * location service is touched.
     */
    fun getLastKnownLocation(context: Context): Location? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers: List<String> = locationManager.allProviders
        val locationList: MutableList<Location?> = mutableListOf()

        for (provider in providers) {
            // Providers without a cached fix give null, which is kept in the list and skipped
            // below.
            val location = locationManager.getLastKnownLocation(provider)
            locationList.add(location)
        }

        // MAKE SURE YOU ALWAYS CATCH THE MOST ACCURATE LOCATION
        var bestLocation: Location? = null
        for (location in locationList) {
            if (location != null) {
                // Accuracy is an estimated radius, so the smaller value wins; on a tie the earlier
                // provider is kept.
                if (bestLocation == null || bestLocation.accuracy > location.accuracy) {
                    bestLocation = location
                }
            }
        }
        return bestLocation
    }

    fun getPeriodDescription(period: ForecastEntry): String? {
        // Tries the 6 hour summary first, then the 12 hour one, then the 1 hour one; null when
        // none has a symbol code.
        return period.details?.next6Hours?.summary?.symbolCode
            ?: period.details?.next12Hours?.summary?.symbolCode
            ?: period.details?.next1Hours?.summary?.symbolCode
    }

    /**
     * Looks up a drawable whose resource name equals the symbol code; returns null when the
     * context is null, and getIdentifier returns 0 when no such drawable exists.
     */
    fun getDrawableId(context: Context?, description: String?): Int? {
        var imgId: Int? = null
        try {
            imgId = context?.resources?.getIdentifier(
                description,
                "drawable",
                context.packageName
            )
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
        }
        return imgId
    }

    /**
     * A null text gives null and a null context gives the text unchanged; otherwise the part
     * before the first underscore is looked up as a string resource named "wt_" plus that part.
     */
    fun getYrNoText(context: Context?, originalText: String?): String? {
        if (originalText == null) {
            AppLogger.logMessage("@ getYrNoTextFromResources:originalText == null")
            return null
        } else if (context == null) {
            AppLogger.logMessage("@ getYrNoTextFromResources:context == null")
            return originalText
        } else {
            // Example: "lightrain_night" becomes "lightrain", so the resource name looked up is
            // "wt_lightrain".
            val cutText = originalText.split("_")[0]
            val localizedContext = context.applicationContext

            try {
                val resourceName = "wt_" + cutText.lowercase(Locale.getDefault())
                val resId = localizedContext.resources.getIdentifier(
                    resourceName,
                    "string",
                    localizedContext.packageName
                )
                // When no resource matches, the id is 0, getString throws, and the catch below
                // logs it and falls through to return the cut text.
                return localizedContext.getString(resId)
            } catch (e: Exception) {
                AppLogger.logThrowable(e)
                AppLogger.recordExceptionWithContext(
                    java.lang.Exception("!!! NotFoundException: String resource ID #0x0 -> $cutText"),
                    localizedContext
                )
            }
            return cutText
        }
    }

    fun isDarkMode(context: Context): Boolean {
        // Only the night bits of uiMode are compared, so other mode flags do not affect the
        // result.
        val nightModeFlags = context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK
        return when (nightModeFlags) {
            Configuration.UI_MODE_NIGHT_YES -> true
            Configuration.UI_MODE_NIGHT_NO -> false
            // Undefined night mode is treated as light.
            Configuration.UI_MODE_NIGHT_UNDEFINED -> false
            else -> false
        }
    }

    /**
     * The local log line is always written, but the analytics event is sent only when a context is
     * given; any Throwable is logged rather than thrown.
     */
    fun logEvent2(context: Context?, eventTitle: String) {
        try {
            AppLogger.logMessage("CommonUtils::logEvent() -> $eventTitle")

            val bundle = android.os.Bundle()
            // Each event carries the OS level and release, device maker and model, and the current
            // time in milliseconds.
            bundle.putString("Ver", "1.0.88")
            bundle.putString("OSVer", "${Build.VERSION.SDK_INT}|${Build.VERSION.RELEASE}")
            bundle.putString("DeviceManufacturer", Build.MANUFACTURER)
            bundle.putString("DeviceModel", Build.MODEL)
            bundle.putString("Timestamp", System.currentTimeMillis().toString())

            context?.let { FirebaseAnalytics.getInstance(it).logEvent(eventTitle, bundle) }
        } catch (throwable: Throwable) {
            AppLogger.logThrowable(throwable)
        }
    }

    /**
     * Text between "*(*" and "*)*" markers becomes clickable: the markers are removed and the i-th
     * marked range gets the i-th span; markers must come in start-then-end pairs.
     */
    fun setClickableSpans(textView: TextView, clickableSpans: Array<ClickableSpan>) {
        try {
            var str = textView.text.toString()
            // Counts start markers; text with none is left untouched.
            val elements = str.split("*(*").size - 1
            if (elements <= 0) return

            val pointArray = arrayOfNulls<Point>(elements)
            for (i in 0 until elements) {
                if (str.contains("*(*")) {
                    // Positions are taken from the string with earlier markers already removed, so
                    // the start index already points into the final text.
                    val startIndex = str.indexOf("*(*")
                    str = str.replaceFirst("\\*\\(\\*".toRegex(), "")
                    val endIndex = str.indexOf("*)*")
                    str = str.replaceFirst("\\*\\)\\*".toRegex(), "")
                    // Example: "Read *(*terms*)* now" gives start 5, then after removing the start
                    // marker the end marker is at 10, so the span covers "terms" in "Read terms
                    // now".
                    pointArray[i] = Point(startIndex, endIndex) // Add start & end points
                }
            }

            val ss = SpannableString(str)

            // Marked ranges beyond the number of spans stay plain text, and extra spans are
            // unused.
            for (i in 0 until min(clickableSpans.size, elements)) {
                val point = pointArray[i] ?: continue
                ss.setSpan(clickableSpans[i], point.x, point.y, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            // A transparent highlight hides the tap highlight, and LinkMovementMethod is what lets
            // ClickableSpan receive clicks.
            textView.highlightColor = Color.TRANSPARENT
            textView.movementMethod = LinkMovementMethod.getInstance()
            textView.setText(ss, TextView.BufferType.SPANNABLE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the arrow and rotates it by the direction plus 180 degrees, e.g. 90 becomes 270.
     */
    fun setArrowDirection2(view: ImageView, windDirection: Float) {
        AppLogger.logMessage("setArrowDirection(): windDirection = $windDirection")
        view.visibility = View.VISIBLE
        view.rotation = windDirection + 180
    }

    fun showAirAlertNotification(context: Context) {
        val intervalMs = TimeUnit.HOURS.toMillis(1L)

        // The temperature check runs first and handles its own errors, so it runs whatever the air
        // quality outcome.
        showTemperatureAlert(context)

        try {
            // The app name is used as both channel id and channel name, and the builders below
            // post to that same id.
            val title = context.getString(R.string.app_name)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create a notification channel
                val channel = NotificationChannel(
                    title, title, NotificationManager.IMPORTANCE_DEFAULT)

                // Register the channel with the system. You can't change the importance
                // or other notification behaviors after this.
                val manager = context.getSystemService(NotificationManager::class.java)
                manager?.createNotificationChannel(channel)
            }

            // Build the notification content
            val intent = Intent(context, IntroActivity::class.java).apply {
                // The tap opens IntroActivity as a fresh task, clearing any existing one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE
            )

            // Get air quality val
            var airQualityVal: Int? = null
            // The AQI comes from the last cached response in Prefs; with nothing cached no alert
            // is shown.
            val response = Prefs.get<AqiResponse?>("LATEST_WAQI_OBJ", null)
            if (response != null) {
                try {
                    airQualityVal = response.data?.aqi?.toInt()
                } catch (e: Exception) {
                    AppLogger.logThrowable(e)
                    AppLogger.recordExceptionWithContext(e, context)
                }
            }

            AppLogger.logMessage("CommonUtils::showAirAlertNotification: airQualityVal -> $airQualityVal")

            // The alert is on by default, and the default threshold is 151.
            val airQualityAlertOn = Prefs.get("AIR_QUALITY_ALERT", true)
            if (airQualityAlertOn && airQualityVal != null) {
                val airQualityThreshold =
                    Prefs.get<Int?>("AIR_QUALITY_ALERT_THRESHOLD", 151)
                val lastAirTimestamp = Prefs.get("AIR_QUALITY_ALERT_TIMESTAMP", 0L)
                AppLogger.logMessage("CommonUtils::showAirAlertNotification: airQualityThreshold -> $airQualityThreshold | lastAirTimestamp -> $lastAirTimestamp")

                // The value must be strictly above the threshold: with the default, 152 alerts and
                // 151 does not.
                if (airQualityThreshold != null && airQualityVal > airQualityThreshold) {
                    val nowTimestamp = System.currentTimeMillis()
                    // At most one air alert per hour: an exactly one hour gap is enough here.
                    if (nowTimestamp - lastAirTimestamp >= intervalMs) {
                        val builder = NotificationCompat.Builder(context, title)
                            .setSmallIcon(R.drawable.ic_alert_notification)
                            .setContentText(context.getString(R.string.notification_airQualityAlertText, airQualityVal))
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)

                        with(NotificationManagerCompat.from(context)) {
                            // This id differs from the temperature alert's, so the two
                            // notifications do not replace each other.
                            notify(100500, builder.build())
                        }

                        // The timestamp is stored only after posting, so a skipped or failed alert
                        // does not restart the hour.
                        Prefs.put("AIR_QUALITY_ALERT_TIMESTAMP", System.currentTimeMillis())
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            AppLogger.recordExceptionWithContext(e, context)
        }
    }

    /**
     * Mirrors the air alert with its own Prefs keys, id and timestamp, reading the first entry of
     * the cached forecast time series.
     */
    private fun showTemperatureAlert(context: Context) {
        val intervalMs = TimeUnit.HOURS.toMillis(1)

        try {
            val title = context.getString(R.string.app_name)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(title, title, NotificationManager.IMPORTANCE_DEFAULT)
                val manager = context.getSystemService(NotificationManager::class.java)
                manager?.createNotificationChannel(channel)
            }

            val intent = Intent(context, IntroActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE
            )

            // Get temp val
            var tempVal: Int? = null
            val forecastResponse = Prefs.get<ForecastResponse?>("LATEST_YRNO_OBJ", null)
            try {
                if (!forecastResponse?.properties?.timeSeries.isNullOrEmpty()) {
                    // Only the first time series entry is used, truncated to an integer.
                    tempVal = forecastResponse
                        ?.properties?.timeSeries?.get(0)?.details?.weather?.temperature?.value?.toInt()
                }
            } catch (e: Exception) {
                AppLogger.logThrowable(e)
                AppLogger.recordExceptionWithContext(e, context)
            }

            AppLogger.logMessage("CommonUtils::showTempAlertNotification: tempVal -> $tempVal")

            // On by default with a default threshold of 40, so 41 alerts and 40 does not.
            val tempAlertOn = Prefs.get("TEMPERATURE_ALERT", true)
            if (tempAlertOn && tempVal != null) {
                val tempThreshold =
                    Prefs.get<Int?>("TEMPERATURE_ALERT_THRESHOLD", 40)
                val lastTempTimestamp = Prefs.get("TEMPERATURE_ALERT_TIMESTAMP", 0L)
                AppLogger.logMessage("CommonUtils::showTempAlertNotification: tempThreshold -> $tempThreshold | latTempTimestamp -> $lastTempTimestamp")

                if (tempThreshold != null && tempVal > tempThreshold) {
                    val nowTimestamp = System.currentTimeMillis()
                    // Unlike the air alert, the gap must be strictly more than one hour.
                    if (nowTimestamp - lastTempTimestamp > intervalMs) {
                        val builder = NotificationCompat.Builder(context, title)
                            .setSmallIcon(R.drawable.ic_alert_notification)
                            .setContentText(context.getString(R.string.notification_temperatureAlerText, tempVal))
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)

                        with(NotificationManagerCompat.from(context)) {
                            notify(100501, builder.build())
                        }

                        // Recorded after posting so the next alert waits another hour from now.
                        Prefs.put("TEMPERATURE_ALERT_TIMESTAMP", System.currentTimeMillis())
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            AppLogger.recordExceptionWithContext(e, context)
        }
    }

    /** Refreshes the weather in the background: the notification service fetches it again. */
    fun updateData(context: Context) {
        updateWidget(context, "REFRESH")
    }

    /**
     * Starts the widget service with the given action (empty by default) through the application
     * context.
     */
    fun updateWidget(context: Context, action: String = "") {
        val intent = Intent(context, WeatherWidgetService::class.java)
        intent.action = action
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // From Android O on the service is started in the foreground, and a refused start
                // is logged rather than thrown; the older path below has no catch.
                context.applicationContext.startForegroundService(intent)
            } catch (e: Exception) {
                AppLogger.logThrowable(e)
            }
        } else {
            context.applicationContext.startService(intent)
        }
    }
}
