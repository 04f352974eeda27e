/*
 * Refreshes the today widget by handing the work to TodayWidgetWorker through WorkManager. Both
 * onUpdate and onAppWidgetOptionsChanged call enqueueWorker. enqueueWorker first checks the unique
 * work named TodayWidgetWorker and enqueues a fresh one-time request only when isWorkRunning
 * reports no running instance. Failures are logged instead of being thrown out of the broadcast
 * callbacks.
 */
package com.bradania.tn.weather.ui.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.weather.AppLogger

class TodayWidgetProvider : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        AppLogger.logMessage("TodayWidgetProvider::onReceive()")
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        AppLogger.logMessage("TodayWidgetProvider::onUpdate()")
        enqueueWorker(context)
    }

    private fun isWorkRunning(context: Context, uniqueWorkName: String): Boolean {
        var isRunning = false
        try {
            // get() blocks until the future completes; on any exception the catch leaves the
            // result false.
            val workInfos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueWorkName).get()
            for (workInfo in workInfos) {
                val workState = workInfo.state
                // Overwritten on every pass, so only the last WorkInfo's state counts, and an
                // empty list yields false.
                isRunning = workState == WorkInfo.State.RUNNING
                AppLogger.logMessage(
                    ("TodayWidgetProvider::isWorkRunning: RUNNING = " + (workState == WorkInfo.State.RUNNING)) + " |  ENQUEUED = " + (workState == WorkInfo.State.ENQUEUED)
                )
            }
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
        }

        return isRunning
    }

    private fun enqueueWorker(context: Context) {
        try {
            if (!isWorkRunning(context, "TodayWidgetWorker")) {
                val workTodayWidget = OneTimeWorkRequest.Builder(TodayWidgetWorker::class.java).build()
                WorkManager.getInstance(context)
                    .enqueueUniqueWork("TodayWidgetWorker", ExistingWorkPolicy.REPLACE, workTodayWidget)
            }
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            AppLogger.recordExceptionWithContext(e, context)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        AppLogger.logMessage("TodayWidgetProvider::onAppWidgetOptionsChanged()")
        enqueueWorker(context)
    }

}
