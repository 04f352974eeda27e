package build;

import java.util.Collections;
import java.util.Map;

/** Settings fixed at build time, the last layer under the engine's settings; this build sets none. */
public final class Tunables {

    private static final Map<String, String> VALUES = Collections.emptyMap();

    private Tunables() {
    }

    public static String get(String key, String defaultValue) {
        String value = VALUES.get(key);
        return value != null ? value : defaultValue;
    }

    public static Map<String, String> getAll() {
        return VALUES;
    }
}
