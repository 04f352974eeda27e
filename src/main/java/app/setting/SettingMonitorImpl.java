/*
 * Reads Android system settings through the app's ContentResolver and watches a chosen set of them
 * for changes. keyFor maps each Setting to a key and a table (Global or Secure), and getUri turns
 * that pair into an observer URI. When a change arrives, toSetting maps the key back.
 * startMonitoring registers one shared ContentObserver per setting, and its callback goes through
 * HandlerExecutor to notifyChanged, which records the setting and notifies listeners. The hidden
 * API policy key depends on the platform and is fixed once at construction.
 */
package app.setting;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.diagnostics.Logger2;
import app.diagnostics.TelemetryDispatcher;
import app.diagnostics.TelemetryMaps;
import app.environment.AppInfo;
import app.geo.Pair;
import app.context.AndroidFactory;
import app.context.Context2;
import app.scheduler.HandlerExecutor;

import java.util.HashSet;
import java.util.Set;

public class SettingMonitorImpl extends SettingMonitor {

    /**
     * Decides which Settings class, Global or Secure, a key is read from and observed in.
     */
    private enum SettingsTable {
        GLOBAL,
        SECURE
    }

    private final Logger2 logger = Logger2.create("WPS.SPI.DeviceSettingsImpl");

    private final ContentResolver resolver;

