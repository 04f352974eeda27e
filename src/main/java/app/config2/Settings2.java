/*
 * Resolves configuration values by key through a fixed chain of sources: remote preferences,
 * device system properties, file properties, string resources and build tunables, returning the
 * first non-null string. Typed getters first try the remote store's typed accessor, then parse the
 * chain's string, fall back to a default on absent or malformed values, and clamp where a range is
 * given. Until init runs, lookups reach only the build tunables. init creates each source once,
 * and the volatile fields let readers on other threads see them.
 */
package app.config2;

import app.environment.FilesDirProvider;
import app.environment.LocationPermissionProvider;
import app.environment.StringResourceProvider;
import app.geo.MathUtils;
import app.prefs.Preferences;
import build.BuildConfig;
import build.Tunables;
import device.PropertyReader;
import app.context.Context2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Settings2 {

    /**
     * Null until init opens the file; every getter checks it before use.
     */
    private volatile Preferences remoteConfig;

    private volatile PropertyReader systemProps;

    private volatile FilesDirProvider sharedStore;

    private volatile StringResourceProvider secureStore;

    private volatile Properties fileProps;

    private volatile LocationPermissionProvider settingsStore;

    private static final String PREFIX = BuildConfig.PROPERTY_PREFIX;

    /**
     * Converts a raw string to a typed value. The numeric parsers throw NumberFormatException on
     * bad text, which parseOr turns into the default.
     */
    private interface Parser<T> {
        T parse(String str);
    }

    private static final Parser<String> STRING_PARSER = new Parser<String>() {
        @Override
        public String parse(String str) { return str; }
    };

    private static final Parser<Long> LONG_PARSER = new Parser<Long>() {
        @Override
        public Long parse(String str) { return Long.valueOf(str); }
    };

    private static final Parser<Integer> INT_PARSER = new Parser<Integer>() {
        @Override
        public Integer parse(String str) { return Integer.valueOf(str); }
    };

    private static final Parser<Float> FLOAT_PARSER = new Parser<Float>() {
        @Override
        public Float parse(String str) { return Float.valueOf(str); }
    };

    private static final Parser<Double> DOUBLE_PARSER = new Parser<Double>() {
        @Override
        public Double parse(String str) { return Double.valueOf(str); }
    };

    private static final Parser<Boolean> BOOLEAN_PARSER = new Parser<Boolean>() {
        @Override
        public Boolean parse(String str) { return Boolean.valueOf(str); }
    };

    private Double getRemoteDouble(String key) {
        if (remoteConfig == null)
            return null;
        return remoteConfig.getDouble(key);
    }

    /**
     * An empty key2 means there is no alternate system-property key.
     */
    private <T> T getParsed(String key, T defaultValue, Parser<T> parser) {
        return getOr(key, "", defaultValue, parser);
    }

    private <T> T getOr(String key, String key2, T defaultValue, Parser<T> parser) {
        return parseOr(lookupRaw(key, key2), defaultValue, parser);
    }

    private Boolean getRemoteBoolean(String key) {
        if (remoteConfig == null)
            return null;
        return remoteConfig.getBoolean(key);
    }

    /**
     * Null means the key was absent from every source. Example: "abc" for an int gives the
     * default. Boolean.valueOf never throws, so any text other than "true", ignoring case, gives
     * false.
     */
    private static <T> T parseOr(String str, T defaultValue, Parser<T> parser) {
        if (str == null)
            return defaultValue;
        try {
            return parser.parse(str);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    private Float getRemoteFloat(String key) {
        if (remoteConfig == null)
            return null;
        return remoteConfig.getFloat(key);
    }

    private Integer getRemoteInt(String key) {
        if (remoteConfig == null)
            return null;
        return remoteConfig.getInteger(key);
    }

    private Long getRemoteLong(String key) {
        if (remoteConfig == null)
            return null;
        return remoteConfig.getLong(key);
    }

    /**
     * Tries the key as given and then with a persist. prefix; an empty value counts as unset.
     * Called only after systemProps has been checked non-null.
     */
    private String getSystemProperty(String key) {
        String value;
        value = systemProps.read(key);
        if (value != null && !value.isEmpty())
            return value;
        value = systemProps.read("persist." + key);
        if (value != null && !value.isEmpty())
            return value;
        return null;
    }

    // remote config first, then system properties, file properties, string resources and build tunables
    private String lookupRaw(String key, String key2) {
        // Remote config and file properties use the bare key, while system properties and string
        // resources use the PREFIX key. key2 is consulted only as a system property, ahead of the
        // prefixed one.
        String value;
        if (remoteConfig != null) {
            value = remoteConfig.getString(key);
            if (value != null)
                return value;
        }
        if (systemProps != null) {
            if (!key2.isEmpty()) {
                value = getSystemProperty(key2);
                if (value != null)
                    return value;
            }
            value = getSystemProperty(PREFIX + key);
            if (value != null)
                return value;
        }
        if (fileProps != null) {
            value = fileProps.getProperty(key);
            if (value != null)
                return value;
        }
        if (secureStore != null) {
            value = secureStore.getString(PREFIX + key);
            if (value != null)
                return value;
        }
        // Tunables are tried with a tunable. prefix before the bare key.
        value = Tunables.get("tunable." + key, null);
        if (value != null)
            return value;
        return Tunables.get(key, null);
    }

    public double getDouble(String key, double defaultValue, double minValue, double maxValue) {
        // A remote typed value is returned directly. Only a value from the string chain or the
        // default is clamped, e.g. a range of 0 to 10 turns a parsed 20 into 10.
        Double override = getRemoteDouble(key);
        if (override != null)
            return override;
        return MathUtils.clamp(getParsed(key, defaultValue, DOUBLE_PARSER), minValue, maxValue);
    }

    public float getFloat(String key, float defaultValue, float minValue, float maxValue) {
        Float override = getRemoteFloat(key);
        if (override != null)
            return override;
        return MathUtils.clampFloat(getParsed(key, defaultValue, FLOAT_PARSER), minValue, maxValue);
    }

    public int getInt(String key, int defaultValue) {
        Integer override = getRemoteInt(key);
        if (override != null)
            return override;
        return getParsed(key, defaultValue, INT_PARSER);
    }

    public int getIntInRange(String key, int defaultValue, int minValue, int maxValue) {
        // Clamps after getInt, so a remote override is clamped here too.
        return MathUtils.clampInt(getInt(key, defaultValue), minValue, maxValue);
    }

    public long getLong(String key, long defaultValue) {
        Long override = getRemoteLong(key);
        if (override != null)
            return override;
        return getParsed(key, defaultValue, LONG_PARSER);
    }

    public long getLongInRange(String key, long defaultValue, long minValue, long maxValue) {
        return MathUtils.clampLong(getLong(key, defaultValue), minValue, maxValue);
    }

    public String getString(String key, String key2, String defaultValue) {
        return getOr(key, key2, defaultValue, STRING_PARSER);
    }

    /**
     * A remote typed boolean wins; otherwise key and key2 go through the string chain.
     */
    public boolean getBoolean(String key, String key2, boolean defaultValue) {
        Boolean value = getRemoteBoolean(key);
        if (value != null)
            return value;
        return getOr(key, key2, defaultValue, BOOLEAN_PARSER);
    }

    /**
     * Builds a snapshot in insertion order: build tunables under build: with the tunable. prefix
     * removed, e.g. tunable.foo becomes build:foo, then file properties under file:, then remote
     * preferences under pref: sorted by key. Tunables without the prefix are left out.
     */
    public Map<String, ?> getAll() {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        Map<String, String> tunables = Tunables.getAll();
        Map<String, ?> prefs = remoteConfig != null ? remoteConfig.getAll() : Collections.<String, Object>emptyMap();
        for (Map.Entry<String, String> entry : tunables.entrySet()) {
            if (!entry.getKey().startsWith("tunable."))
                continue;
            result.put("build:" + entry.getKey().substring("tunable.".length()), entry.getValue());
        }
        if (fileProps != null) {
            Enumeration<?> names = fileProps.propertyNames();
            while (names.hasMoreElements()) {
                String key = names.nextElement().toString();
                result.put("file:" + key, fileProps.getProperty(key));
            }
        }
        List<String> keys = new ArrayList<String>(prefs.keySet());
        Collections.sort(keys);
        for (String pref : keys)
            result.put("pref:" + pref, prefs.get(pref).toString());
        return result;
    }

    public synchronized void init(Context2 context, String filename) {
        // Only null sources are filled, so repeated calls keep existing ones. Remote config is
        // kept only when opening the file succeeds, so a failed open leaves it null and a later
        // call tries again.
        if (remoteConfig == null) {
            Preferences prefs = Preferences.create(context);
            if (prefs.open(filename))
                remoteConfig = prefs;
        }
        if (secureStore == null)
            secureStore = StringResourceProvider.create(context);
        if (sharedStore == null)
            sharedStore = FilesDirProvider.create(context);
        if (settingsStore == null)
            settingsStore = LocationPermissionProvider.create(context);
        // System and file properties exist only when their build flags allow them.
        if (systemProps == null && BuildConfig.SYSTEM_PROPS_ENABLED)
            systemProps = PropertyReader.create();
        if (fileProps == null && BuildConfig.FILE_PROPS_ENABLED)
            fileProps = new Properties();
    }

}
