package com.bradania.android.sdk.Public;

/** Answer of a Wi-Fi care settings upload: the HTTP status (or an SDK code) and the server's body or the error. */
public interface IWifiCareUploadUserSettings {
    void wifiCareUploadSettings(int code, String body);
}
