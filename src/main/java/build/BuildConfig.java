package build;

/** Build constants of the location engine (not Android's generated BuildConfig). */
public final class BuildConfig {

    public static final String VERSION = "1.0";
    public static final String PROTOCOL_VERSION = "1";
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_LOGGING = false;
    public static final boolean VERBOSE_LOGGING = false;
    public static final boolean PROFILING = false;
    public static final String LOG_TAG = "WPS";
    public static final String CLIENT_ID = "";
    /** "default" selects the default shared preferences. */
    public static final String preferencesName = "default";
    public static final String PREFS_PREFIX = "";
    /** Prefix of the engine's keys among system properties and string resources. */
    public static final String PROPERTY_PREFIX = "wps.";
    /** Name of the preferences realm that holds settings pushed from the server. */
    public static final String SETTINGS_SOURCE = "settings";
    public static final boolean SYSTEM_PROPS_ENABLED = true;
    public static final boolean FILE_PROPS_ENABLED = false;
    public static final boolean CDMA_ENABLED = true;
    /** Whether a positioning file's footer digest is checked against its realm. */
    public static final boolean checkFooter = true;
    /** A hidden WifiManager method that returns scan results, or null to use getScanResults(). */
    public static final String scanResultsMethodName = null;

    private BuildConfig() {
    }

    public static String describe() {
        return "version " + VERSION + ", protocol " + PROTOCOL_VERSION;
    }
}
