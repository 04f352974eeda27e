package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import app.location.CrashHandler;
import com.bradania.android.sdk.Helpers.HttpClient;
import com.bradania.android.sdk.Helpers.WifiHelper;
import com.bradania.android.sdk.Public.IWifiCareDownloadUserSettings;
import com.bradania.android.sdk.Public.IWifiCareUploadUserSettings;
import com.bradania.android.sdk.Public.Model.WifiCare.DeviceConfig;
import com.bradania.android.sdk.Public.Model.WifiCare.Settings;
import com.bradania.android.sdk.Public.WifiSpeedTestError;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.ResultEntity;
import com.bradania.android.sdk.b.b.WifiSpeedTest;
import com.bradania.android.sdk.core.PermissionManager;
import com.bradania.android.sdk.d.AppInfo;
import com.bradania.android.sdk.d.ResultCodec;
import com.bradania.android.sdk.utils.Logger;
import app.util.NetworkUtils;
import com.bradania.android.sdk.utils.PreferencesStorage;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiCareWorker extends Worker implements WifiSpeedTestListener {

    private JSONArray wifiNetworks = null;
    private volatile WifiSpeedTestResult testResult = null;
    private String currentBssid = null;
    private volatile boolean testFinished = false;
    private Gson gson;

    /**
     * Static, so it is shared by every worker instance in the process. Each exit after the claim
     * below must set it back to false, or every later worker stops at the "already in progress"
     * check.
     */
    public static volatile boolean workInProgress = false;

    public WifiCareWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {

        final Context privateContext = getApplicationContext();

        try {
            // Add an uncaught exception handler.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(privateContext));

            // This exit comes before workInProgress is claimed, so it must not reset the flag:
            // another worker may own it.
            if (!PermissionManager.getInstance(privateContext).isPermissionGranted()) {
                Logger.log("WifiCareWorker::doWork: WifiCareWorker - permission denied");
                Log.d("VENDOR_SDK_LOG", "08 - permission denied! Please, contact us to get more information -> https://www.vendor.example");
                return Result.success();
            }

            Logger.setDeviceId(NetworkUtils.getCustomerDeviceId(privateContext));

            try {
                // Sleep random
                Thread.sleep((long) (new Random().nextInt(1000) + 10));
            } catch (Exception e) {
                Logger.logError((Throwable) e);
            }
            // Check if worker in progress
            synchronized (WifiCareWorker.class) {
                if (!workInProgress) {
                    workInProgress = true;
                } else {
                    Logger.log("@ WifiCareWorker::doWork: EXIT!  Another worker is already in progress...");
                    return Result.success();
                }
            }
            logStatus("Worker started");

            // CurrentBSSID
            currentBssid = WifiHelper.getCurrentBssid(privateContext);
            if (currentBssid == null) {
                logStatus("ERROR: currBSSID == null");
                workInProgress = false;
                Logger.logError(new Exception("NullBID"), privateContext);
                return Result.success();
            } else {
                // Upper-casing here is what makes the later comparison with server BSSIDs
                // case-insensitive.
                currentBssid = currentBssid.toUpperCase();
                gson = new Gson();
                logStatus("currBSSID -> " + currentBssid);
            }

            DeviceConfig deviceConfig = null;
            // A missing "owner" input is treated as "SDK".
            String triggeredBy = getInputData().getString("owner");
            Logger.log("WifiCareWorker::doWork: triggered by -> " + triggeredBy);
            if (triggeredBy == null) {
                triggeredBy = "SDK";
            }

            // deviceConfig update strategy
            boolean doUpdate = false;
            // The match is case-sensitive. Only the exact "USER" forces a fresh config, and every
            // other value, including the default "SDK", reuses the stored one while it is under 12
            // hours old.
            if (triggeredBy.contentEquals("USER")) {
                // Handle is triggered by a User - update stored DeviceConfig
                doUpdate = true;
            } else {
                // Only non-user runs read the stored config. A user run relies entirely on the
                // download below.
                String temp = PreferencesStorage.getInstance(privateContext).getDeviceConfig();
                try {
                    deviceConfig = gson.fromJson(temp, DeviceConfig.class);

                    // Check if deviceConfig are actual
                    if ((System.currentTimeMillis() - deviceConfig.getTimestamp()) > 43200000) {
                        doUpdate = true;
                    }
                } catch (Exception e) {
                    Logger.logError((Throwable) e);
                }
            }

            if (doUpdate) {
                // Handle needs to get settings from the server
                HashMap<String, String> params = new HashMap<>();
                params.put("customerDeviceID", NetworkUtils.getCustomerDeviceId(privateContext));

                Response response = HttpClient.get("https://wifiscan.vendor.example/Customer/GetWifiScanCustomerDeviceConfig", params);
                if (response != null && response.code() == 200) {
                    try {
                        String temp = response.body().string();
                        logStatus("DEVICE_CONFIG -> " + temp);
                        deviceConfig = gson.fromJson(temp, DeviceConfig.class);
                        deviceConfig.setTimestamp(System.currentTimeMillis());

                        // Save the device config with its timestamp
                        PreferencesStorage.getInstance(privateContext)
                                .setDeviceConfig(gson.toJson(deviceConfig));

                    } catch (Exception e) {
                        Logger.logError((Throwable) e);
                        Logger.logError(e, privateContext);
                    }
                } else {
                    Logger.log("@ WifiCareWorker::doWork():: "
                            + "GET_WIFI_SCAN_CUSTOMER_DEVICE_CONFIG"
                            + " == null || code != 200");

                    Logger.logError(new Exception("FailedConfigUpdate"), privateContext);
                    logStatus("ERROR: CUSTOMER_DEVICE_CONFIG == null || code != 200");
                    if (response != null) {
                        response.close();
                    }
                    workInProgress = false;
                    // This is the only exit that returns Result.retry(). It is taken when a config
                    // download is required but the response is missing or not 200.
                    return Result.retry();
                }
            }

            // Check deviceConfig
            if (deviceConfig == null) {
                logStatus("ERROR: deviceConfig == null");
                // Requests a fresh config in the background so a later run may find one stored.
                // This run still ends here.
                downloadSettings(privateContext, (IWifiCareDownloadUserSettings) null);
                workInProgress = false;
                Logger.logError(new Exception("NullDeviceConfig"), privateContext);
                return Result.success();
            }

            // Check deviceConfig.getSettings()
            if (deviceConfig.getSettings() != null
                    && deviceConfig.getSettings().getWifiCareScan() != null
                    && !deviceConfig.getSettings().getWifiCareScan()) {

                Logger.log("@ WifiCareWorker::doWork():: SKIP TASK! WifiCareScan == false (disabled)");
                workInProgress = false;
                Logger.logError(new Exception("DisabledWifiCareScan"), privateContext);
                return Result.success();
            }

            /**
             *  Calculate interval (if needed)
             */
            long interval = TimeUnit.MINUTES.toMillis(30);
            if (deviceConfig.getSettings() != null
                    && deviceConfig.getSettings().getWifiCareScanFrequency() != null
                    && deviceConfig.getSettings().getWifiCareScanFrequency() > 0) {
                // The frequency is in minutes. For example, 60 becomes 3600000 ms. Null or
                // non-positive values keep the 30-minute default.
                interval = TimeUnit.MINUTES.toMillis(
                        deviceConfig.getSettings().getWifiCareScanFrequency());
            }

            // Get last task start
            long lastTaskFinished = PreferencesStorage.getInstance(privateContext)
                    .getLastTaskStart();
            Logger.log("WifiCareWorker::doWork():: "
                    + "Latest task finished " + (System.currentTimeMillis() -lastTaskFinished)
                    + " ms. ago. Interval: " + interval);

            // Runs with owner "USER" skip this spacing rule, so they can start at any time.
            if (!triggeredBy.contentEquals("USER")) {
                // The interval shrinks to 80% before the comparison. With the default 30 minutes,
                // a run is skipped when the last task finished under 24 minutes ago. The double
                // casts keep the 0.8 factor from being truncated.
                if ((double)System.currentTimeMillis() - (double)interval * 0.8 < lastTaskFinished) {
                    Logger.log("@ WifiCareWorker::doWork():: SKIP TASK! Invalid interval");
                    workInProgress = false;
                    return Result.success();
                }
            }

            // Fix latest task start
            PreferencesStorage.getInstance(privateContext).setLastTaskStart(
                    System.currentTimeMillis());

            /**
             * Perform the test
             */
            boolean allowTest = false;
            List<String> deviceConfigBSSIDs = deviceConfig.getBSSIDs();

            // Check BSSID list
            if (deviceConfigBSSIDs != null && !deviceConfigBSSIDs.isEmpty()) {
                logStatus("BSSID list -> " + Arrays.toString(deviceConfigBSSIDs.toArray())
                + " | currBSSID -> " + currentBssid);

                /**
                 * Compare Server BSSID and local BSSID
                 */
                for (String bssidFromServer : deviceConfigBSSIDs) {
                    if (bssidFromServer != null &&
                            bssidFromServer.toUpperCase().contentEquals(currentBssid)) {
                        allowTest = true;
                    }
                }
            } else {
                logStatus("ERROR: BSSID list == null");
                workInProgress = false;
                Logger.logError(new Exception("NullBIDList"), privateContext);
                return Result.success();
            }

            if (!allowTest) {
                logStatus("ERROR: allowTest == false");
                workInProgress = false;
                Logger.logError(new Exception("DisallowTest"), privateContext);
                return Result.success();
            }

            /**
             * WiFi scan
             */
            try {
                WifiManager wifiManager = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);

                wifiManager.startScan();
                // No scan-complete event is awaited. After a fixed 5 s the available results are
                // read, whether or not this scan finished. A failure here is only logged, and the
                // speed test still runs.
                long wifiTimeout = System.currentTimeMillis() + 5000;
                logStatus("Scanning Wifi networks...");

                while (System.currentTimeMillis() < wifiTimeout) {
                    NetworkUtils.sleep(1000);
                    Logger.log("WifiCareWorker::doWork::Scanning Wifi networks...");
                }

                Gson gsonTemp = new Gson();
                wifiNetworks = new JSONArray();

                if (!wifiManager.getScanResults().isEmpty()) {
                    for (ScanResult scanResult : wifiManager.getScanResults()) {
                        // Each ScanResult is serialized with Gson's reflection and reparsed into a
                        // JSONObject, one entry per network.
                        wifiNetworks.put(new JSONObject(gsonTemp.toJson(scanResult)));
                    }
                }
            } catch (Exception e) {
                Logger.logError((Throwable) e);
                Logger.logError(e, privateContext);
            }

            /**
             * Wifi Speed test
             */
            logStatus("Wifi Speed test in progress...");
            WifiSpeedTest test = new WifiSpeedTest();
            test.setListener(this);
            test.start(getApplicationContext());

            // Waits at most 120 s. Any of the three terminal callbacks sets testFinished. On
            // timeout testResult stays null, and the payload omits wifiTestResult.
            long timeoutTimestamp = System.currentTimeMillis() + 120000L;
            while (System.currentTimeMillis() < timeoutTimestamp && !testFinished) {
                Thread.sleep(1000);
                Logger.log("WifiCareWorker::doWork::Speed test in progress...");
            }

        } catch (InterruptedException e) {
            // Interrupted: whatever was collected is still sent below
        } catch (Exception e) {
            Logger.logError((Throwable) e);
            Logger.logError(e, getApplicationContext());
        }

        // JSON Object to send
        JSONObject jsonTemp = new JSONObject();
        try {
            jsonTemp.put("osType", "android");
            jsonTemp.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            jsonTemp.put("deviceOS", Build.VERSION.RELEASE);
            jsonTemp.put("appVersion", AppInfo.getAppVersion(privateContext));

            if (wifiNetworks != null && wifiNetworks.length() > 0) {
                jsonTemp.put("wifiNetwork", wifiNetworks);
            }

            if (testResult != null) {
                Gson toJson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                JSONObject wifiTestResult = new JSONObject(toJson.toJson(testResult));
                jsonTemp.put("wifiTestResult", wifiTestResult);
            }
        } catch (JSONException e) {
            Logger.logError((Throwable) e);
        }

        // Prepare json
        JSONObject json = new JSONObject();
        try {
            json.put("AppID", AppInfo.getAppId(privateContext));
            json.put("UniqueID", NetworkUtils.getCustomerDeviceId(privateContext));
            json.put("AppVersion", AppInfo.getAppVersion(privateContext));
            // The inner payload goes out as an encoded string under ResultJSON, not as a nested
            // object.
            json.put("ResultJSON", ResultCodec.encode(jsonTemp.toString()));
        } catch (JSONException e) {
            Logger.logError((Throwable) e);
        }

        // Send result
        sendResult(getApplicationContext(), json.toString());
        // This releases the claim taken at the start, after the result was sent or backed up.
        workInProgress = false;
        return Result.success();
    }

    /**
     * Set log status and print a log
     * @param status - status
     */
    private void logStatus(String status) {
        Logger.log("WifiCareWorker::status -> " + status);
        setProgressAsync(new Data.Builder().putString("status", status).build());
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {}
    }

    /**
     * Upload new settings to the server
     * @param settings - Settings object
     * @param callback - Receiver callback
     */
    public static void uploadSettings(final Context context, Settings settings,
                                      IWifiCareUploadUserSettings callback) {
        if (settings != null && context != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("AppID", context.getPackageName());
                jsonObject.put("AppVersion", AppInfo.getAppVersion(context));
                jsonObject.put("CustomerDeviceID", NetworkUtils.getCustomerDeviceId(context));

                Gson subGson = new Gson();
                JSONObject subJson = new JSONObject(subGson.toJson(settings));
                jsonObject.put("Settings", subJson);

            } catch (Exception e) {
                Logger.logError((Throwable) e);
                Logger.logError(e, context);
            }

            // This check only catches a failure before the first put. If building fails later, for
            // example while serializing settings, the keys already added are still sent.
            if (jsonObject.length() > 0) {
                Logger.log("WifiCareWorker::uploadSettingsToTheServer: prepared JSON -> "
                        + jsonObject.toString());

                final IWifiCareUploadUserSettings finalCallback = callback;

                HttpClient.post("https://wifiscan.vendor.example/Customer/UpdateWifiScanCustomerDeviceConfig", jsonObject.toString(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        try {
                            Logger.logError((Throwable) e);
                            if (finalCallback != null) {
                                finalCallback.wifiCareUploadSettings(417, e.getMessage());
                            }
                        } catch (Exception ex) {
                            Logger.logError((Throwable) ex);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            if (finalCallback != null) {
                                finalCallback.wifiCareUploadSettings(response.code(),
                                        response.body().string());
                            } else {
                                response.close();
                            }

                            try {
                                // A successful upload is followed by a download, so the stored
                                // config reflects the server copy.
                                if (response.code() == 200) {
                                    downloadSettings(context, (IWifiCareDownloadUserSettings) null);
                                }
                            } catch (Exception e) {
                                Logger.logError((Throwable) e);
                            }
                        } catch (Exception e) {
                            Logger.logError((Throwable) e);
                            Logger.logError(e, context);

                            if (finalCallback != null) {
                                finalCallback.wifiCareUploadSettings(499, e.getMessage());
                            }
                        }
                    }
                });
            } else {
                Logger.log("@ WifiCareWorker::uploadSettingsToTheServer: jsonObject.length() <= 0");
                if (callback != null) {
                    callback.wifiCareUploadSettings(400, "Prepared JSON is empty");
                }
            }
        } else {
            Logger.log("@ WifiCareWorker::uploadSettingsToTheServer: settings == null || context == null");
            if (callback != null) {
                callback.wifiCareUploadSettings(418, "settings == null || context == null");
            }
        }
    }

    /**
     * Download settings from the server and store them
     * @param context - Application context
     * @param callback - Receiver callback
     */
    public static void downloadSettings(final Context context,
                                        IWifiCareDownloadUserSettings callback) {
        try {
            /**
             * Get DeviceConfig from the server
             */
            HashMap<String, String> params = new HashMap<>();
            params.put("customerDeviceID", NetworkUtils.getCustomerDeviceId(context));

            final IWifiCareDownloadUserSettings finalCallback = callback;
            HttpClient.get("https://wifiscan.vendor.example/Customer/GetWifiScanCustomerDeviceConfig", params, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    try {
                        Logger.logError((Throwable) e);
                        if (finalCallback != null) {
                            finalCallback.wifiCareDownloadSettings(null, 0);
                        }
                    } catch (Exception ex) {
                        Logger.logError((Throwable) ex);
                        Logger.logError(ex, context);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (response != null && response.code() == 200) {
                            /**
                             * Extract the content from server
                             */
                            Gson gson = new Gson();
                            String responseStr = response.body().string();
                            Logger.log("WifiCareWorker::downloadSettingsFromTheServer(): response -> "
                                            + responseStr);
                            DeviceConfig deviceConfig = gson.fromJson(responseStr, DeviceConfig.class);

                            // A 200 response can still carry status 404 in its body. In that case
                            // nothing is stored and no alarm is set.
                            if (deviceConfig.getStatus() != null && deviceConfig.getStatus() == 404) {
                                if (finalCallback != null) {
                                    finalCallback.wifiCareDownloadSettings(null, 404);
                                }
                                Logger.logError(new Exception("DeviceConfigDlError2"), context);
                                return;
                            }

                            /**
                             * Fix timestamp and save new settings
                             */
                            deviceConfig.setTimestamp(System.currentTimeMillis());
                            PreferencesStorage.getInstance(context)
                                    .setDeviceConfig(gson.toJson(deviceConfig));

                            AlarmWifiCareReceiver.setAlarm(context);

                            if (finalCallback != null) {
                                finalCallback.wifiCareDownloadSettings(deviceConfig.getSettings(), 200);
                            }
                        } else {
                            int code = 1;
                            if (response != null) {
                                code  = response.code();
                                response.close();
                            }
                            Logger.log("@ WifiCareWorker::downloadSettingsFromTheServer():: "
                                    + "GET_WIFI_SCAN_CUSTOMER_DEVICE_CONFIG"
                                    + " null? code -> " + code);

                            if (finalCallback != null) {
                                finalCallback.wifiCareDownloadSettings(null, code);
                            }

                            Logger.logError(new Exception("DeviceConfigDlError"), context);
                        }
                    } catch (Exception e) {
                        Logger.logError((Throwable) e);
                        Logger.logError(e, context);

                        if (finalCallback != null) {
                            finalCallback.wifiCareDownloadSettings(null, 2);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.logError((Throwable) e);
            Logger.logError(e, context);

            if (callback != null) {
                callback.wifiCareDownloadSettings(null, 3);
            }
        }
    }


    /**
     * Send test result to the server
     *
     * @param context - context
     */
    private void sendResult(Context context, String json) {
        Logger.log("WifiCareWorker::sendResult: RESULT -> " + ResultCodec.encode(json));
        Response response = null;

        try {
            response = HttpClient.post("https://wifiscan.vendor.example/Users.svc/json/InsertWifiScanResults", json);
        } catch (Exception e) {
            Logger.logError((Throwable) e);
            Logger.logError(e, context);
        }

        // Any outcome other than HTTP 200, including an exception while posting, stores the
        // unencoded request JSON locally with type "wifiCare". Nothing is retried here.
        if (response == null || response.code() != 200) {
            try {
                if (response != null) {
                    response.close();
                }
                logStatus("ERROR: Sending result failed. BACKUP!");
                Logger.log("! WifiCareWorker::sendResult:BACKUP! -> " + ResultCodec.encode(json));

                // Save json to the local db
                ResultEntity resultEntity = new ResultEntity();
                resultEntity.timestamp = System.currentTimeMillis();
                resultEntity.type = "wifiCare";
                resultEntity.data = json;
                AppDatabase.getInstance(context).resultDao().insert(new ResultEntity[]{resultEntity});
            } catch (Exception e) {
                Logger.logError((Throwable) e);
                Logger.logError(e, context);
            }
        } else {
            try {
                logStatus("Sending result: response.code() == 200");
                // The body is read so the server's reply appears in the log.
                String responseStr = response.body().string();
                Logger.log("WifiCareWorker::sendResult: SENT (200) -> " + responseStr);
            } catch (Exception e) {
                Logger.logError((Throwable) e);
                Logger.logError(e, context);
            }
        }
    }

    /**
     * Send a backed-up result to the server
     */
    public static boolean sendBackupResult(String json) {
        Logger.log("WifiCareWorker::sendBackupResult: RESULT -> " + ResultCodec.encode(json));
        Response response = null;

        try {
            response = HttpClient.post("https://wifiscan.vendor.example/Users.svc/json/InsertWifiScanResults", json);
        } catch (Exception e) {
            Logger.logError((Throwable) e);
            Logger.logError(e);
        }

        Logger.log("WifiCareWorker::sendBackupResult: STATUS -> "
                + (response != null && response.code() == 200));

        if (response != null) {
            response.close();
        }
        return (response != null && response.code() == 200);
    }

    /**
     * Speed test callbacks
     */
    @Override
    public void onTestStarted() {}

    @Override
    public void onTestWarning(WifiSpeedTestError error) {}

    @Override
    public void onTestFinished(WifiSpeedTestResult result) {
        testResult = result;
        testFinished = true;
    }

    @Override
    public void onTestFatalError(WifiSpeedTestError error) {
        testFinished = true;
    }

    @Override
    public void onTestInterrupted(WifiSpeedTestError error) {
        testFinished = true;
    }

    @Override
    public void onTestProgress(int percent, double instantBitsSec, double avgBitsSec) {}

    @Override
    public void onPingStarted() {}

    @Override
    public void onPingFinished(int ms) {}
}
