package app.config;

import android.content.Context;

import json.Exposed;
import json.JsonKey;

import java.util.List;

/**
 * Result upload endpoint for the listed packages. wifiOnly is public and read without the app
 * check.
 */
public class SendingResults {
    @JsonKey("url")
    @Exposed
    private String url;

    @JsonKey("appIds")
    @Exposed
    private List<String> appIds;

    @JsonKey("wifiOnly")
    @Exposed
    public Boolean wifiOnly;

    /**
     * An absent or empty appIds list matches nothing, so getUrl returns null.
     */
    private boolean isAppIdMatch(Context ctx) {

        if (getAppIds() == null || getAppIds().isEmpty())
            return false;


        final Context appCtx = ctx.getApplicationContext();
        final String pkgStr = appCtx.getPackageName();

        for (String appId : getAppIds()) {
            if (appId == null) continue;
            if (appId.contentEquals(pkgStr)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null for unlisted apps even when url is set.
     */
    public String getUrl(Context ctx) {
        return isAppIdMatch(ctx) ? url : null;
    }


    public List<String> getAppIds() {
        return appIds;
    }

    @Override
    public String toString() {
        return "SendingResults{" +
                "url='" + url + '\'' +
                ", appIds=" + appIds +
                '}';
    }
}