    /**
     * One observer instance is registered for every watched URI, so a single unregister call
     * detaches all of them. onChange takes the URI's last path segment as the settings key and
     * posts the mapping and notification. A URI without a last segment is dropped, and a key that
     * toSetting does not know throws inside the posted task.
     */
    private final ContentObserver observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            final String lastSegment = uri.getLastPathSegment();
            if (lastSegment != null) {
                HandlerExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyChanged(toSetting(lastSegment));
                    }
                });
            }
        }
    };

    /**
     * Settings reported since the last startMonitoring call. startMonitoring clears it and
     * notifyChanged adds to it, both under the instance lock.
     */
    private Set<Setting> changedSettings = new HashSet<>();

    private boolean started;

    /**
     * Computed once in the constructor and shared by keyFor and toSetting, so both directions of
     * the mapping agree on the same key.
     */
    private final String hiddenApiKey;

    /**
     * The context must be an AndroidFactory or the cast fails. Construction also fails if
     * hiddenApiPolicyKey cannot determine the target SDK.
     */
    public SettingMonitorImpl(Context2 context) {
        resolver = (((AndroidFactory) context)).getContext().getContentResolver();

        hiddenApiKey = hiddenApiPolicyKey(context);
    }

    /**
     * Inverse of keyFor; for example "location_mode" yields LOCATION_MODE. The hidden API key is
     * not a compile-time constant, so it cannot be a case label and is compared in the default
     * branch instead. Any other key throws IllegalArgumentException.
     */
    private Setting toSetting(String key) {
        switch (key) {
            case "airplane_mode_on":
                return Setting.AIRPLANE_MODE_ON;
            case "wifi_on":
                return Setting.WIFI_ON;
            case "wifi_scan_always_enabled":
                return Setting.WIFI_SCAN_ALWAYS_AVAILABLE;
            case "wifi_scan_throttle_enabled":
                return Setting.WIFI_SCAN_THROTTLE_ENABLED;
            case "bluetooth_on":
                return Setting.BLUETOOTH_ON;
            case "ble_scan_always_enabled":
                return Setting.BLE_SCAN_ALWAYS_AVAILABLE;
            case "location_mode":
                return Setting.LOCATION_MODE;
            case "location_providers_allowed":
                return Setting.LOCATION_PROVIDERS_ALLOWED;
            case "somc.stamina_mode":
                return Setting.STAMINA_MODE;
            case "skyhook_location_enabled":
                return Setting.SKYHOOK_LOCATION_ENABLED;
            default:
                if (key.equals(hiddenApiKey)) {
                    return Setting.HIDDEN_API_POLICY;
                }
                throw new IllegalArgumentException("unrecognized setting: " + key);
        }
    }

    /**
     * Each key here must have a matching case in toSetting, or a change to that setting would be
     * reported as unrecognized.
     */
    private Pair<String, SettingsTable> keyFor(Setting setting) {
        switch (setting) {
            case AIRPLANE_MODE_ON:
                return Pair.of("airplane_mode_on", SettingsTable.GLOBAL);
            case WIFI_ON:
                return Pair.of("wifi_on", SettingsTable.GLOBAL);
            case WIFI_SCAN_ALWAYS_AVAILABLE:
                return Pair.of("wifi_scan_always_enabled", SettingsTable.GLOBAL);
            case WIFI_SCAN_THROTTLE_ENABLED:
                return Pair.of("wifi_scan_throttle_enabled", SettingsTable.GLOBAL);
            case BLUETOOTH_ON:
                return Pair.of("bluetooth_on", SettingsTable.GLOBAL);
            case BLE_SCAN_ALWAYS_AVAILABLE:
                return Pair.of("ble_scan_always_enabled", SettingsTable.GLOBAL);
            case LOCATION_MODE:
                return Pair.of("location_mode", SettingsTable.SECURE);
            case LOCATION_PROVIDERS_ALLOWED:
                return Pair.of("location_providers_allowed", SettingsTable.SECURE);
            case STAMINA_MODE:
                return Pair.of("somc.stamina_mode", SettingsTable.SECURE);
            case SKYHOOK_LOCATION_ENABLED:
                return Pair.of("skyhook_location_enabled", SettingsTable.SECURE);
            case HIDDEN_API_POLICY:
                return Pair.of(hiddenApiKey, SettingsTable.GLOBAL);
            default:
                throw new IllegalArgumentException("unrecognized setting: " + setting);
        }
    }

    /**
     * On API 29 and up the key is fixed. Below that it depends on the app's target SDK: on an API
     * 28 device, target 30 gives "hidden_api_policy_p_apps" and target 27 gives
     * "hidden_api_policy_pre_p_apps". A missing target SDK throws rather than picking one.
     */
    private static String hiddenApiPolicyKey(Context2 context) {
        if (Build.VERSION.SDK_INT >= 29) {
            return "hidden_api_policy";
        }

        AppInfo appInfo = AppInfo.create(context);

        Integer targetSdkVersion = appInfo.getTargetSdkVersion();
        if (targetSdkVersion == null) {
            throw new RuntimeException("Failed to retrieve the target API version");
        } else {
            return targetSdkVersion >= 28 ? "hidden_api_policy_p_apps" : "hidden_api_policy_pre_p_apps";
        }
    }

    // Global settings are always read from Settings.Global.
    private static boolean isAvailable() {
        return true;
    }

    /**
     * For example WIFI_ON is in the Global table and yields Settings.Global.getUriFor("wifi_on").
     */
    private Uri getUri(Setting setting) {
        Pair<String, SettingsTable> keyAndTable = keyFor(setting);

        String key = keyAndTable.first;

        switch (keyAndTable.second) {
            case GLOBAL:
                return isAvailable() ? Settings.Global.getUriFor(key) : Settings.System.getUriFor(key);
            case SECURE:
                return Settings.Secure.getUriFor(key);
            default:
                throw new IllegalArgumentException("unrecognized setting: " + setting);
        }
    }

    /**
     * Synchronized with startMonitoring so recording a change cannot interleave with the clearing
     * of changedSettings. It runs from the task the observer posts.
     */
    private synchronized void notifyChanged(Setting setting) {
        if (logger.isDebugEnabled()) {
            logger.debug("value %s changed", setting);
        }

        if (TelemetryDispatcher.isEnabled()) {
            TelemetryDispatcher.dispatch(TelemetryMaps.deviceSettingChanged(setting.toString()));
        }

        changedSettings.add(setting);
        notifyListener();
    }

    @Override
    public Integer getInt(Setting setting) {
        Pair<String, SettingsTable> keyAndTable = keyFor(setting);

        Integer value = null;
        // The platform getInt calls throw SettingNotFoundException when the key is absent or its
        // value is not an integer. That case returns null and skips the log and telemetry.
        try {
            switch (keyAndTable.second) {
                case GLOBAL:
                    value = isAvailable() ? Settings.Global.getInt(resolver, keyAndTable.first) : Settings.System.getInt(resolver, keyAndTable.first);
                    break;
                case SECURE:
                    value = Settings.Secure.getInt(resolver, keyAndTable.first);
                    break;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("read int value %s: %d", setting, value);
            }

            if (TelemetryDispatcher.isEnabled()) {
                TelemetryDispatcher.dispatch(TelemetryMaps.deviceSettingRead(setting.toString(), value));
            }

            return value;
        } catch (Settings.SettingNotFoundException ignore) {
            return null;
        }
    }

    @Override
    protected SettingMonitor createMonitor(Context2 context) {
        return new SettingMonitorImpl(context);
    }

    @Override
    public synchronized void startMonitoring(Set<Setting> changedSettings) {
        // Unregistering first keeps the observer from staying attached to URIs left out of the new
        // set. The parameter shadows the field: the set passed in lists the settings to watch,
        // while this.changedSettings is the record being reset.
        stopMonitoring();

        this.changedSettings.clear();

        for (Setting setting : changedSettings) {
            // notifyForDescendants is false, so only the exact setting URI triggers onChange. An
            // empty set registers nothing but still marks the monitor as started.
            resolver.registerContentObserver(getUri(setting), false, observer);
        }

        started = true;

        if (logger.isDebugEnabled()) {
            logger.debug("started monitoring for: " + changedSettings);
        }
    }

    @Override
    public String getString(Setting setting) {
        Pair<String, SettingsTable> keyAndTable = keyFor(setting);

        // Unlike getInt, an absent key is not an error here: the value stays null and is still
        // logged and sent to telemetry.
        String value = null;
        switch (keyAndTable.second) {
            case GLOBAL:
                value = isAvailable() ? Settings.Global.getString(resolver, keyAndTable.first) : Settings.System.getString(resolver, keyAndTable.first);
                break;
            case SECURE:
                value = Settings.Secure.getString(resolver, keyAndTable.first);
                break;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("read string value %s: %s", setting, value);
        }

        if (TelemetryDispatcher.isEnabled()) {
            TelemetryDispatcher.dispatch(TelemetryMaps.deviceSettingRead(setting.toString(), value));
        }

        return value;
    }

    /**
     * The started flag makes repeated calls do nothing until startMonitoring registers the
     * observer again.
     */
    public void stopMonitoring() {
        if (started) {
            resolver.unregisterContentObserver(observer);
            started = false;
            logger.debug("stopped monitoring");
        }
    }
}
