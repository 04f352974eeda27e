package com.bradania.android.sdk.d;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app that runs the SDK, as the Wi-Fi care server knows it: its package name and version name.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
