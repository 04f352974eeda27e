package com.bradania.android.sdk.Public;

/** Why a Wi-Fi speed test stopped. */
public class WifiSpeedTestError {

    public final int code;
    public final String message;

    public WifiSpeedTestError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
