/*
 * Receives broadcasts and, only for the action "REFRESH", logs it and asks CommonUtils to update
 * the widget, passing that action along; other actions get only the superclass handling.
 */
package com.bradania.tn.weather.services

import android.content.Context
import android.content.Intent
import app.weather.AppLogger
import app.weather.CommonUtils
import javax.inject.Inject
import weather.repository.WeatherRepository

class WidgetRefreshBroadcaster: WidgetRefreshReceiverBase() {

    @Inject
    lateinit var refreshHelper: WeatherRepository

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        // The match is on the exact string, so an action with any prefix or different case is
        // ignored.
        when (intent.action) {
            "REFRESH" -> {
                AppLogger.logMessage("${WidgetRefreshBroadcaster::class.java.simpleName}::++++onReceive Action=${intent.action}")
                CommonUtils.updateWidget(context, "REFRESH")
            }
        }
    }

    companion object {

    }
}
