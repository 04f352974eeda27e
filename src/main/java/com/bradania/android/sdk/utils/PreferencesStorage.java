package com.bradania.android.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Wi-Fi care settings and times, in the SDK's preferences file (the one app.util.SettingsStore
 * keeps).
 */
public class PreferencesStorage {

    private final SharedPreferences prefs;

    private PreferencesStorage(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = app.getSharedPreferences("bradania_sdk_settings", Context.MODE_PRIVATE);
    }

    /** A view on the application's preferences file; it holds no state of its own. */
    public static PreferencesStorage getInstance(Context context) {
        return new PreferencesStorage(context);
    }

    public void setWifiCareCollectStartTime(long time) {
        prefs.edit().putLong("wifiCareCollectStartTime", time).apply();
    }

    public long getLastWifiCareAlarmTime() {
        return prefs.getLong("lastWifiCareAlarmTime", 0L);
    }

    public void setLastWifiCareAlarmTime(long time) {
        prefs.edit().putLong("lastWifiCareAlarmTime", time).apply();
    }

    /** The Wi-Fi care device config as Gson JSON. */
    public String getDeviceConfig() {
        return prefs.getString("wifiCareDeviceConfig", null);
    }

    public void setDeviceConfig(String json) {
        prefs.edit().putString("wifiCareDeviceConfig", json).apply();
    }

    public long getLastTaskStart() {
        return prefs.getLong("wifiCareLastTaskStart", 0L);
    }

    public void setLastTaskStart(long time) {
        prefs.edit().putLong("wifiCareLastTaskStart", time).apply();
    }
}
