/*
 * Holds one appId and its numeric value, read by Gson from the JSON keys of the same names;
 * General.findAlarmWakeupInterval returns the first entry whose appId matches.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AlarmWakeupIntervalPerApp {

    @SerializedName("appId")
    @Expose
    private String appId;

    /**
     * Boxed, so it stays null when the key is missing from the JSON.
     */
    @SerializedName("value")
    @Expose
    private Long value;

    public String getAppId() {
        return appId;
    }

    public Long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "AlarmWakeupIntervalPerApp{" +
                "appId='" + appId + '\'' +
                ", value=" + value +
                '}';
    }
}
