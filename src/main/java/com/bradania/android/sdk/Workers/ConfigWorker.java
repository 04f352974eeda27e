/*
 * Runs the SDK's configuration job under WorkManager after a chain of gates: required permissions,
 * the Wi-Fi-only setting, the background testing switch, a config flag for this package, a minimum
 * battery level, and a ten-minute spacing between unforced runs. When the gates pass, doWork
 * records the run, enqueues a one-time PassiveWorker, adds a geofence and starts ConfigJobHelper
 * on its own thread. It then polls every five seconds, for up to five minutes, until the helper's
 * listener sets jobFinished or an error was flagged. finishPassiveService2 then broadcasts a
 * living time, and onStopped makes the same call when WorkManager stops the worker.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Public.EDebug;

import app.location.ConfigJobHelper;
import app.location.CrashHandler;
import app.location.GeofenceHelper;
import com.google.gson.Gson;
import app.config.Config;
import app.module.CollectionModeHelper;
import app.util.ConfigUtils;
import app.util.DebugManager;
import app.util.NetworkUtils;
import app.util.NotificationUtils;
import app.util.SettingsStore;

import permission.PermissionChecker;
import model.LocationModel;

import com.google.common.util.concurrent.ListenableFuture;

import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class ConfigWorker extends Worker {

    public static int workerVersion = 1;
    /**
     * Set when the setup in doWork throws; it ends the wait loop at once.
     */
    private boolean hasError = false;
    /**
     * Written by the ConfigJobHelper listener, which may fire on the thread started in startJob,
     * and read by the polling loop in doWork; volatile makes that write visible to the loop.
     */
    private volatile boolean jobFinished = false;
    /**
     * Set only after startPassiveWorker2 has enqueued the one-time PassiveWorker;
     * finishPassiveService2 returns at once while it is false.
     */
    private boolean passiveStarted = false;

    private Object completeWithStatus (CallbackToFutureAdapter.Completer<ForegroundInfo> completer) {
        completer.set(new ForegroundInfo(101, NotificationUtils.createNotification(getApplicationContext())));
        return "Completer";
    }

    public ConfigWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        EDebug.initWritableLogs(context);
    }

    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync () {
        return CallbackToFutureAdapter.getFuture(this::completeWithStatus);
    }

    /**
     * Enqueues a forced one-time PassiveWorker carrying this worker's location string. It returns
     * first when either hasPermission check on the passive tags is true, and in that case
     * passiveStarted stays false.
     */
    private void startPassiveWorker2() {
        EDebug.l("ConfigWorker::startPassiveWorker()");

        if (NetworkUtils.hasPermission(getApplicationContext(), "PASSIVE_WORKER") ||
                NetworkUtils.hasPermission(getApplicationContext(),"PASSIVE_WORKER_ONE_TIME")) {
            return;
        }

        try {
            Data inputData = getInputData();
            String locationStr = inputData.getString("LOCATION_KEY");

            EDebug.l("ConfigWorker::startPassiveWorker(): locationStr -> " + locationStr);

            Data new_inputData =
                    new Data.Builder()
                            .putBoolean("IS_FORCE_KEY", true)
                            .putString("LOCATION_KEY", locationStr)
                            .build();

            OneTimeWorkRequest passiveWorkRequest = new OneTimeWorkRequest
                    .Builder(PassiveWorker.class)
                    .addTag("PASSIVE_WORKER_ONE_TIME")
                    .setInputData(new_inputData)
                    .build();

            // Cancelling first and then enqueueing with REPLACE leaves at most one pending
            // one-time passive request under this unique name.
            WorkManager.getInstance(getApplicationContext())
                    .cancelUniqueWork("PASSIVE_WORKER_ONE_TIME");

            WorkManager.getInstance(getApplicationContext())
                    .enqueueUniqueWork("PASSIVE_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE,
                            passiveWorkRequest);

            passiveStarted = true;
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Broadcasts the PM_CLT state with the new living time, in milliseconds, under the key lt.
     */
    private void sendMsgChangeServiceLivingTimeMs(long livingTime) {
        EDebug.l("ConfigWorker::sendMsgChangeServiceLivingTimeMs() -> " + livingTime);

        Bundle myData = new Bundle();
        myData.putString("state", "PM_CLT");
        myData.putLong("lt", livingTime);

        NetworkUtils.sendStateBroadcast(getApplicationContext(), myData);
    }

    /**
     * Picks the living time to broadcast. Nothing is sent when no passive worker was started here
     * or the collection mode asks for aggressive location requests. On Wi-Fi the value is two
     * minutes. On cellular it is one minute when the mobile data used exceeds the config's limit,
     * otherwise two minutes.
     */
    private void finishPassiveService2() {
        EDebug.l("ConfigWorker::finishPassiveService()");

        try {
            if (!passiveStarted) {
                return;
            }

            if (CollectionModeHelper.getInstance().getMode(getApplicationContext()).aggressiveLocationRequest) {
                EDebug.l("! ConfigWorker::finishPassiveService(): isAggressiveLocationRequest == true. PM collect not enough data. No need switch it off");
                return;
            }

            if (!NetworkUtils.isWifiConnected(getApplicationContext())) {
                EDebug.l("ConfigWorker::finishPassiveService(): Cellular active connection");

                Data inputData = getInputData();

                Location lastLocation = null;
                try {
                    String locationStr = inputData.getString("LOCATION_KEY");
                    if (locationStr != null && !locationStr.isEmpty()) {
                        LocationModel locationModel = (new Gson()).fromJson(locationStr, LocationModel.class);
                        lastLocation = locationModel.toLocation();
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                 }

                // The config is resolved with the location decoded from the input, or with null
                // when that location is absent or fails to parse.
                Config config = ConfigUtils.getConfig2(getApplicationContext(), lastLocation);

                if (SettingsStore.getInstance(getApplicationContext()).getUsedMobileMb() > config.getMaxMobileMB()) {
                    sendMsgChangeServiceLivingTimeMs(1 * 60 * 1000);


                } else {
                    sendMsgChangeServiceLivingTimeMs(2 * 60 * 1000);

                }
            } else {
                EDebug.l("ConfigWorker::finishPassiveService(): Wifi active connection");

                sendMsgChangeServiceLivingTimeMs(2 * 60 * 1000);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Parses the input location, registers a geofence for it, then runs ConfigJobHelper.start on a
     * new thread so doWork can poll; the listener set before start is what lets the wait loop end
     * early.
     */
    private void startJob() {
        final ConfigJobHelper jobHelper = new ConfigJobHelper();
        jobHelper.setListener(new ConfigJobHelper.Listener() {

            @Override
            public void onFinished() {
                EDebug.l("ConfigWorker::Job finished");
                EDebug.l("***************************************");
                jobFinished = true;
            }
        });

        Location lastKnownLocation = null;

        try {
            Data inputData = getInputData();
            String locationStr = inputData.getString("LOCATION_KEY");
            if (locationStr != null && !locationStr.isEmpty()) {
                LocationModel locationModel = (new Gson()).fromJson(locationStr, LocationModel.class);
                lastKnownLocation = locationModel.toLocation();
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        GeofenceHelper geofenceHelper = new GeofenceHelper(getApplicationContext());
        geofenceHelper.addGeofence(lastKnownLocation);

        // A final copy is needed for the anonymous Runnable, since lastKnownLocation is reassigned
        // above.
        final Location startLocation = lastKnownLocation;
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                jobHelper.start(getApplicationContext(), startLocation);
            }
        });
        t.start();
    }

    /**
     * Sends the living-time broadcast when WorkManager stops the worker, not only at the end of
     * doWork.
     */
    @Override
    public void onStopped () {
        super.onStopped();

        finishPassiveService2();
    }

    @Override
    public Result doWork () {
        try {
            EDebug.l("ConfigWorker::Start()");
            // Installs CrashHandler as the process-wide default handler for uncaught exceptions,
            // which also covers the job thread started later.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

            // Each gate below returns success, so WorkManager treats a skipped run as done rather
            // than retrying it.
            if (!PermissionChecker.getInstance(getApplicationContext()).hasRequiredPermissions()) {
                EDebug.l("ConfigWorker::doWork():ProbeConfig - permission denied");
                Log.d("BRADANIA_SDK_LOG", "03 - permission denied!");
                return Result.success();
            }

            if (PermissionChecker.getInstance(getApplicationContext()).isWifiOnly() &&
                    !NetworkUtils.isWifiConnected(getApplicationContext())) {
                EDebug.l("ConfigWorker::doWork():ProbeConfig - TestsWithWifiConnectionOnly");
                return Result.success();
            }

            if (!SettingsStore.getInstance(getApplicationContext()).isBackgroundNetworkTestingEnabled()) {
                EDebug.l("ConfigWorker::doWork():BackgroundNetworkTesting:DISABLED");
                return Result.success();
            }

            Config cachedConfig = ConfigUtils.getCachedConfig(getApplicationContext());

            boolean isConfigDisabled = false;
            if (cachedConfig != null && cachedConfig.getSettings() != null &&
                    cachedConfig.getSettings().getGeneral() != null) {
                isConfigDisabled = cachedConfig.getSettings().getGeneral().isConfigDisabled(getApplicationContext().getPackageName());
            }

            if (isConfigDisabled) {
                EDebug.l("@ ConfigWorker::doWork() isConfigDisabled == TRUE");
                return Result.success();
            }

            // The run is skipped only when a cached config sets minBatteryPercent above the
            // current battery level; with a minimum of 20 and a reading of 15, the run ends here.
            if (cachedConfig != null
                    && cachedConfig.minBatteryPercent != null
                    && cachedConfig.minBatteryPercent > NetworkUtils.getBatteryCapacity(getApplicationContext())) {
                EDebug.l("ConfigWorker::doWork():ProbeConfig - Battery is below min level");
                return Result.success();
            }

            Data inputData = getInputData();
            boolean isForceStart = inputData.getBoolean("IS_FORCE_KEY", false);

            long lastConfigRun = SettingsStore.getInstance(getApplicationContext()).getLastConfigTime();

            // Unforced runs within ten minutes of the last recorded start are skipped. The time is
            // stored before the job starts, so even a run that later fails blocks the next
            // unforced run for ten minutes.
            if (!isForceStart && (System.currentTimeMillis() - lastConfigRun) < 10 * 60 * 1000) {
                EDebug.l("! ConfigWorker::doWork: ConfigWorker finished a few minutes ago. -> " + (System.currentTimeMillis() - lastConfigRun) / 1000.0 / 60.0);
                return Result.success();
            }

            DebugManager.getInstance().takeSnapshot(getApplicationContext(), DebugManager.DebugEvent.CONFIG_WORKER_START);

            SettingsStore.getInstance(getApplicationContext()).setLastConfigTime(System.currentTimeMillis());

            EDebug.l("***************************************");
            EDebug.l("ConfigWorker::onStartJob");

            SettingsStore.getInstance(getApplicationContext()).setConfigRunCount(SettingsStore.getInstance(getApplicationContext()).getConfigRunCount() + 1);

            // The passive worker is enqueued first, so passiveStarted is already set when
            // finishPassiveService2 runs after the wait.
            startPassiveWorker2();
            startJob();
        } catch (Exception e) {
            hasError = true;
            EDebug.l("### ConfigWorker MAIN CRASH ### -> " + e.getMessage());
        }

        long startTime = System.currentTimeMillis();

        try {
            // Wait up to five minutes for the job to report completion
            while (System.currentTimeMillis() - startTime < 5 * 60 * 1000 && !hasError && !jobFinished) {
                // Polling in five-second steps means completion is noticed up to five seconds
                // late, and the wait can run one sleep past five minutes.
                Thread.sleep(5 * 1000);
                EDebug.l("ConfigWorker: working... ");
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        finishPassiveService2();

        EDebug.l("ConfigWorker: FINISHED! isSuccess: " + jobFinished + " | isError: " + hasError + " | timeout: " + (System.currentTimeMillis() - startTime > 5 * 60 * 1000));
        // Success only when the helper's listener fired; a timeout or a setup error both return
        // failure.
        return jobFinished ? Result.success() : Result.failure();
    }
}
