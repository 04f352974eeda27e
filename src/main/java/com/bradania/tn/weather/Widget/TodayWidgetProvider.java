/*
 * Redraws the today widget off the main thread by scheduling TodayWidgetWorker in response to
 * update requests, option changes and every broadcast the provider receives. All three callbacks
 * end in enqueueWorker. It asks isWorkRunning whether the last work listed under the tag
 * "TodayWidgetWorker" is RUNNING, and builds and submits a new one-time request only when it is
 * not. Failures in either step are logged rather than thrown, so a bad broadcast cannot crash the
 * provider.
 */
package com.bradania.tn.weather.Widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bradania.tn.weather.utils.Logger;

import java.util.List;

public class TodayWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
        Logger.log("TodayWidgetProvider::onUpdate()");

        enqueueWorker(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle newOptions) {
        Logger.log("TodayWidgetProvider::onAppWidgetOptionsChanged()");

        enqueueWorker(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes standard widget actions to onUpdate or onAppWidgetOptionsChanged,
        // which already call enqueueWorker, so such broadcasts reach enqueueWorker twice.
        super.onReceive(context, intent);
        Logger.log("TodayWidgetProvider::onReceive()");

        enqueueWorker(context);
    }

    private void enqueueWorker(Context context) {
        try {
            // Only a RUNNING state blocks submission. An ENQUEUED run does not, so a second call
            // right after a first one still submits.
            if (!isWorkRunning(context, "TodayWidgetWorker")) {
                OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(TodayWidgetWorker.class)
                        .build();

                // The request goes out under the fixed name "TodayWidgetWorker" with the REPLACE
                // policy passed along.
                WorkManager.getInstance(context).a("TodayWidgetWorker",
                        ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
            Logger.reportError(ex, context);
        }
    }

    /**
     * Blocks on get() for the work list of the tag. An empty list gives false, and any exception,
     * including interruption, also gives false, so the caller goes ahead and submits.
     */
    private boolean isWorkRunning(Context context, String tag) {
        boolean running = false;
        try {
            List<WorkInfo> workInfoList = WorkManager.getInstance(context).b(tag).get();
            for (WorkInfo workStatus : workInfoList) {
                WorkInfo.State state = workStatus.getState();
                // Only the state of the last listed work counts
                running = state == WorkInfo.State.RUNNING;
                Logger.log("TodayWidgetProvider::isWorkRunning: RUNNING = " + (state == WorkInfo.State.RUNNING) + " |  " +
                        "ENQUEUED = " + (state == WorkInfo.State.ENQUEUED));
            }
            return running;
        } catch (Exception ex) {
            Logger.logError(ex);
            return false;
        }
    }
}
