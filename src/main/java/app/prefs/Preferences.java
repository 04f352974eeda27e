package app.prefs;

import java.util.Map;

/**
 * Preferences API.
 */
public abstract class Preferences {
    private static Preferences instance;

    /**
     * Returns a new PreferencesImpl while instance is null; otherwise asks that instance for one
     * bound to the given context. Either way, open must succeed before any other call.
     */
    public static Preferences create(final app.context.Context2 context) {
        if (instance == null) {
            return new PreferencesImpl(context);
        } else {
            return instance.forContext(context);
        }
    }

    /**
     * Implementations return a new, unopened instance for the context.
     */
    protected abstract Preferences forContext(app.context.Context2 context);

    /**
     * 
     * @return map of the entries stored under the current realm, keyed without the realm prefix
     */
    public abstract Map<String, ?> getAll();

    /**
     * 
     * @param realm prefix for all keys handled by this instance
     * @return <code>true</code> if preferences store could be opened; <code>false</code> otherwise
     */
    public abstract boolean open(String realm);

    /**
     * @return <code>true</code> once the value has been stored
     */
    public abstract boolean putDouble(String key, double value);

    /**
     * @return <code>true</code> once the value has been stored
     */
    public abstract boolean putLong(String key, long value);

    /**
     * Sets a string preference value.
     * 
     * @return <code>true</code> once the value has been stored
     */
    public abstract boolean putString(String key, String value);

    /**
     * 
     * @return preference value or <code>null</code> if not set
     */
    public abstract String getString(String key);

    /**
     * 
     * @return preference value or <code>null</code> if not set
     */
    public abstract Boolean getBoolean(String key);

    /**
     * 
     * @return preference value or <code>null</code> if not set
     */
    public abstract Double getDouble(String key) ;

    /**
     * 
     * @return preference value or <code>null</code> if not set
     */
    public abstract Float getFloat(String key);
    
    /**
     * 
     * @return preference value or <code>null</code> if not set
     */
    public abstract Integer getInteger(String key);

    /**
     * 
     * @return preference value or <code>null</code> if not set
     */
    public abstract Long getLong(String key);

    /**
     * Removes only the key under the current realm.
     */
    public abstract void remove(String key);
}
