/*
 * Schedules an hourly broadcast back to this receiver and, on each broadcast, decides whether to
 * enqueue a one-time UpdateDataWorker job. setAlarm cancels any matching alarm, enables the SDK's
 * BootReceiver, then registers a repeating ELAPSED_REALTIME alarm. Its PendingIntent comes from
 * createAlarmIntent, the same builder cancelAlarm uses, so the two match. onReceive enqueues work
 * only if an hour has passed since the value g.b returns for LATEST_UPDATE_WORKER_TIMESTAMP and
 * isWorkRunning reports false; the work goes under a unique name with KEEP.
 */
package com.bradania.tn.weather.Helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.b.a.g;
import com.google.common.util.concurrent.ListenableFuture;
import com.bradania.android.sdk.Helpers.BootReceiver;
import com.bradania.tn.weather.Models.HawkKeys;
import com.bradania.tn.weather.utils.Logger;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Logger.log("AlarmReceiver:" + intent.toString());
            // The application context outlives this broadcast, so it is the one handed to
            // WorkManager and the error reporter.
            context = context.getApplicationContext();


            // Starts true, so a failure while reading the timestamp still lets an update through.
            boolean needForUpdate = true;
            try {
                Logger.log("AlarmReceiver: LATEST -> " + g.b(HawkKeys.LATEST_UPDATE_WORKER_TIMESTAMP, 0L));
                Long latestTimestamp = g.b(HawkKeys.LATEST_UPDATE_WORKER_TIMESTAMP, 0L);
                // The hour window is 3,600,000 ms: if the value read is 10,000,000, an update is
                // needed only once the clock passes 13,600,000, and a returned 0 makes any
                // present-day clock qualify.
                needForUpdate = latestTimestamp + 1000 * 60 * 60 < System.currentTimeMillis();
            } catch (Exception e) {
                Logger.logError(e);
                Logger.reportError(e, context);
            }


            // Both conditions must hold; the running check uses the unique name UpdateDataWorker.
            if (!isWorkRunning(context, "UpdateDataWorker") && needForUpdate) {
                OneTimeWorkRequest updateRequest =
                        new OneTimeWorkRequest.Builder(UpdateDataWorker.class)
                                .build();

                // KEEP leaves any pending or running job under UpdateDataWorker_ONE_TIME in place
                // and drops this request, so repeated alarms cannot stack jobs.
                WorkManager
                        .getInstance(context)
                        .enqueueUniqueWork(
                                "UpdateDataWorker_ONE_TIME",
                                ExistingWorkPolicy.KEEP,
                                updateRequest
                        );
            }
        } catch (Exception e) {
            Logger.logError(e);
            Logger.reportError(e, context);
        }
    }

    /**
     * Cancels whichever alarm matches the PendingIntent createAlarmIntent builds, which is equal
     * by component, action and request code to the one setAlarm registers.
     */
    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createAlarmIntent(context));
    }

    public static void setAlarm(Context context) {
        context = context.getApplicationContext();
        // Cancelling first keeps a single schedule no matter how often setAlarm runs.
        cancelAlarm(context);
        // DONT_KILL_APP enables the BootReceiver component without stopping the running app.
        enableBootReceiver(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Logger.log("@ AlarmReceiver::setAlarm: alarmManager == null");
            return;
        }
        try {
            PendingIntent pendingIntent = createAlarmIntent(context);
            // ELAPSED_REALTIME counts time since boot, including sleep, and does not wake the
            // device; the first fire comes one hour from now.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3600000, 3600000, pendingIntent); // 1 hour
        } catch (Exception e) {
            Logger.logError(e);
            Logger.reportError(e, context);
        }

        Logger.log("AlarmReceiver::setRepeating()");
    }

    private static void enableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * The fixed action and request code 0 make every call yield a PendingIntent equal to earlier
     * ones, which is what lets cancel find the registered alarm.
     */
    private static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.bradania.tn.weather.ALARM");
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }


    /**
     * Blocks on the WorkManager future for the work infos under workName; the result holds the
     * RUNNING check of the last entry iterated, and an empty list or any exception gives false.
     */
    private boolean isWorkRunning(Context context, String workName) {
        try {
            boolean running = false;
            ListenableFuture<List<WorkInfo>> statuses = WorkManager.getInstance(context).getWorkInfosForUniqueWork(workName);

            List<WorkInfo> workInfoList = statuses.get();
            for (WorkInfo workInfo : workInfoList) {

                WorkInfo.State state = workInfo.getState();

                running = state == WorkInfo.State.RUNNING;

                // ENQUEUED is only logged; it does not count as running.
                Logger.log("AlarmReceiver::isWorkRunning: " +
                        "RUNNING = " + (state == WorkInfo.State.RUNNING) + " | " +
                        " ENQUEUED = " + (state == WorkInfo.State.ENQUEUED));
            }

            return running;


        } catch (Exception e) {
            Logger.logError(e);
        }
        return false;
    }
}
