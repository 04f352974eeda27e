/*
 * Serializes event maps to JSON text, first trying, through reflection, to use the map itself as a
 * JSONObject's backing storage.
 */
package app.diagnostics;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;

public class JsonSerializer implements TelemetryDispatcher.Serializer {

    private final Field mapField;

    /**
     * Runs once per serializer; any failure, including a missing field, yields null.
     */
    private static Field findMapField() {
        try {
            Field field = JSONObject.class.getDeclaredField("map");
            field.setAccessible(true);
            return field;
        } catch (Throwable ignored) {}
        return null;
    }

    public JsonSerializer() {
        mapField = findMapField();
    }

    private JSONObject toJson(Map<String, ?> object) {
        try {
            // Backs the JSONObject with the given map itself instead of a copy.
            JSONObject json = new JSONObject();
            mapField.set(json, object);
            return json;
        } catch (Throwable ignored) {}
        // Reached when mapField is null or set fails; builds a JSONObject from the map's entries
        // instead.
        return new JSONObject(object);
    }

    @Override
    public String serialize(Map<String, ?> object) {
        return toJson(object).toString();
    }
}
