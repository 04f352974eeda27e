package com.bradania.android.sdk.Public.Model.WifiCare;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the Wi-Fi care device config: the settings, the BSSIDs where tests may run and the
 * server's status; timestamp is when it was downloaded (kept with it in the preferences).
 */
public class DeviceConfig {

    @SerializedName("Settings")
    @Expose
    private Settings settings;

    @SerializedName("BSSIDs")
    @Expose
    private List<String> bssids;

    @SerializedName("Status")
    @Expose
    private Integer status;

    @SerializedName("Timestamp")
    @Expose
    private long timestamp;

    public Settings getSettings() {
        return settings;
    }

    public List<String> getBSSIDs() {
        return bssids;
    }

    public Integer getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "DeviceConfig{" +
            "settings=" + settings +
            ", bssids=" + bssids +
            ", status=" + status +
            ", timestamp=" + timestamp +
            '}';
    }
}
