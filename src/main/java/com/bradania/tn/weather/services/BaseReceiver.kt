/*
 * Abstract broadcast receiver whose onReceive does nothing, so subclasses that call super get no
 * extra behaviour.
 */
package com.bradania.tn.weather.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class BaseReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {}
}
