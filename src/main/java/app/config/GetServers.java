/*
 * Holds a server URL and the package names allowed to use it. getUrl hands out the URL only to
 * listed apps.
 */
package app.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetServers {
    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds;

    /**
     * A null or empty list gives false. Otherwise the check is an exact match of each non-null
     * entry against the application context's package name.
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
     * Returns null for apps that are not listed, which Config.getServerUrl passes on as null.
     */
    public String getUrl(Context ctx) {
        return isAppIdMatch(ctx) ? url : null;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    @Override
    public String toString() {
        return "GetServers{" +
                "url='" + url + '\'' +
                ", appIds=" + appIds +
                '}';
    }
}
