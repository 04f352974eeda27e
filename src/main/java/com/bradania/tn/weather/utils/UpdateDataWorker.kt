/*
 * Hourly job that scheduleAll enqueues: calls CommonUtils.updateData with the application context
 * on WorkManager's background thread, then reports success.
 */
package com.bradania.tn.weather.utils

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.weather.AppLogger
import app.weather.CommonUtils

class UpdateDataWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    /**
     * With no try/catch, an exception from updateData leaves before success is returned.
     */
    override fun doWork() : ListenableWorker.Result {
        AppLogger.logMessage("UpdateDataWorker::doWork() - START")
        val ctx = applicationContext
        CommonUtils.updateData(ctx)
        AppLogger.logMessage("UpdateDataWorker::doWork() - FINISH")
        return ListenableWorker.Result.success()
    }

    companion object
}
