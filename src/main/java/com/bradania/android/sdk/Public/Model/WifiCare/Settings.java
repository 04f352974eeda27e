package com.bradania.android.sdk.Public.Model.WifiCare;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model with defaults of 30 and false. The getters fall back to these same defaults when a
 * field is null, whether set or deserialized, so they never return null.
 */
public class Settings {

    @SerializedName("WifiCareScanFrequency")
    @Expose
    private Integer wifiCareScanFrequency = 30;

    @SerializedName("WifiCareScan")
    @Expose
    private Boolean wifiCareScan = false;

    public Integer getWifiCareScanFrequency() {
        return wifiCareScanFrequency != null ? wifiCareScanFrequency : 30;
    }

    public void setWifiCareScanFrequency(Integer wifiCareScanFrequency) {
        this.wifiCareScanFrequency = wifiCareScanFrequency;
    }

    public Boolean getWifiCareScan() {
        return wifiCareScan != null ? wifiCareScan : false;
    }

    public void setWifiCareScan(Boolean wifiCareScan) {
        this.wifiCareScan = wifiCareScan;
    }

    @Override
    public String toString() {
        return "Settings{" +
            "wifiCareScanFrequency=" + wifiCareScanFrequency +
            ", wifiCareScan=" + wifiCareScan +
            '}';
    }
}
