/*
 * Builds a LocationHelper from the type string in the cached config, or the fused helper when no
 * usable type is present. createByType maps each known key to its helper and sends any unknown key
 * to the fused one. createFallback offers a different helper only when the configured type is
 * passive.
 */
package location.helper;

import android.content.Context;

import app.config.Config;
import app.util.ConfigUtils;

import com.bradania.android.sdk.Public.EDebug;

public class LocationHelperFactory {
    public static LocationHelper create(Context context) {
        return createByType(context, getLocationType(context));
    }

    public static LocationHelper createByType(Context context, String type) {
        EDebug.l("LocationHelperFactory:createByType: " + type);
        switch (type) {
            case "SC_OLD_LOCATION_MANAGER":
                return new LocationManagerHelper(context);
            case "SC_PASSIVE":
                return new PassiveLocationHelper(context);
            case "SC_MAIN":
            default:
                return new FusedLocationHelper(context);
        }
    }

    public static LocationHelper createFallback(Context context) {
        String type = getLocationType(context);
        String fallbackType = type;
        // Only passive gets a different fallbackType (main). For every other type, fallbackType
        // equals type, so null is returned.
        if (type.contentEquals("SC_PASSIVE")) {
            fallbackType = "SC_MAIN";
        }

        if (type.contentEquals(fallbackType)) {
            return null;
        }

        EDebug.l("LocationHelperFactory:createFallback: " + type + " -> " + fallbackType);
        return createByType(context, fallbackType);
    }

    public static String getLocationType(Context context) {
        String type = "SC_MAIN";
        try {
            Config config = ConfigUtils.getCachedConfig(context);
            // Every link in the chain may be null; getType is called twice, and any exception
            // keeps the default.
            if (config != null && config.getSettings() != null && config.getSettings().getLocationHelper() != null &&
                    config.getSettings().getLocationHelper().getType(context) != null) {
                type = config.getSettings().getLocationHelper().getType(context);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return type;
    }
}
