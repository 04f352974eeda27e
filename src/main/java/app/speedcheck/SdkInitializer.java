/*
 * Schedules the SDK's background work through WorkManager and starts its UPnP query. initializeAll
 * does the startup on a new thread: it sets up logging and then, only when settings say the SDK is
 * enabled, enqueues the periodic config, passive and backup workers, starts the UPnP query, sets
 * the alarm and takes a debug snapshot. The one-time starters cancel any work with their tag and
 * replace their unique work with a forced run. The query lives in the shared SdkState.upnpQuery,
 * and one connectivity receiver, registered once on the application context, calls initUpnp again
 * when Wi-Fi is connected.
 */
package app.speedcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.work.Data;

import app.location.GeofenceHelper;
import app.location.ProbeController;
import app.location.UpnpTrafficQuery;
import permission.PermissionChecker;
import app.upload.SdkState;
import app.util.DebugManager;
import app.util.NetworkUtils;
import app.util.SettingsStore;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.AlarmReceiver;
import com.bradania.android.sdk.Workers.BackupWorker;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.bradania.android.sdk.Workers.PassiveWorker;

import java.util.concurrent.TimeUnit;

import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;

public final class SdkInitializer {

    /**
     * Takes no context, unlike stopUpdates; it only stops the ProbeController singleton.
     */
    static void stopAll() {
        ProbeController.getInstance().stop();
    }

    final static void initializeAll(final Context context) {
        // All work runs on a new thread, so the caller returns at once and no result or error
        // reaches it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failure while setting up logs or the user ID is swallowed, so scheduling
                    // below still runs.
                    EDebug.initWritableLogs(context);
                    EDebug.setSDKUserID(SettingsStore.from(context).getSdkUserId());
                } catch (Exception ignored) {}

