/*
 * Keeps data refreshed on two schedules: a one-shot wake-up alarm that calls
 * CommonUtils.updateData when it fires and then arms itself again, and an hourly WorkManager job
 * that needs a network. scheduleAll sets up both, while scheduleAlarm only re-arms the alarm.
 * Cancelling and setting go through createPendingIntent, and because its PendingIntents match, a
 * re-arm replaces the pending alarm instead of adding a second one.
 */
package com.bradania.tn.weather.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.weather.AppLogger
import app.weather.CommonUtils
import com.bradania.android.sdk.BroadcastReceivers.BootReceiver
import java.util.Calendar
import java.util.concurrent.TimeUnit

class AlarmReceiver : BroadcastReceiver() {

    companion object AlarmScheduler {
        private fun cancelAlarm(context: Context) {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(
                createPendingIntent(context)
            )
        }

        /**
         * Enables the boot receiver component; DONT_KILL_APP keeps the running process alive
         * through this component state change.
         */
        private fun enableBootReceiver(context: Context) {
            val receiver = ComponentName(context, BootReceiver::class.java)
            context.packageManager.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        }

        /**
         * Same request code, component and action on every call, so AlarmManager.cancel matches
         * the alarm set earlier; from Android 12 on, a mutability flag such as FLAG_IMMUTABLE is
         * required.
         */
        private fun createPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, AlarmReceiver::class.java).apply {
                action = "com.bradania.tn.weather.ALARM"
            }
            return PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun scheduleAlarm(context: Context) {
            val appContext = context.applicationContext
            cancelAlarm(appContext)
            enableBootReceiver(appContext)

            val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            try {
                val intent = createPendingIntent(appContext)
                // Trigger time is the current wall-clock time plus 1200000 ms, that is 20 × 60 ×
                // 1000; RTC_WAKEUP wakes the device, and setAndAllowWhileIdle can fire during
                // Doze.
                val calendar = Calendar.getInstance()
                // Next run in 20 minutes
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis + 1200000,
                    intent
                )
            } catch (e: Exception) {
                // The exception is logged and recorded but not rethrown, and because cancelAlarm
                // already ran, no alarm is left pending.
                AppLogger.logThrowable(e)
                AppLogger.recordException(e)
            }
        }

        /**
         * All of the app's refreshes: the alarm and the hourly UpdateDataWorker. With a unique name
         * and KEEP, calling this on each start leaves an existing schedule as it is.
         */
        fun scheduleAll(context: Context) {
            scheduleAlarm(context)
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val request = PeriodicWorkRequest.Builder(UpdateDataWorker::class.java, 1, TimeUnit.HOURS)
                .setConstraints(constraints)
                .addTag("UpdateDataWorker")
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("UpdateDataWorker", ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        var ctx = context
        try {
            AppLogger.logMessage("AlarmReceiver::onReceive(): $intent")
            ctx = context.applicationContext
            CommonUtils.updateData(ctx)
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            AppLogger.recordException(e)
        }
        // Placed outside the try so the alarm is re-armed even when updateData throws, which keeps
        // the 20-minute chain going.
        scheduleAlarm(ctx)
    }
}
