/*
 * Location settings that apply only to the apps listed in appIds. Each getter returns the
 * configured value when that value is set and the package is listed. Otherwise it returns a
 * built-in default: 100 for accuracy, 60000 for valid time, and "SC_MAIN" for type.
 */
package app.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LocationHelper {

    @SerializedName("minValidAccuracy")
    @Expose
    private Integer minValidAccuracy;

    @SerializedName("maxValidTimeMs")
    @Expose
    private Integer maxValidTimeMs;

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds;

    /**
     * A null or empty list gives false, so with no app list every getter returns its default.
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
     * For example, when minValidAccuracy is 50 but this package is not listed, the result is 100.
     */
    public int getMinValidAccuracy(Context ctx) {
        return minValidAccuracy != null && isAppIdMatch(ctx) ? minValidAccuracy : 100;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    public Integer getMaxValidTimeMs(Context ctx) {
        // The default is 1000 * 60 = 60000.
        return maxValidTimeMs != null && isAppIdMatch(ctx) ? maxValidTimeMs : 1000 * 60;
    }

    public String getType(Context ctx) {
        return type != null && isAppIdMatch(ctx) ? type : "SC_MAIN";
    }

    @Override
    public String toString() {
        return "LocationHelper{" +
                "minValidAccuracy=" + minValidAccuracy +
                ", maxValidTimeMs=" + maxValidTimeMs +
                ", type='" + type + '\'' +
                '}';
    }
}
