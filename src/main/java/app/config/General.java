/*
 * Holds per-app lists from the general settings section and answers membership questions about
 * them. The app lookups compare package strings exactly and skip null entries. The country check
 * ignores case and treats a missing list as allowing every country. findAlarmWakeupInterval
 * returns the first entry matching an app, or null.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class General {

    @SerializedName("alarmWakeupIntervalPerApp")
    @Expose
    private List<AlarmWakeupIntervalPerApp> alarmWakeupIntervalPerApp;

    @SerializedName("configDisabledPerApp")
    @Expose
    private List<String> configDisabledPerApp;

    @SerializedName("passiveDisabledPerApp")
    @Expose
    private List<String> passiveDisabledPerApp;

    @SerializedName("optionalLocationPerApp")
    @Expose
    private List<String> optionalLocationPerApp;

    @SerializedName("optionalLocationCountries")
    @Expose
    private List<String> optionalLocationCountries;

    /**
     * A null or empty list gives false. appIdStr must be non-null because the comparison is called
     * on it.
     */
    public boolean isOptionalLocationApp(String appIdStr) {

        if(optionalLocationPerApp == null || optionalLocationPerApp.isEmpty()) return false;

        for (String appId : optionalLocationPerApp) {
            if (appId == null) continue;
            if (appIdStr.contentEquals(appId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null or empty list gives true, so no country restriction is set. The match ignores case:
     * "de" matches an entry "DE". A null entry never matches, because equalsIgnoreCase(null)
     * returns false.
     */
    public boolean isOptionalLocationCountry(String selectedCountry) {

        if(optionalLocationCountries == null || optionalLocationCountries.isEmpty()) return true;

        for (String country : optionalLocationCountries) {
            if (selectedCountry.equalsIgnoreCase(country)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Follows the same rule as isOptionalLocationApp: false on an empty list, with an exact match
     * on each non-null entry.
     */
    public boolean isConfigDisabled(String appIdStr) {

        if(configDisabledPerApp == null || configDisabledPerApp.isEmpty()) return false;

        for (String appId : configDisabledPerApp) {
            if (appId == null) continue;
            if (appIdStr.contentEquals(appId)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Follows the same exact-match rule, applied to the passive-disabled list.
     */
    public boolean isPassiveDisabled(String appIdStr) {

        if(passiveDisabledPerApp == null || passiveDisabledPerApp.isEmpty()) return false;

        for (String appId : passiveDisabledPerApp) {
            if (appId == null) continue;
            if (appIdStr.contentEquals(appId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Skips null entries and entries without an appId. The first entry whose appId equals appIdStr
     * wins, and null is returned when none does.
     */
    public AlarmWakeupIntervalPerApp findAlarmWakeupInterval(String appIdStr) {

        if(alarmWakeupIntervalPerApp == null || alarmWakeupIntervalPerApp.isEmpty()) return null;

        for (AlarmWakeupIntervalPerApp alarmWakeupIntervalPerApp : alarmWakeupIntervalPerApp) {
            if(alarmWakeupIntervalPerApp == null) continue;
            if(alarmWakeupIntervalPerApp.getAppId() == null) continue;
            if(appIdStr.contentEquals(alarmWakeupIntervalPerApp.getAppId())) {
                return alarmWakeupIntervalPerApp;
            }
        }

        return null;
    }

    /**
     * Prints only the alarm interval list.
     */
    @Override
    public String toString() {
        return "General{" +
                "alarmWakeupIntervalPerApp=" + alarmWakeupIntervalPerApp +
                '}';
    }
}
