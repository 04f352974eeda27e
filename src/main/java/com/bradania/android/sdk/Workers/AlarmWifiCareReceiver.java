package com.bradania.android.sdk.Workers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.bradania.android.sdk.BroadcastReceivers.BootReceiver;
import com.bradania.android.sdk.Public.Model.WifiCare.DeviceConfig;
import com.bradania.android.sdk.core.PermissionManager;
import com.bradania.android.sdk.utils.Logger;
import app.util.NetworkUtils;
import com.bradania.android.sdk.utils.PreferencesStorage;

import java.util.concurrent.TimeUnit;

/**
 * Repeating alarm that makes sure a Wi-Fi care worker is queued. The repeat interval comes from
 * the stored device config.
 */
public class AlarmWifiCareReceiver extends BroadcastReceiver {

    @Override
    public synchronized void onReceive(Context context, Intent intent) {

        Logger.debug("AlarmWifiCareReceiver: START -> " + intent.toString());

        final Context ctx = context.getApplicationContext();

        try { Logger.logDeviceId(NetworkUtils.getCustomerDeviceId(ctx)); } catch (Exception e) { Logger.error(e); }

        long latestLaunch = PreferencesStorage.getInstance(ctx).getLastWifiCareAlarmTime();
        Logger.debug("AlarmWifiCareReceiver: latest launch -> "
            + (System.currentTimeMillis() - latestLaunch)
            + " ms. ago");

        // Calls within 10000 ms of the last handled call are dropped. The timestamp is written
        // only at the end of a handled call, so dropped calls do not extend the window.
        if (System.currentTimeMillis() - latestLaunch < 10000L) {
            Logger.debug("@ AlarmWifiCareReceiver: accidentally called onReceive method");
            return;
        }

        // A one-time worker is queued only when neither the periodic "WifiCareWorker" nor an
        // earlier one-time request is running.
        if (
            !NetworkUtils.isWorkRunning(ctx, "WifiCareWorker") &&
            !NetworkUtils.isWorkRunning(ctx, "WifiCareWorker_ONE_TIME"))
        {
            Data.Builder builder = new Data.Builder();
            builder.putString("owner", "SDK");

            OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(WifiCareWorker.class)
                .addTag("WifiCareWorker_ONE_TIME")
                .setInputData(builder.build())
                .build();

            WorkManager
                .getInstance(ctx)
                .cancelUniqueWork("WifiCareWorker_ONE_TIME");

            // REPLACE under this unique name keeps at most one one-time request queued.
            WorkManager
                .getInstance(ctx)
                .enqueueUniqueWork(
                    "WifiCareWorker_ONE_TIME",
                    ExistingWorkPolicy.REPLACE,
                    worker);
        }

        // This is recorded even when no worker was queued, so a call within the next 10 s is still
        // skipped.
        PreferencesStorage.getInstance(ctx).setLastWifiCareAlarmTime(System.currentTimeMillis());
        Logger.debug("AlarmWifiCareReceiver: FINISHED!");
    }

    public static void cancelAlarm(Context ctx) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Logger.debug("@ AlarmWifiCareReceiver::cancelAlarm: alarmManager == null");
            return;
        }

        // Cancelling matches on the PendingIntent from createAlarmIntent (same component, action
        // and request code), so the two must stay identical.
        alarmManager.cancel(createAlarmIntent(ctx));
    }

    /**
     * Does nothing unless Wi-Fi care is allowed. Otherwise it replaces any existing alarm and
     * enables BootReceiver.
     */
    public static void setAlarm(Context ctx) {
        if (!PermissionManager.getInstance(ctx).isWifiCareAllowed()) {
            Logger.debug("AlarmWifiCareReceiver::setAlarm: WifiCareWorker - permission denied");
            Log.d("VENDOR_SDK_LOG", "08 - permission denied! Please, contact us to get more information -> https://www.vendor.example");
            return;
        }

        cancelAlarm(ctx);
        enableBootReceiver(ctx);

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Logger.debug("@ AlarmWifiCareReceiver::setAlarm: alarmManager == null");
            return;
        }

        try {
            DeviceConfig deviceConfig = null;
            try {
                Gson gson = new Gson();
                deviceConfig = gson.fromJson(PreferencesStorage.getInstance(ctx).getDeviceConfig(), DeviceConfig.class);
            } catch (Exception e) { Logger.error(e); }
            Logger.debug("AlarmWifiCareReceiver::setAlarm: DeviceConfig -> " + deviceConfig);

            // scan frequency in minutes
            long wifiCareScanFrequency = (deviceConfig != null
                && deviceConfig.getSettings() != null
                && deviceConfig.getSettings().getWifiCareScanFrequency() != null)
                ? deviceConfig.getSettings().getWifiCareScanFrequency()
                : 30L;
            // A value of 0 would give a zero repeat interval, so it falls back to 30 minutes, the
            // same as a missing value.
            if (wifiCareScanFrequency == 0) wifiCareScanFrequency = 30L;

            // When scanning is turned off, the alarm still runs, but only every 720 minutes (12
            // hours), overriding any configured frequency.
            if (deviceConfig != null
                && deviceConfig.getSettings() != null
                && deviceConfig.getSettings().getWifiCareScan() != null
                && !deviceConfig.getSettings().getWifiCareScan()) {
                // half a day in minutes
                wifiCareScanFrequency = 720L;
                Logger.debug("! AlarmWifiCareReceiver::setAlarm: WifiCareScan == false (disabled). Set INTERVAL_HALF_DAY");
            }

            // For example, 30 min gives 1,800,000 ms and 720 min gives 43,200,000 ms.
            long timeInterval = TimeUnit.MINUTES.toMillis(wifiCareScanFrequency);

            Logger.debug("AlarmWifiCareReceiver::setAlarm: timeInterval in millis -> " + timeInterval);

            PendingIntent alarmIntent = createAlarmIntent(ctx);
            // The first firing is one full interval from now, measured on the elapsed-realtime
            // clock, and it wakes the device.
            alarmManager.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + timeInterval,
                timeInterval,
                alarmIntent);

        } catch (Exception e) {
            Logger.error(e);
            Logger.report(e, ctx);
        }
        Logger.debug("AlarmWifiCareReceiver::setRepeating()");
        Logger.report(new Exception("SetAlarmCareReceiver"), ctx);
    }

    /**
     * Enabled at runtime so the boot receiver gets boot broadcasts. DONT_KILL_APP keeps the
     * process alive through the state change.
     */
    private static void enableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP);
    }

    /**
     * Request code 0 and the fixed action identify the alarm. Changing either one makes an alarm
     * set earlier impossible to cancel.
     */
    private static PendingIntent createAlarmIntent(Context ctx) {
        Intent intent = new Intent(
            ctx,
            AlarmWifiCareReceiver.class);
        intent.setAction("com.bradania.android.action.ALARM_WIFI_CARE");

        return PendingIntent.getBroadcast(
            ctx,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE);
    }
}
