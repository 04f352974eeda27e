package app.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "counts" section of the settings: log and update counts for the listed packages. Both
 * getters give 0 when the value is unset or the app is not listed.
 */
public class Counts {

    @SerializedName("logCount")
    @Expose
    private Integer logCount;

    @SerializedName("updateCount")
    @Expose
    private Integer updateCount;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds;

    private boolean isAppIdMatch(Context ctx) {
        return appIds != null && appIds.contains(ctx.getPackageName());
    }

    public int getLogCount(Context ctx) {
        return logCount != null && isAppIdMatch(ctx) ? logCount : 0;
    }

    public int getUpdateCount(Context ctx) {
        return updateCount != null && isAppIdMatch(ctx) ? updateCount : 0;
    }
}
