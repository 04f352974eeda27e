/*
 * Static helpers that build ordered string-keyed maps from key-value pairs, dropping null entries
 * and null values, and that format times. Timed sections take the form {"time": formatted now,
 * name: value}, and collection mapping shares one reference time per call.
 */
package app.diagnostics;

import app.geo.Pair;
import app.time.Timestamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class MapHelpers {

    private static volatile long fixedTimeMillis = 0;

    /**
     * A positive fixedTimeMillis replaces the clock for timestamp(); mapIterable reads the clock
     * directly instead.
     */
    private static long now() {
        return fixedTimeMillis > 0 ? fixedTimeMillis : System.currentTimeMillis();
    }

    public static <T> Pair<String, T> entry(String key, T value) {
        return Pair.of(key, value);
    }

    public static <T> Pair<String, T> nonNullEntry(String key, T value) {
        return value == null ? null : entry(key, value);
    }

    public static Pair<String, String> nonEmptyEntry(String key, String value) {
        Pair<String, String> pair = nonNullEntry(key, value);
        // Null and empty values both give null, which putNonNull then skips.
        return pair == null || pair.second.isEmpty() ? null : pair;
    }

    public static Pair<String, String> timeEntry() {
        return entry("time", timestamp());
    }

    public static Map<String, Object> newMap() {
        // LinkedHashMap keeps keys in insertion order, so output follows argument order.
        return new LinkedHashMap<>();
    }

    /**
     * Puts entries into a map, skipping null entries and null values.
     */
    @SafeVarargs
    public static Map<String, Object> putNonNull(Map<String, Object> map, Pair<String, ?>... newEntries) {
        for (Pair<String, ?> entry : newEntries) {
            if (entry != null && entry.second != null) {
                // A repeated key overwrites the value but keeps its first position.
                map.put(entry.first, entry.second);
            }
        }
        return map;
    }

    @SafeVarargs
    public static Map<String, Object> toMap(Pair<String, ?>... newEntries) {
        return putNonNull(newMap(), newEntries);
    }

    public static String timestamp() {
        return formatTimestamp(now());
    }

    public static String formatTimestamp(Long value) {
        // Month-day-two-digit-year, 24-hour time with milliseconds, then zone name and numeric
        // offset, in US locale.
        return value == null ? null : String.format(Locale.US, "%1$tm-%1$td-%1$ty %1$tT.%1$tL %1$tZ%1$tz", value);
    }

    public static <T> String toStringOrNull(T object) {
        return object != null ? object.toString() : null;
    }

    public static Double ratio(Long a, Long b) {
        // Floating division: 1 and 4 give 0.25; a zero b gives infinity or NaN rather than an
        // exception.
        return a == null || b == null ? null : (double) a / b;
    }

    public static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> extra) {
        // Returns a new map; on a shared key the value from extra wins.
        Map<String, Object> result = newMap();
        result.putAll(base);
        result.putAll(extra);
        return result;
    }

    @SafeVarargs
    public static Map<String, ?> timedSection(String name, Pair<String, ?>... newEntries) {
        return timedEntry(name, toMap(newEntries));
    }

    public static <T> Map<String, ?> timedEntry(String name, T value) {
        // A null value drops the named entry, leaving only "time".
        return toMap(timeEntry(), entry(name, value));
    }

    public interface Mapper<T> {

        Map<String, Object> map(T object, Long now, Timestamp timestamp);
    }

    public static <T> List<Map<String, Object>> mapCollection(Collection<T> collection, Mapper<T> mapper) {
        // A null collection gives null, so callers using nonNullEntry omit the key.
        return collection == null ? null : mapIterable(collection, collection.size(), mapper);
    }

    public static <T> List<Map<String, Object>> mapIterable(Iterable<T> iterable, int size, Mapper<T> mapper) {
        if (iterable == null) {
            return null;
        }
        // Every item is measured against this one clock reading and Timestamp; size only presizes
        // the list, and mapper nulls are dropped.
        long millis = System.currentTimeMillis();
        Timestamp timestamp = Timestamp.now();
        List<Map<String, Object>> result = new ArrayList<>(size);
        for (T item : iterable) {
            Map<String, Object> map = mapper.map(item, millis, timestamp);
            if (map != null) {
                result.add(map);
            }
        }
        return result;
    }
}
