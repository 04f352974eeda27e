package app.config;

import json.Exposed;
import json.JsonKey;

/**
 * Per-app wakeup interval entry, matched by package name in General.findAlarmWakeupInterval. The
 * value is boxed and may be null.
 */
public class AlarmWakeupIntervalPerApp {

    @JsonKey("appId")
    @Exposed
    private String appId;

    @JsonKey("value")
    @Exposed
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
