/*
 * Decides whether the app should be treated as running in a GDPR-covered region, either from a
 * location resolved to a country code or from a given country code. Both check methods apply the
 * same gates in the same order: two fixed package names and any package listed in the config's
 * disabledGDPRApps return false, missing stored consent returns false, and then a cached answer is
 * reused. Only after those gates is the country code tested against a fixed set of upper-case
 * two-letter codes. The cache is one static field shared by both check methods, so the first
 * computed answer is returned for every later call whatever location or code is passed.
 * setUserConsent writes the consent flag that the checks read.
 */
package app.location;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.Public.EDebug;

import app.util.LocationUtils;
import app.util.SettingsStore;

import java.util.HashSet;
import java.util.List;

public final class GdprChecker {
    /**
     * Holds the cached answer; null means no answer has been computed or cached yet in this
     * process.
     */
    private static Boolean gdprResult;
    /**
     * Holds upper-case codes only, so callers' codes are upper-cased before lookup.
     */
    private static HashSet<String> gdprCountryCodes = new HashSet<>();

    static {
        gdprCountryCodes.add("KR");
        gdprCountryCodes.add("JP");
        gdprCountryCodes.add("BR");
        gdprCountryCodes.add("AT");
        gdprCountryCodes.add("BE");
        gdprCountryCodes.add("BG");
        gdprCountryCodes.add("HR");
        gdprCountryCodes.add("CY");
        gdprCountryCodes.add("CZ");
        gdprCountryCodes.add("DK");
        gdprCountryCodes.add("EE");
        gdprCountryCodes.add("FI");
        gdprCountryCodes.add("FR");
        gdprCountryCodes.add("DE");
        gdprCountryCodes.add("GR");
        gdprCountryCodes.add("HU");
        gdprCountryCodes.add("IE");
        gdprCountryCodes.add("IT");
        gdprCountryCodes.add("LV");
        gdprCountryCodes.add("LT");
        gdprCountryCodes.add("LU");
        gdprCountryCodes.add("MT");
        gdprCountryCodes.add("NL");
        gdprCountryCodes.add("PL");
        gdprCountryCodes.add("PT");
        gdprCountryCodes.add("RO");
        gdprCountryCodes.add("SK");
        gdprCountryCodes.add("SI");
        gdprCountryCodes.add("ES");
        gdprCountryCodes.add("SE");
        gdprCountryCodes.add("GB");
        gdprCountryCodes.add("IS");
        gdprCountryCodes.add("NO");
        gdprCountryCodes.add("GP");
        gdprCountryCodes.add("GF");
        gdprCountryCodes.add("MQ");
        gdprCountryCodes.add("YT");
        gdprCountryCodes.add("RE");
        gdprCountryCodes.add("MF");
        gdprCountryCodes.add("LI");
    }

    /**
     * A null context is ignored, leaving the stored consent unchanged.
     */
    public static void setUserConsent(Context context, boolean consent) {
        if (context == null) {
            return;
        }
        SettingsStore.getInstance(context.getApplicationContext()).setConsent(consent);
    }

    public static boolean isGdprRegion(Context context) {
        // Passes no location, which leaves resolving the country code to LocationUtils.
        return GdprChecker.checkGdprLocation(context, null);
    }

    public static boolean checkGdprLocation(Context context, Location location) {
        Context appContext = context.getApplicationContext();
        String currentPackage = appContext.getPackageName();
        if (appContext.getPackageName().contentEquals("com.example.mainapp") ||
                appContext.getPackageName().contentEquals("com.example.sampleapp")) {
            return false;
        }

        // Packages listed in the config are never treated as GDPR
        List<String> data = SettingsStore.getInstance(appContext).getConfig().disabledGDPRApps;
        // Scans the list linearly and matches the whole package name exactly, so a listed prefix
        // does not disable a longer package name.
        if (data != null && !data.isEmpty()) {
            for (String item : data) {
                if (currentPackage.contentEquals(item)) {
                    gdprResult = false;
                    return gdprResult;
                }
            }
        }

        // Without consent the result is false and is not cached, so a later call after consent is
        // granted runs the check.
        if (!SettingsStore.getInstance(appContext).hasConsent()) {
            EDebug.l("** isGDPR -> " + false);
            return false;
        }
        // A cached value wins over the location argument, so a later call with a location in
        // another country still gets the first answer.
        if (gdprResult != null) {
            EDebug.l("** isGDPR -> " + gdprResult);
            return gdprResult;
        }

        try {
            String countryCode = LocationUtils.getCountryCode2(appContext, location);
            // An unresolved country code counts as GDPR (true) and is not cached, so the next call
            // tries the lookup again.
            if (countryCode == null || countryCode.isEmpty()) {
                return true;
            }

            // For example, "de" becomes "DE", which is in the set, so true is cached; "us" becomes
            // "US", which is not, so false is cached.
            gdprResult = gdprCountryCodes.contains(countryCode.toUpperCase());
            EDebug.l("** isGDPR -> " + gdprResult);
            return gdprResult;
        } catch (Exception e) {
            EDebug.l(e);
        }

        // Any exception during lookup yields false without caching.
        return false;
    }

    /**
     * Follows the same gate order as checkGdprLocation but uses the caller's code directly instead
     * of resolving a location.
     */
    public static boolean checkGdprCountry(Context context, String countryCode) {
        Context appContext = context.getApplicationContext();
        String currentPackage = appContext.getPackageName();
        if (currentPackage.contentEquals("com.example.mainapp") ||
                appContext.getPackageName().contentEquals("com.example.sampleapp")) {
            return false;
        }

        // Packages listed in the config are never treated as GDPR
        List<String> data = SettingsStore.getInstance(appContext).getConfig().disabledGDPRApps;
        if (data != null && !data.isEmpty()) {
            for (String item : data) {
                if (currentPackage.contentEquals(item)) {
                    gdprResult = false;
                    return gdprResult;
                }
            }
        }

        if (!SettingsStore.getInstance(appContext).hasConsent()) {
            EDebug.l("** isGDPR -> " + false);
            return false;
        }
        if (gdprResult != null) {
            EDebug.l("** isGDPR -> " + gdprResult);
            return gdprResult;
        }

        // The cache is shared with checkGdprLocation, so whichever method computes first fixes the
        // answer for both.
        gdprResult = gdprCountryCodes.contains(countryCode.toUpperCase());
        EDebug.l("** isGDPR -> " + gdprResult);
        return gdprResult;
    }
}
