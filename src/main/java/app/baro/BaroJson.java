/*
 * Reads and writes barometer data: it pulls numbers out of a BaroBias JSON payload with a fallback
 * default, reads a Double pressure from a location's extras, and writes reading and bias fields
 * back into those extras. The JSON getters share nothing with the extras methods except the
 * BaroBias object, and findBaroValue reads a key that putBaroFields writes.
 */
package app.baro;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.config2.DetailedLocation;

public abstract class BaroJson {

    /**
     * Returns defValue when there is no bias, no JSON, or useCaBBaroBias is set, so the flag
     * overrides any stored value. A missing or non-numeric key also falls back, through the caught
     * JSONException.
     */
    public static Double getJsonDouble(BaroBias baroBias, String key, boolean useCaBBaroBias, Double defValue) {
        JSONObject json = baroBias == null ? null : baroBias.json;
        if ( json == null || useCaBBaroBias)
            return defValue;
        try {
            return json.getDouble(key);
        } catch (JSONException e) {
            return defValue;
        }
    }

    public static Double getBaroReadingValue(DetailedLocation location) {
        return findBaroValue(location, "baroReadingValue");
    }

    /**
     * location must be non-null. A value stored under att as anything but a Double, such as a
     * Float, yields null.
     */
    private static Double findBaroValue(DetailedLocation location, String att) {
        if ( !location.hasExtras()) {
            return null;
        } else {
            Object field = location.getExtras().get(att);
            if ( field instanceof Double ) {
                return (Double)field;
            } else {
                return null;
            }
        }
    }

    public static Long getJsonLong(BaroBias baroBias, String key, boolean useCaBBaroBias, Long defValue) {
        JSONObject json = baroBias == null ? null : baroBias.json;
        if ( json == null || useCaBBaroBias)
            return defValue;
        try {
            // Stored values are scaled by 1000, so 5 in the JSON returns 5000.
            return json.getLong(key) * 1000L;
        } catch (JSONException e) {
            return defValue;
        }
    }

    /**
     * Later writes win: existing extras go in first, customValues override them, then reading and
     * bias fields override both.
     */
    public static void putBaroFields(DetailedLocation location, BaroReading reading, BaroBias baroBias, Map<String,?> customValues) {
        Map<String,Object> extras = new LinkedHashMap<>();
        if ( location.hasExtras() ) {
            extras.putAll(location.getExtras());
        }
        if ( customValues != null ) {
            extras.putAll(customValues);
        }
        if ( reading != null ) {
            extras.put("baroReadingValue", reading.pressure);
            extras.put("baroReadingUncertainty", reading.uncertainty);
        }
        if ( baroBias != null ) {
            extras.put("baroBiasValue", baroBias.bias);
            extras.put("baroBiasUncertainty", baroBias.uncertainty);
            extras.put("baroBiasGeneration", baroBias.generation);
            // Subtracts the bias's elapsed age from the current wall clock, giving the wall-clock
            // moment of the bias time; 3000 ms elapsed at 1000000 gives 997000.
            extras.put("baroBiasTime", System.currentTimeMillis() - baroBias.time.elapsedMillis() );
        }
        // A location with no extras and nothing to add is left untouched.
        if ( !extras.isEmpty() ) {
            location.setExtras(extras);
        }
    }

}
