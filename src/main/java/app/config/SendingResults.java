/*
 * Holds the result-upload URL, the apps it applies to, and a wifiOnly flag. getUrl gives the URL
 * only to listed packages, while wifiOnly is public and read without that check.
 */
package app.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SendingResults {
    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds;

    @SerializedName("wifiOnly")
    @Expose
    public Boolean wifiOnly;

    /**
     * A null or empty list gives false. Otherwise it makes an exact match of non-null entries
     * against the application context's package name.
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
     * Returns null for unlisted apps even when url is set.
     */
    public String getUrl(Context ctx) {
        return isAppIdMatch(ctx) ? url : null;
    }


    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * Leaves out wifiOnly.
     */
    @Override
    public String toString() {
        return "SendingResults{" +
                "url='" + url + '\'' +
                ", appIds=" + appIds +
                '}';
    }
}
