package com.bradania.android.sdk.utils;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's log: debug lines and errors go to logcat; a reported error carries the device id and
 * the package of the app that runs the SDK.
 */
public final class Logger {

    private static final String TAG = "BRADANIA_SDK";

    private static volatile String deviceId;

    private Logger() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void report(Throwable throwable, Context context) {
        Log.e(TAG, "report | " + deviceId + " | " + (context != null ? context.getPackageName() : null)
                + " | " + throwable, throwable);
    }

    public static void logDeviceId(String id) {
        deviceId = id;
    }

    // The same under the names that WifiCareWorker uses.

    public static void log(String message) {
        debug(message);
    }

    public static void logError(Throwable throwable) {
        error(throwable);
    }

    public static void logError(Throwable throwable, Context context) {
        report(throwable, context);
    }

    public static void setDeviceId(String id) {
        logDeviceId(id);
    }
}
