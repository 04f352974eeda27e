/*
 * Stores typed preference values in Android SharedPreferences, prefixing each key with the realm
 * string given to open. open must succeed before any other accessor, because checkOpen throws
 * IllegalStateException while prefs is null. Writes go through an editor with apply, and reads
 * first test presence, returning null for absent keys or for values stored under another type.
 * Doubles are kept as strings and parsed back, and getAll strips the realm prefix from matching
 * entries.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import build.BuildConfig;
import app.context.AndroidFactory;
import app.context.Context2;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

final class PreferencesImpl extends Preferences {

    /**
     * Unwrapped in the constructor by a cast, so a Context2 that is not an AndroidFactory makes
     * construction fail with ClassCastException.
     */
    private final Context context;
    /**
     * Null until open succeeds; checkOpen treats null as the closed state.
     */
    private SharedPreferences prefs;
    /**
     * Joined to keys with no separator: realm "ui" and key "color" are stored as "uicolor".
     */
    private String keyPrefix;

    public PreferencesImpl(final Context2 context) {
        this.context = ((AndroidFactory) context).getContext();
    }

    private void checkOpen() {
        if (prefs == null) {
            throw new IllegalStateException("called while closed");
        }
    }

    private boolean hasKey(final String key) {
        return prefs.contains(key);
    }

    private String qualifyKey(final String key) {
        return keyPrefix + key;
    }

    /**
     * The open check runs first, so a closed instance throws IllegalStateException even when the
     * key is also invalid.
     */
    private void checkKey(final String key) {
        checkOpen();
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("key must not be null or empty");
        }
    }

    @Override
    protected Preferences forContext(final Context2 context) {
        return new PreferencesImpl(context);
    }

    @Override
    public Map<String, ?> getAll() {

        checkOpen();

        final Map<String, Object> result = new HashMap<String, Object>();
        for (final Entry<String, ?> entry : prefs.getAll().entrySet()) {
            final String key = entry.getKey();
            // With realm "ui", a stored entry "uicolor" is returned under the key "color".
            if (key.startsWith(keyPrefix)) {
                result.put(key.substring(keyPrefix.length()), entry.getValue());
            }
        }

        return result;

    }

    @Override
    public boolean open(final String realm) {
        
        // The realm is checked before the store is touched, so an invalid realm leaves any earlier
        // state unchanged.
        if (realm == null || realm.length() == 0) {
            throw new IllegalArgumentException("realm must not be null or empty");
        }
        
        try {
            // A missing, empty or "default" name selects the default shared preferences.
            final String name = BuildConfig.preferencesName;
            prefs = name == null || name.isEmpty() || name.equals("default") ? PreferenceManager
                    .getDefaultSharedPreferences(context) : context.getSharedPreferences(name,
                    Context.MODE_PRIVATE);
        } catch (final RuntimeException e) {
            // On failure keyPrefix is not updated and prefs keeps whatever value it had before.
            return false;
        }

        keyPrefix = realm;
        return true;
    }

    @Override
    public boolean putDouble(final String key, final double value) {
        
        // Doubles are stored in their string form.
        return putString(key, Double.toString(value));
    }

    @Override
    public boolean putLong(final String key, final long value) {
        
        checkKey(key);
        // apply queues the write without waiting for it to reach disk, so true does not confirm
        // persistence.
        prefs.edit().putLong(qualifyKey(key), value).apply();
        return true;
    }

    @Override
    public boolean putString(final String key, final String value) {
        
        checkKey(key);
        prefs.edit().putString(qualifyKey(key), value).apply();
        return true;
    }

    @Override
    public String getString(final String key) {
        
        checkKey(key);
        
        final String qualKey = qualifyKey(key);
        // The presence check tells a missing key apart from a stored value, which the default
        // arguments below cannot do.
        if (!hasKey(qualKey)) {
            return null;
        }

        try {
            return prefs.getString(qualKey, null);
        } catch (final ClassCastException e) {
            return null;
        }
    }
    
    @Override
    public Boolean getBoolean(final String key) {
        
        checkKey(key);
        
        final String qualKey = qualifyKey(key);
        if (!hasKey(qualKey)) {
            return null;
        }

        try {
            // The false default never reaches the caller, because missing keys are handled above;
            // a value of another type throws ClassCastException and yields null.
            return prefs.getBoolean(qualKey, false);
        } catch (final ClassCastException e) {
            return null;
        }
    }

    @Override
    public Double getDouble(final String key) {

        try {
            // getString performs the key checks; a value such as "abc" stored with putString fails
            // to parse and yields null.
            final String value = getString(key);
            return value == null ? null : Double.parseDouble(value);
        } catch (final NumberFormatException e) {
            // Ignore.
        }

        return null;
    }
    
    @Override
    public Float getFloat(final String key) {

        checkKey(key);
        
        final String qualKey = qualifyKey(key);
        if (!hasKey(qualKey)) {
            return null;
        }

        try {
            // A value written by putDouble is a string, so reading it here ends in the
            // ClassCastException branch and returns null.
            return prefs.getFloat(qualKey, 0);
        } catch (final ClassCastException e) {
            return null;
        }
    }
    
    @Override
    public Integer getInteger(final String key) {

        checkKey(key);
        
        final String qualKey = qualifyKey(key);
        if (!hasKey(qualKey)) {
            return null;
        }

        try {
            return prefs.getInt(qualKey, 0);
        } catch (final ClassCastException e) {
            return null;
        }
    }
    
    @Override
    public Long getLong(final String key) {

        checkKey(key);
        
        final String qualKey = qualifyKey(key);
        if (!hasKey(qualKey)) {
            return null;
        }

        try {
            return prefs.getLong(qualKey, 0);
        } catch (final ClassCastException e) {
            return null;
        }
    }

    @Override
    public void remove(final String key) {
        
        checkKey(key);
        prefs.edit().remove(qualifyKey(key)).apply();
    }

    @Override
    public String toString() {
        return getBackendName();
    }

    public String getBackendName() {
        return "androidNative:PreferencesImpl";
    }
}
