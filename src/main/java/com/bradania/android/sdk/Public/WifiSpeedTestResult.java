package com.bradania.android.sdk.Public;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** Result of a Wi-Fi download speed test, as uploaded (wifiTestResult). */
public class WifiSpeedTestResult {

    @SerializedName("ping")
    @Expose
    private final int ping;

    /** Average download speed, bits per second. */
    @SerializedName("downloadSpeed")
    @Expose
    private final double downloadSpeed;

    @SerializedName("downloadedBytes")
    @Expose
    private final long downloadedBytes;

    @SerializedName("durationMs")
    @Expose
    private final long durationMs;

    public WifiSpeedTestResult(int ping, double downloadSpeed, long downloadedBytes, long durationMs) {
        this.ping = ping;
        this.downloadSpeed = downloadSpeed;
        this.downloadedBytes = downloadedBytes;
        this.durationMs = durationMs;
    }
}
