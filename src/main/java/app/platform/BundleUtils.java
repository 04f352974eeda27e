/*
 * Reads typed values from a Bundle and turns a Bundle into a loggable map, keeping only simple
 * values.
 */
package app.platform;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class BundleUtils {

    public static Integer getInteger(Bundle bundle, String key) {
        if (bundle == null)
            return null;

        Object value = bundle.get(key);
        // Only a real Integer is returned; a Long or a numeric string gives null, with no
        // conversion.
        if (value instanceof Integer)
            return (Integer)value;
        return null;
    }

    private static Object redactValue(String key, Object value) {
        if (value == null)
            return null;
        if (value instanceof String || value instanceof Number || value instanceof Boolean)
            return value;
        // Anything else, such as nested bundles or arrays, is replaced by the placeholder "[...]".
        return "[...]";
    }

    public static Map<String,?> bundleToMap(Bundle bundle) {
        // LinkedHashMap keeps the bundle's key iteration order; a null bundle gives an empty map.
        Map<String,Object> extras = new LinkedHashMap<>();
        if (bundle == null)
            return extras;

        for (String key : bundle.keySet()) {
            extras.put(key, redactValue(key, bundle.get(key)));
        }
        return extras;
    }

}
