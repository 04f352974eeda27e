/*
 * Root of the parsed configuration, holding version, intervals, a mobile data cap, a battery
 * minimum, jobs, launch jobs, nested Settings2 and per-app lists. Its helper methods walk into
 * Settings2 and General with null checks, so callers get a fixed default when a section is absent.
 * The defaults differ by method: false for optional-location apps, true for optional-location
 * countries, and null for the server URL.
 */
package app.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import permission.PermissionChecker;

import java.util.List;

public class Config {

    @SerializedName("version")
    @Expose
    private long version;

    @SerializedName("lastModified")
    @Expose
    private long lastModified;

    @SerializedName("checkInterval")
    @Expose
    private long checkInterval;

    @SerializedName("maxMobileMB")
    @Expose
    private long maxMobileMB;

    @Expose
    @SerializedName("minBatteryPercent")
    public Integer minBatteryPercent;

    /**
     * Config has an implicit no-arg constructor, so Gson runs this initializer and the value stays
     * false when the key is missing.
     */
    @SerializedName("sendAdID")
    @Expose
    private boolean sendAdID = false;

    @SerializedName("jobs")
    @Expose
    private List<Job> jobs = null;

    @SerializedName("launchJobs")
    @Expose
    public List<LaunchJob> launchJobs = null;

    @SerializedName("settings")
    @Expose
    private Settings2 settings = null;

    @SerializedName("maxMobileMBPerApp")
    @Expose
    private List<MaxMobileMBPerApp> maxMobileMBPerApp = null;

    @SerializedName("disabledGDPRApps")
    @Expose
    public List<String> disabledGDPRApps = null;

    public long getCheckInterval() {
        return checkInterval;
    }

    /**
     * Scans launchJobs in list order and returns the first job with an entry equal to this package
     * name. When PermissionChecker.isFree() is true, it also returns the first job with an entry
     * of "<FREE>". Because the two tests run entry by entry, an earlier job holding "<FREE>" beats
     * a later job that names the package exactly. Returns null when the list is null or nothing
     * matches.
     */
    public LaunchJob findLaunchJob(Context ctx) {

        final String appIdStr = ctx.getPackageName();

        if (launchJobs != null) {
            for (LaunchJob job : launchJobs) {
                for (String appId : job.appIds) {
                    if (appId != null && appId.contentEquals(appIdStr)) {
                        return job;
                    }
                    if (PermissionChecker.isFree() && "<FREE>".equals(appId)) {
                        return job;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns false when settings or their general section is absent.
     */
    public boolean isOptionalLocationApp(String appIdStr) {
        if(getSettings() != null && getSettings().getGeneral() != null)
            return getSettings().getGeneral().isOptionalLocationApp(appIdStr);
        return false;
    }

    /**
     * getUrl is evaluated twice, and each call repeats the package check; the result is null
     * whenever this app is not listed in the server section.
     */
    public String getServerUrl(Context ctx) {
        if(settings != null &&
                settings.getServerConfig() != null &&
                settings.getServerConfig().getUrl(ctx) != null)
            return settings.getServerConfig().getUrl(ctx);
        return null;
    }

    public List<Job> getJobs() {
        return jobs;
    }


    /**
     * Returns true when settings or their general section is absent, which is the same as the
     * empty-list default in General.
     */
    public boolean isOptionalLocationCountry(String selectedCountry) {
        if (getSettings() != null && getSettings().getGeneral() != null)
            return getSettings().getGeneral().isOptionalLocationCountry(selectedCountry);
        return true;
    }

    public long getMaxMobileMB() {
        return maxMobileMB;
    }

    public Settings2 getSettings() {
        return settings;
    }

    public List<MaxMobileMBPerApp> getMaxMobileMBPerApp() {
        return maxMobileMBPerApp;
    }

    /**
     * Leaves out minBatteryPercent, launchJobs and disabledGDPRApps.
     */
    @Override
    public String toString() {
        return "Config{" +
                "version=" + version +
                ", lastModified=" + lastModified +
                ", checkInterval=" + checkInterval +
                ", maxMobileMB=" + maxMobileMB +
                ", sendAdID=" + sendAdID +
                ", jobs=" + jobs +
                ", settings=" + settings +
                ", maxMobileMBPerApp=" + maxMobileMBPerApp +
                '}';
    }
}
