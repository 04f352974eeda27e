/*
 * Describes one debug command that targets apps by package name and devices by the unique ID kept
 * in SettingsStore. The two filters treat an empty list in opposite ways. An empty app list
 * matches no app, while an empty unique-ID list matches every device.
 */
package app.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.util.SettingsStore;

import java.util.Arrays;
import java.util.List;

public class DebugCommand {
    @SerializedName("appIds")
    @Expose
    private List<String> appIds = null;

    @SerializedName("uniqueIds")
    @Expose
    private List<String> uniqueIds = null;

    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * Compares each non-null entry, case-sensitively, with the package name of the application
     * context. A null or empty list gives false.
     */
    public boolean isAppMatch(Context ctx) {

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

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    /**
     * The unique ID comes from SettingsStore, and each non-null entry is compared with it exactly.
     */
    public boolean matchesUniqueId(Context ctx) {
        // empty == all
        if (getUniqueIds() == null || getUniqueIds().isEmpty())
            return true;

        final SettingsStore settingsStore = SettingsStore.getInstance(ctx);
        final String uiIdStr = settingsStore.getUniqueId();


        for (String uniqueId : getUniqueIds()) {
            if (uniqueId == null) continue;
            if (uniqueId.contentEquals(uiIdStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each list is wrapped in a one-element array, so a list [a, b] prints as "[[a, b]]" and a
     * null list prints as "[null]".
     */
    @Override
    public String toString() {
        return "DebugCmd{" +
                "appIds=" + Arrays.toString(new List[]{appIds}) +
                ", uniqueIds=" + Arrays.toString(new List[]{uniqueIds}) +
                '}';
    }
}
