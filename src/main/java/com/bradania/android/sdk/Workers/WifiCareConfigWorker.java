package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import app.location.CrashHandler;
import com.bradania.android.sdk.Helpers.HttpClient;
import com.bradania.android.sdk.Public.Model.WifiCare.DeviceConfig;
import com.bradania.android.sdk.core.PermissionManager;
import com.bradania.android.sdk.utils.Logger;
import app.util.NetworkUtils;
import com.bradania.android.sdk.utils.PreferencesStorage;

import java.util.HashMap;

import okhttp3.Response;

/**
 * Downloads this device's config, stores it, and reschedules the Wi-Fi care alarm from it.
 */
public class WifiCareConfigWorker extends Worker {

    public WifiCareConfigWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        final Context ctx = getApplicationContext();

        try {
            // Installs a process-wide default handler, which affects every thread that has no
            // handler of its own, not only this worker.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(ctx));

            if (!PermissionManager.getInstance(ctx).isWifiCareAllowed()) {
                Logger.debug("WifiCareConfigWorker::doWork: WifiCareWorker - permission denied");
                Log.d("VENDOR_SDK_LOG", "08 - permission denied! Please, contact us to get more information -> https://www.vendor.example");
                // A denied permission ends in success so that WorkManager does not retry.
                return ListenableWorker.Result.success();
            }

            Logger.debug("WifiCareConfigWorker::START");

            if (!NetworkUtils.isConnected(ctx)) {
                Logger.debug("@ WifiCareConfigWorker:: no connection!");
                return ListenableWorker.Result.retry();
            }

            Gson gson = new Gson();
            HashMap<String, String> body = new HashMap<>();
            // The request body holds only the customer device ID.
            body.put("customerDeviceID", NetworkUtils.getCustomerDeviceId(ctx));

            Response response = HttpClient.request("https://wifiscan.api.example/Customer/GetWifiScanCustomerDeviceConfig", body);

            // Only HTTP 200 is accepted. Anything else, including a null response, is reported and
            // does not end in success.
            if (response != null && response.code() == 200) {
                // A parse or storage failure is reported, but the worker still returns success.
                try {
                    String mConfig = response.body().string();
                    Logger.debug("WifiCareConfigWorker::doWork():: DEVICE_CONFIG -> " + mConfig);
                    DeviceConfig deviceConfig = gson.fromJson(mConfig, DeviceConfig.class);
                    deviceConfig.setTimestamp(System.currentTimeMillis());

                    // Stored with its timestamp. setAlarm reads it back from preferences, so this
                    // store must happen before setAlarm.
                    PreferencesStorage.getInstance(ctx).setDeviceConfig(gson.toJson(deviceConfig));

                    AlarmWifiCareReceiver.setAlarm(ctx);

                } catch (Exception e) {
                    Logger.error(e);
                    Logger.report(e, ctx);
                }
            } else {
                Logger.debug("@ WifiCareConfigWorker::doWork():: GET_WIFI_SCAN_CUSTOMER_DEVICE_CONFIG == null || code != 200");
                Logger.report(new Exception("DeviceConfigDlError3"), ctx);
                if (response != null) {
                    response.close();
                }

                return ListenableWorker.Result.retry();
            }

        } catch (Exception e) {
            Logger.error(e);
            Logger.report(e, ctx);
        }
        // Any other exception is also logged and ends in success.
        return ListenableWorker.Result.success();
    }
}
