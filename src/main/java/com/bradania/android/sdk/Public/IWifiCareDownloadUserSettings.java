package com.bradania.android.sdk.Public;

import com.bradania.android.sdk.Public.Model.WifiCare.Settings;

/** Answer of a Wi-Fi care settings download: the settings (null on failure) and a status code (200 = ok). */
public interface IWifiCareDownloadUserSettings {
    void wifiCareDownloadSettings(Settings settings, int code);
}
