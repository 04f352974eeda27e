/*
 * Keeps a self-renewing one-shot alarm that periodically starts background workers. setAlarm2
 * checks the alarm permission, cancels any pending alarm, enables the boot receiver and schedules
 * the next wake-up from a cached per-app interval or a 30-minute default. When the alarm fires,
 * onReceive queues the passive, config and backup one-time workers whose running state and
 * last-run times allow it, each inside its own try block. It then calls setAlarm2 again to
 * schedule the next wake-up.
 */
package com.bradania.android.sdk.Workers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.work.Data;

import com.bradania.android.sdk.Public.EDebug;

import app.config.AlarmWakeupIntervalPerApp;
import app.config.Config;

import java.util.Calendar;

import permission.PermissionChecker;

import app.util.ConfigUtils;
import app.util.DebugManager;
import app.util.NetworkUtils;
import app.util.SettingsStore;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {
    }
    /**
     * Matches the alarm set by setAlarm2 because getAlarmIntent rebuilds the same component,
     * action and request code 0.
     */
    public static void cancelAlarm(Context paramContext)
    {
        // "alarm" is the value of Context.ALARM_SERVICE.
        AlarmManager localAlarmManager = (AlarmManager)paramContext.getSystemService("alarm");
        if (localAlarmManager == null)
            return;
        localAlarmManager.cancel(getAlarmIntent(paramContext));

    }

    @SuppressLint({"NewApi", "UnspecifiedImmutableFlag"})
    public static void setAlarm2(Context paramContext) {
        // Without the permission this returns before scheduling, so the alarm chain stops here.
        if (!PermissionChecker.getInstance(paramContext).isAlarmPermitted()) {
            EDebug.log("AlarmReceiver::setAlarm: Alarm - permission denied");
            Log.d("BRADANIA_SDK_LOG", "09 - permission denied!");
            return;
        }

        // Cancelling first means repeated calls leave a single pending alarm.
        cancelAlarm(paramContext);
        setBootReceiverEnabled(paramContext);
        AlarmManager localAlarmManager = (AlarmManager)paramContext.getSystemService("alarm");
        try{
            PendingIntent localPendingIntent = getAlarmIntent(paramContext);
            long wakeUpInterval = 30 * 60 * 1000; // 30 min default wakeup

            Config config = ConfigUtils.getCachedConfig(paramContext);
            if(config != null && config.getSettings() != null
                    && config.getSettings().getGeneral() != null
                    && config.getSettings().getGeneral().findAlarmWakeupInterval(paramContext.getPackageName()) != null) {

                AlarmWakeupIntervalPerApp appIntervalsSettings = config.getSettings().getGeneral().findAlarmWakeupInterval(paramContext.getPackageName());
                // The config value is in seconds, so 900 becomes 900,000 ms; a null value keeps
                // the 1,800,000 ms default.
                wakeUpInterval = appIntervalsSettings.getValue() != null ? (appIntervalsSettings.getValue() * 1000L) : wakeUpInterval;
            }
            EDebug.log("AlarmReceiver::setAlarm(): wakeUpInterval: " + wakeUpInterval);

            // RTC_WAKEUP lets the alarm wake the device; the alarm fires once, and the next one is
            // scheduled only when onReceive calls this method again.
            localAlarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + wakeUpInterval, localPendingIntent);
        }catch (Exception e){
            EDebug.log(e);
        }

        EDebug.log("AlarmReceiver::setRepeating()");
    }

    private static void setBootReceiverEnabled(Context context) {
        ComponentName componentName = new ComponentName(context, com.bradania.android.sdk.BroadcastReceivers.BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP changes the component state without killing the running app.
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private static PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.bradania.android.action.ALARM");
        // FLAG_UPDATE_CURRENT with a fixed request code gives one PendingIntent identity, so set
        // and cancel always refer to the same alarm.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A disabled service returns before setAlarm2, so no further alarm is scheduled until
        // something calls setAlarm2 again.
        if (!SettingsStore.getInstance(context).isServiceEnabled()) return;
        EDebug.initWritableLogs(context);

        EDebug.log("AlarmReceiver:" + intent.toString());

        // From here on the application context is used, so WorkManager and settings do not hold
        // the receiver's short-lived context.
        context = context.getApplicationContext();
        DebugManager.getInstance().takeSnapshot(context, DebugManager.DebugEvent.ALARM_RECEIVER_START);
        /**
         * PASSIVE WORKER
         */
        try{
            long lastPassiveTime = SettingsStore.getInstance(context).getLastPassiveTime();
            // Starts only if neither the periodic nor the one-time passive work is running and
            // more than 1,500,000 ms (25 minutes) have passed since the last passive run.
            if(!NetworkUtils.isWorkRunning(context, "PASSIVE_WORKER")
                    && !NetworkUtils.isWorkRunning(context, "PASSIVE_WORKER_ONE_TIME")
                    && System.currentTimeMillis() - lastPassiveTime > 1500000L){

                Data inputData = new Data.Builder()
                        .putBoolean("IS_FORCE_KEY", true).build();
                OneTimeWorkRequest task = new OneTimeWorkRequest.Builder(PassiveWorker.class)
                        .setInputData(inputData)
                        .addTag("PASSIVE_WORKER_ONE_TIME").build();
                // Cancelling and then enqueueing with REPLACE leaves exactly one queued one-time
                // passive job.
                WorkManager.getInstance(context).cancelUniqueWork("PASSIVE_WORKER_ONE_TIME");
                WorkManager.getInstance(context).enqueueUniqueWork("PASSIVE_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, task);
                EDebug.log("! AlarmReceiver::onReceive(): PassiveWorker STARTED by ALARM");
            }else{
                EDebug.log("! AlarmReceiver::onReceive(): PassiveWorker SKIPPED by ALARM");
            }
        }catch (Exception e){
            EDebug.log(e);
        }

        /**
         * CONFIG WORKER
         */
        try{
            long lastConfigTime = SettingsStore.getInstance(context).getLastConfigTime();
            // Same rule as the passive worker, using the config last-run time and the config tags.
            if(!NetworkUtils.isWorkRunning(context, "CONFIG_COMMAND_WORKER")
                    && !NetworkUtils.isWorkRunning(context, "CONFIG_COMMAND_WORKER_ONE_TIME")
                    && System.currentTimeMillis() - lastConfigTime > 1500000L) {

                ConfigWorker.workerVersion = 1;
                OneTimeWorkRequest task = new OneTimeWorkRequest.Builder(ConfigWorker.class)
                        .addTag("CONFIG_COMMAND_WORKER_ONE_TIME").build();
                WorkManager.getInstance(context).cancelUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME");
                WorkManager.getInstance(context).enqueueUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, task);
                EDebug.log("! AlarmReceiver::onReceive(): ConfigWorker STARTED by ALARM");
            }else{
                EDebug.log("! AlarmReceiver::onReceive(): ConfigWorker SKIPPED by ALARM");
            }
        }catch (Exception e){
            EDebug.log(e);
        }

        /**
         *  BACKUP WORKER
         */
        try{
            long lastBackupTime = SettingsStore.getInstance(context).getLastBackupTime();
            // Backup also needs more than 3,600,000 ms (one hour) since the last backup and a
            // Wi-Fi connection.
            if(!NetworkUtils.isWorkRunning(context, "BackupWorker") &&
                    !NetworkUtils.isWorkRunning(context, "BackupWorker_ONE_TIME") &&
                    (System.currentTimeMillis() - lastBackupTime) > 3600000L &&
                    NetworkUtils.isWifiConnected(context)) {
                OneTimeWorkRequest task = new OneTimeWorkRequest.Builder(BackupWorker.class)
                        .addTag("BackupWorker_ONE_TIME").build();
                WorkManager.getInstance(context).cancelUniqueWork("BackupWorker_ONE_TIME");
                WorkManager.getInstance(context).enqueueUniqueWork("BackupWorker_ONE_TIME", ExistingWorkPolicy.REPLACE, task);
                EDebug.log("! AlarmReceiver::onReceive(): BackupWorker STARTED by ALARM");
            }else{
                // Logs the skip reason; when only the running check blocked the backup, neither
                // message is logged.
                if (System.currentTimeMillis() - lastBackupTime <= 3600000L) {
                    EDebug.log("! AlarmReceiver::onReceive(): BackupWorker SKIPPED by ALARM [BW_false_interval]");
                } else if(!NetworkUtils.isWifiConnected(context)){
                    EDebug.log("! AlarmReceiver::onReceive(): BackupWorker SKIPPED by ALARM [BW_wifi_not_connected1]");
                }
            }
        }catch (Exception e){
            EDebug.log(e);
        }

        // Always reached, because each worker block catches its own exceptions, so a failure in
        // one does not stop the others or the rescheduling.
        setAlarm2(context);
    }
}