                // Nothing is scheduled unless the stored enabled flag is set. The four init
                // helpers catch their own exceptions, so a failure in one doesn't skip those after
                // it.
                if (SettingsStore.from(context).isEnabled()) {
                    initConfigWorker2(context);
                    initPassiveJob(context);
                    initBackupJob(context);
                    initUpnp(context);
                    AlarmReceiver.setAlarm2(context);
                    DebugManager.getInstance().takeSnapshot(context, DebugManager.DebugEvent.INIT_SDK);
                }
            }
        }).start();
    }

    /**
     * Checked and set under the SdkInitializer class lock in initUpnp, so the receiver is
     * registered at most once; it stays false if registration throws.
     */
    private static boolean connectivityReceiverRegistered = false;

    /**
     * Handles CONNECTIVITY_CHANGE broadcasts. When Wi-Fi is connected it calls initUpnp, which
     * starts a new query only when there is none, or when the old one is finished and its result
     * isn't usable.
     */
    private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isWifiConnected(context)) {
                EDebug.l("!!! connectivityBroadcastReceiver::onReceive: Wifi connected");
                initUpnp(context);
            } else {
                EDebug.l("!!! connectivityBroadcastReceiver::onReceive: No Wifi connection");
            }
        }
    };

    /**
     * Schedules the periodic config worker only when the job permission is granted. It starts
     * geofencing first; a failure there is logged and doesn't stop scheduling.
     */
    private static void initConfigWorker2(Context context) {
        try {
            PermissionChecker permCheck = PermissionChecker.from(context);
            if (!permCheck.hasJobPermission()) {
                EDebug.l("BaseProbe::initConfigWorker: BackgroundJob - permission denied");
                Log.d("BRADANIA_SDK_LOG", "03 - permission denied!");
                return;
            }

            try {
                GeofenceHelper gHelper = new GeofenceHelper(context);
                gHelper.start();
            } catch (Exception e) {
                EDebug.l(e);
            }

            // The config worker runs only while a network is connected.
            androidx.work.Constraints constraints = new androidx.work.Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            // 15 minutes is WorkManager's minimum periodic interval. A failed run retries with
            // exponential backoff from 10000 ms (10 s, 20 s, 40 s and so on). The work is enqueued
            // under a unique name with KEEP, so a repeat call leaves the existing schedule in
            // place.
            PeriodicWorkRequest initConfigWorkRequest = new PeriodicWorkRequest.Builder(ConfigWorker.class, 15, TimeUnit.MINUTES)
                    .setBackoffCriteria(
                            androidx.work.BackoffPolicy.EXPONENTIAL,
                            10000L,
                            TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .addTag("CONFIG_COMMAND_WORKER")
                    .build();

            // Start Config Worker in the Period Mode
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("CONFIG_COMMAND_WORKER", androidx.work.ExistingPeriodicWorkPolicy.KEEP, initConfigWorkRequest);

            EDebug.l("BaseProbe::initConfigWorker() - job initialized");
            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 03 successfully initialized");
        } catch (Exception e) {
            EDebug.l("### BASE:initConfigWorker() MAIN CRASH ### -> " + e.getMessage());
        }
    }

    /**
     * Schedules the backup worker every 30 minutes, only on an unmetered network, with no
     * permission check. KEEP leaves an existing schedule of this name untouched.
     */
    private static void initBackupJob(Context context) {
        try {
            androidx.work.Constraints constraints = new androidx.work.Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build();
            PeriodicWorkRequest initBackupWorkRequest = new PeriodicWorkRequest.Builder(BackupWorker.class, 30, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .addTag("BackupWorker")
                    .build();

            // Start Backup Worker in the Period Mode
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("BackupWorker", androidx.work.ExistingPeriodicWorkPolicy.KEEP, initBackupWorkRequest);

            EDebug.l("BaseProbe::initBackupWorker() - job initialized");
        } catch (Exception e) {
            EDebug.l("### BASE:initBackupWorker() MAIN CRASH ### -> " + e.getMessage());
        }
    }

    /**
     * Forces one backup run by passing IS_FORCE_KEY set to true as input data.
     */
    static void initBackupWorker2(Context context) {
        try {
            Data data = new Data.Builder().putBoolean("IS_FORCE_KEY", true).build();
            final OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(BackupWorker.class)
                    .addTag("BackupWorker_ONE_TIME")
                    .setInputData(data)
                    .build();

            // Cancelling by tag before REPLACE also drops work with this tag that was enqueued
            // under any other name. REPLACE then swaps out a pending run of the unique name.
            WorkManager.getInstance(context).cancelAllWorkByTag("BackupWorker_ONE_TIME");
            WorkManager.getInstance(context).enqueueUniqueWork("BackupWorker_ONE_TIME", androidx.work.ExistingWorkPolicy.REPLACE, work);
            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 07 successfully initialized");
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Schedules the passive worker every 15 minutes, with no network constraint. It is skipped
     * when the passive permission is missing.
     */
    private static void initPassiveJob(Context context) {
        try {
            PermissionChecker permCheck = PermissionChecker.from(context);
            if (!permCheck.hasPassivePermission()) {
                EDebug.l("BaseProbe::initPassiveWorker: PassiveWorker - permission denied");
                Log.d("BRADANIA_SDK_LOG", "02 - permission denied!");
                return;
            }

            PeriodicWorkRequest initPassiveWorkRequest = new PeriodicWorkRequest.Builder(PassiveWorker.class, 15, TimeUnit.MINUTES)
                    .addTag("PASSIVE_WORKER")
                    .build();

            // Start Passive Worker in the Period Mode
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("PASSIVE_WORKER", androidx.work.ExistingPeriodicWorkPolicy.KEEP, initPassiveWorkRequest);
            EDebug.l("BaseProbe::initPassiveWorker() - worker initialized");
            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 02 successfully initialized");
        } catch (Exception e) {
            EDebug.l("### BASE:initPassiveWorker() MAIN CRASH ### -> " + e.getMessage());
        }
    }

    /**
     * Forces one passive run, with the same permission check as initPassiveJob. Its denial is
     * logged with code 06, not 02, so the two cases can be told apart.
     */
    static void initPassiveWorker2(Context context) {
        try {
            PermissionChecker permCheck = PermissionChecker.from(context);
            if (!permCheck.hasPassivePermission()) {
                EDebug.l("BaseProbe::initPassiveWorker: PassiveWorker - permission denied");
                Log.d("BRADANIA_SDK_LOG", "06 - permission denied!");
                return;
            }

            // The force flag goes to the worker as input data, as in the other one-time starters.
            Data data = new Data.Builder().putBoolean("IS_FORCE_KEY", true).build();
            final OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(PassiveWorker.class)
                    .addTag("PASSIVE_WORKER_ONE_TIME")
                    .setInputData(data)
                    .build();

            // Cancelling by tag and then enqueueing with REPLACE leaves at most one forced passive
            // run pending.
            WorkManager.getInstance(context).cancelAllWorkByTag("PASSIVE_WORKER_ONE_TIME");
            WorkManager.getInstance(context).enqueueUniqueWork("PASSIVE_WORKER_ONE_TIME", androidx.work.ExistingWorkPolicy.REPLACE, work);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Cases: no query gives a new one. A running query only logs. A finished query with a usable
     * result is kept. A finished query with an unusable result is replaced and started. The
     * receiver is registered only on the branch that starts a new query.
     */
    private static void initUpnp(Context context) {
        EDebug.l("BaseProbe::initUPnP");
        try {
            if (SdkState.upnpQuery == null || SdkState.upnpQuery.isFinished()) {
                if (SdkState.upnpQuery == null || !SdkState.upnpQuery.isResultUsable()) {
                    SdkState.upnpQuery = new UpnpTrafficQuery(context, new UpnpTrafficQuery.ResultListener() {
                        @Override
                        public void onResult(int status, Object data) {
                            // Only status 300 is logged, with its data; every other status is
                            // ignored.
                            if (status == 300) {
                                EDebug.l("BaseProbe::initUPnP:Error: " + data);
                            }
                        }
                    });
                    SdkState.upnpQuery.start();
                    try {
                        // The class lock makes the check and the set of the flag one step.
                        // initUpnp can run both on the init thread and from the receiver.
                        synchronized (SdkInitializer.class) {
                            if (!connectivityReceiverRegistered) {
                                // Registering on the application context means the receiver
                                // doesn't depend on the lifetime of whatever context was passed
                                // in.
                                Context appContext = context.getApplicationContext();
                                // The overload that takes flags exists from API 26; older devices
                                // use the two-argument form.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    appContext.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), Context.RECEIVER_EXPORTED);
                                } else {
                                    appContext.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                                }
                                connectivityReceiverRegistered = true;
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        // A rejected registration is only logged; the flag stays false, so a later
                        // initUpnp tries again.
                        EDebug.l(e);
                    }
                }
            } else {
                // Reached while the current query is still running.
                EDebug.l("BaseProbe::initUPnP: !isInitFinished()");
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Forces one config run with no network constraint or backoff. Any work with this tag is
     * cancelled first, and the new run replaces a pending one of the same unique name.
     */
    static void startConfigWorker(Context context) {
        try {
            Data data = new Data.Builder().putBoolean("IS_FORCE_KEY", true).build();
            OneTimeWorkRequest configCommandWorker = new OneTimeWorkRequest.Builder(ConfigWorker.class)
                    .setInputData(data)
                    .addTag("CONFIG_COMMAND_WORKER_ONE_TIME")
                    .build();

            // Start Config Worker in the manual Mode
            WorkManager.getInstance(context).cancelAllWorkByTag("CONFIG_COMMAND_WORKER_ONE_TIME");
            WorkManager.getInstance(context).enqueueUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME", androidx.work.ExistingWorkPolicy.REPLACE, configCommandWorker);
        } catch (Exception e) {
            EDebug.l("### BASE:startJobManually() MAIN CRASH ### -> " + e.getMessage());
        }
    }

    /**
     * Passes the context to the ProbeController singleton to cancel its updates.
     */
    static void stopUpdates(Context context) {
        ProbeController.getInstance().cancelUpdates(context);
    }

    static Thread initThread = null;
}
