package com.bradania.android.sdk.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Wi-Fi care's runtime-permission gate: the connected BSSID and the scan results need location
 * (fine or coarse) and the Wi-Fi state.
 */
public class PermissionManager {

    private final Context context;

    private PermissionManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Checks the application's grants at each call; it holds no state of its own. */
    public static PermissionManager getInstance(Context context) {
        return new PermissionManager(context);
    }

    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isPermissionGranted() {
        return (granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION))
                && granted(Manifest.permission.ACCESS_WIFI_STATE);
    }

    public boolean isWifiCareAllowed() {
        return isPermissionGranted();
    }
}
