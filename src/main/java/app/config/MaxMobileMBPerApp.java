package app.config;

import json.Exposed;
import json.JsonKey;

/**
 * Per-app mobile data limit entry. appId and limit are both boxed and may be null.
 */
public class MaxMobileMBPerApp {

    @JsonKey("appId")
    @Exposed
    private String appId;

    @JsonKey("limit")
    @Exposed
    private Long limit;

    public String getAppId() {
        return appId;
    }

    public Long getLimit() {
        return limit;
    }

    @Override
    public String toString() {
        return "MaxMobileMBPerApp{" +
                "appId='" + appId + '\'' +
                ", limit=" + limit +
                '}';
    }
}
