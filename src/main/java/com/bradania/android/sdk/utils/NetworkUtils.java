package com.bradania.android.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

/**
 * Device id, connectivity, the SDK's state broadcast and the work checks of the Wi-Fi care
 * receivers and workers.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** The id the Wi-Fi care server knows this device by: the SDK's unique id. */
    public static String getCustomerDeviceId(Context context) {
        return PreferencesStorage.getInstance(context).getUniqueId();
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Sends the bundle as a com.bradania.android.sdk.STATE broadcast. */
    public static void sendState(Context context, Bundle extras) {
        Intent intent = new Intent("com.bradania.android.sdk.STATE");
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Logger.error(e);
        }
    }

    /** True when a work with this tag is running now. */
    public static boolean isWorkRunning(Context context, String tag) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosByTag(tag).get();
            for (WorkInfo info : infos) {
                if (info.getState() == WorkInfo.State.RUNNING) return true;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return false;
    }
}
