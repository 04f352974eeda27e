package com.bradania.android.sdk.Helpers;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public final class WifiHelper {

    private WifiHelper() {
    }

    /** The BSSID of the access point the device is connected to, or null. */
    public static String getCurrentBssid(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager != null ? manager.getConnectionInfo() : null;
        return info != null ? info.getBSSID() : null;
    }
}
