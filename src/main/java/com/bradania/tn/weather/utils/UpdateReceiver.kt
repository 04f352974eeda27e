/*
 * For each broadcast it receives, re-arms the 20-minute alarm and then runs
 * SpeedProbe.runLaunchTest; an exception is recorded with the context instead of thrown, so if
 * scheduleAlarm throws, the launch test is skipped.
 */
package com.bradania.tn.weather.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.speedcheck.SpeedProbe
import app.weather.AppLogger
import com.bradania.tn.weather.utils.AlarmReceiver.AlarmScheduler

class UpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            AlarmScheduler.scheduleAlarm(context)
            SpeedProbe.runLaunchTest(context)
        } catch (e: Exception) {
            AppLogger.recordExceptionWithContext(e, context)
        }
    }
}
