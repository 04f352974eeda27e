/*
 * On any broadcast it receives, it logs the call, asks AlarmReceiver to schedule, then updates the
 * widget through CommonUtils; the intent's action is never checked.
 */
package com.bradania.tn.weather.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.weather.AppLogger
import app.weather.CommonUtils
import com.bradania.tn.weather.utils.AlarmReceiver

class AutoStartReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        AppLogger.logMessage("AutoStartReceiver::onReceive()")
        AlarmReceiver.scheduleAlarm(context)
        CommonUtils.updateWidget(context)
    }
}
