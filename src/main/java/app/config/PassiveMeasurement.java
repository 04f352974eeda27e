/*
 * Passive measurement settings. Its getters that take a Context return a configured value only
 * when it is set and the running package is in appIds, and otherwise fall back. The fallbacks are
 * 30 for location time and both throughput limits, 540 for both worker session times, 1 for detail
 * results, and null for both collection times. The public fields cover the send limit, indoor or
 * outdoor detection and the ping settings. They are read directly, with no app check and no
 * default.
 */
package app.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PassiveMeasurement {

    @SerializedName("maxValidLocationTime")
    @Expose
    private Integer maxValidLocationTime;

    @SerializedName("maxWorkerSessionTime")
    @Expose
    private Integer maxWorkerSessionTime;

    /**
     * Public and boxed, with no app check, so callers see null when the key is missing.
     */
    @Expose
    @SerializedName("maxSendLimitMB")
    public Integer maxSendLimitMB;

    @Expose
    @SerializedName("isIndoorOutdoorDetection")
    public Boolean indoorOutdoorDetection;

    /**
     * The ping fields are public and not checked against appIds. Each is null when its key is
     * missing.
     */
    @Expose
    @SerializedName("isEnablePingModule")
    public Boolean enablePingModule;

    @Expose
    @SerializedName("pingHost")
    public String pingHost;

    @Expose
    @SerializedName("pingTimeout")
    public Long pingTimeout;

    @Expose
    @SerializedName("pingCount")
    public Integer pingCount;

    @SerializedName("maxWorkerSessionTimeInCharging")
    @Expose
    private Integer maxWorkerSessionTimeInCharging;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds;

    @SerializedName("throughputPercentLimitForActiveTests")
    @Expose
    private Integer throughputPercentLimitForActiveTests;

    @SerializedName("throughputPercentLimitForNonActiveTests")
    @Expose
    private Integer throughputPercentLimitForNonActiveTests;

    @SerializedName("sendThroughputDetailResults")
    @Expose
    private Integer sendThroughputDetailResults;

    @SerializedName("expectedCollectionTimeSec")
    @Expose
    private Integer expectedCollectionTimeSec;

    @SerializedName("maxCollectionTimeSec")
    @Expose
    private Integer maxCollectionTimeSec;

    /**
     * A null or empty list gives false, which makes every gated getter return its fallback.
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
     * Falls back to null rather than a number, so callers must handle null. The same holds for
     * getMaxCollectionTimeSec.
     */
    public Integer getExpectedCollectionTimeSec(Context ctx) {
        return expectedCollectionTimeSec != null && isAppIdMatch(ctx) ? expectedCollectionTimeSec : null;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    public Integer getMaxCollectionTimeSec(Context ctx) {
        return maxCollectionTimeSec != null && isAppIdMatch(ctx) ? maxCollectionTimeSec : null;
    }


    /**
     * For example, a value of 45 with this package unlisted gives 30.
     */
    public int getMaxValidLocationTime(Context ctx) {
        return maxValidLocationTime != null && isAppIdMatch(ctx) ? maxValidLocationTime : 30;
    }

    public int getMaxWorkerSessionTime(Context ctx) {
        return maxWorkerSessionTime != null && isAppIdMatch(ctx) ? maxWorkerSessionTime : 540;
    }

    /**
     * Uses the same fallback of 540 as the non-charging session time.
     */
    public int getMaxWorkerSessionTimeInCharging(Context ctx) {
        return maxWorkerSessionTimeInCharging != null && isAppIdMatch(ctx) ? maxWorkerSessionTimeInCharging : 540;
    }

    public int getThroughputPercentLimitForNonActiveTests(Context ctx) {
        return throughputPercentLimitForNonActiveTests != null && isAppIdMatch(ctx) ? throughputPercentLimitForNonActiveTests : 30;
    }

    public int getThroughputPercentLimitForActiveTests(Context ctx) {
        return throughputPercentLimitForActiveTests != null && isAppIdMatch(ctx) ? throughputPercentLimitForActiveTests : 30;
    }

    /**
     * Returned as an int, with a fallback of 1.
     */
    public int getSendThroughputDetailResults(Context ctx) {
        return sendThroughputDetailResults != null && isAppIdMatch(ctx) ? sendThroughputDetailResults : 1;
    }
}
