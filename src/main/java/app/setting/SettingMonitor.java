/*
 * Abstract contract for reading device settings as integers or strings and for watching a chosen
 * set of them, with listener handling inherited from AbstractListenable.
 */
package app.setting;

import app.geo.AbstractListenable;

import app.context.Context2;

import java.util.Set;

public abstract class SettingMonitor extends AbstractListenable {

    public enum Setting {
        AIRPLANE_MODE_ON,
        WIFI_ON,
        WIFI_SCAN_ALWAYS_AVAILABLE,
        WIFI_SCAN_THROTTLE_ENABLED,
        BLUETOOTH_ON,
        BLE_SCAN_ALWAYS_AVAILABLE,
        LOCATION_MODE,
        LOCATION_PROVIDERS_ALLOWED,
        HIDDEN_API_POLICY,
        STAMINA_MODE,
        SKYHOOK_LOCATION_ENABLED
    }

    private static SettingMonitor instance;

    /**
     * While instance is null each call builds a fresh SettingMonitorImpl; once it is set,
     * instance.createMonitor chooses the implementation instead.
     */
    public static SettingMonitor create(Context2 context) {
        return instance == null
                ? new SettingMonitorImpl(context)
                : instance.createMonitor(context);
    }

    public abstract Integer getInt(Setting setting);

    public abstract String getString(Setting setting);

    protected abstract SettingMonitor createMonitor(Context2 context);

    public abstract void startMonitoring(Set<Setting> changedSettings);

}
