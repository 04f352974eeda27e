/*
 * Tracks power source, screen state, idle mode, battery saver, this app's process importance and
 * its battery-optimization exemption, notifying the listener on changes. start seeds the current
 * values and registers one receiver; each broadcast is reposted to HandlerExecutor and routed by
 * action to an update method, and the listener is notified only when that method reports a change.
 * Every update method compares old and new values, logs and sends telemetry on change, then stores
 * the new one. updateAppState is polled by callers, not driven by broadcasts, and stop unregisters
 * the receiver.
 */
package wps.spi;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import java.lang.reflect.Method;
import java.util.List;

import app.config2.XpsConfig;
import app.context.AndroidFactory;
import app.context.Context2;
import app.diagnostics.Logger2;
import app.diagnostics.MapHelpers;
import app.diagnostics.TelemetryDispatcher;
import app.scheduler.HandlerExecutor;

/**
 * A {@code PowerStatus} implementation for Android.
 *
 */
public final class PowerStatusImpl extends PowerStatus {
    private final Logger2 log = Logger2.create("WPS.SPI.PowerStatusImpl");
    private final Context context;
    private final PowerManager powerManager;
    private final ActivityManager activityManager;

    /**
     * Reflective handle for isLightDeviceIdleMode, null below Android 7 or when the method is not
     * found; when null, light idle is never reported and its broadcast is not subscribed.
     */
    private final Method lightIdleMethod;
    /**
     * The state fields are written from start and from posted receiver tasks and read through the
     * getters, hence volatile.
     */
    private volatile PowerSource powerSource;
    private volatile ScreenState screenState;
    private volatile PowerSavingMode powerSavingMode;
    private volatile SaverState batterySaverState;
    /**
     * -1 means unknown; readAppImportance also yields -1 when it cannot single out one process.
     */
    private volatile int appImportance;
    private volatile boolean batteryWhitelisted;
    /**
     * Guards start and stop so the receiver is registered at most once and unregistered only while
     * registered.
     */
    private boolean listening;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // State updates and listener calls run on HandlerExecutor rather than on the broadcast
            // thread; the captured intent carries the action to route.
            HandlerExecutor.post(new Runnable() {
                @Override
                public void run() {
                    if (handleIntent(intent)) {
                        notifyListener();
                    }
                }
            });
        }
    };

    public PowerStatusImpl(Context2 scheduler) {
        this.context = ((AndroidFactory) scheduler).getContext();
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looked up once here so isLightIdleMode does not repeat the reflective search on every
        // idle broadcast.
        this.lightIdleMethod = findLightIdleMethod();
        this.powerSource = PowerSource.UNKNOWN;
        this.screenState = ScreenState.UNKNOWN;
        this.powerSavingMode = PowerSavingMode.UNKNOWN;
        this.batterySaverState = SaverState.UNKNOWN;
        this.appImportance = -1;
        this.batteryWhitelisted = false;
    }

    @Override
    public PowerStatus copyFor(Context2 scheduler) {
        return new PowerStatusImpl(scheduler);
    }

    @Override
    public boolean updateAppState() {
        if (!isIdleSupported()) {
            return false;
        }

        // Both values are read fresh on every call; the old values are kept only to decide whether
        // to log and send telemetry.
        int newAppImportance = readAppImportance();
        boolean newWhitelistState = isBatteryOptimizationIgnored();

        // After construction or start the old value is -1, so the first known importance always
        // counts as a change and is reported.
        if (appImportance != newAppImportance) {
            if (log.isDebugEnabled()) {
                log.debug("app importance changed from %s (%d) to %s (%d)",
                        appImportanceName(appImportance), appImportance,
                        appImportanceName(newAppImportance), newAppImportance);
            }

            if (TelemetryDispatcher.isEnabled()) {
                TelemetryDispatcher.dispatch(MapHelpers.timedEntry("appImportance", appImportanceName(newAppImportance)));
            }
        }

        if (batteryWhitelisted != newWhitelistState) {
            if (log.isDebugEnabled()) {
                log.debug("battery optimization exemption changed from %s to %s", batteryWhitelisted, newWhitelistState);
            }

            if (TelemetryDispatcher.isEnabled()) {
                TelemetryDispatcher.dispatch(MapHelpers.timedEntry("batteryOptimizationWhitelist", newWhitelistState));
            }
        }

        appImportance = newAppImportance;
        batteryWhitelisted = newWhitelistState;

        // For example, importance 125 (FOREGROUND_SERVICE) without exemption returns true, while
        // 100 (FOREGROUND) without exemption returns false.
        return appImportance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
                || batteryWhitelisted;
    }

    @Override
    public void stop() {
        if (!listening) {
            return;
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // the listening check above prevents.
        context.unregisterReceiver(receiver);
        listening = false;
        log.debug("stopped listening to power status updates");
    }

    @Override
    public void start() {
        if (listening) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        // With an override, no battery broadcasts are subscribed; the configured name must match a
        // PowerSource constant or valueOf throws, and the listener is notified at once because no
        // broadcast will report it.
        if (!XpsConfig.isOverridePowerSource()) {
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // Reset to UNKNOWN so the sticky ACTION_BATTERY_CHANGED delivered on registration
            // counts as a change and notifies.
            this.powerSource = PowerSource.UNKNOWN;
        } else {
            this.powerSource = PowerSource.valueOf(XpsConfig.getPowerSource());
            notifyListener();
        }

        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Read directly because screen broadcasts arrive only on transitions, so none would report
        // the current state.
        this.screenState = powerManager.isScreenOn() ? ScreenState.ON : ScreenState.OFF;

        if (isIdleSupported()) {
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            if (lightIdleMethod != null) {
                // Subscribed only when the reflective method exists, so every light-idle broadcast
                // can be read back through it.
                filter.addAction("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED");
            }
        }

        if (isPowerSaveSupported()) {
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        }

        // Resetting before the update calls makes them see UNKNOWN as the old value, report a
        // change and emit the initial telemetry; their results are ignored, so start itself does
        // not notify for these.
        this.appImportance = -1;
        this.batteryWhitelisted = false;
        this.powerSavingMode = PowerSavingMode.UNKNOWN;

        updatePowerSaving();

        this.batterySaverState = SaverState.UNKNOWN;

        updateBatterySaver();

        // Registration comes last, so broadcasts handled afterwards compare against fully seeded
        // state.
        context.registerReceiver(receiver, filter);
        listening = true;

        log.debug("started listening to power status updates (Android API %d)", Build.VERSION.SDK_INT);
    }

    @Override
    public ScreenState getScreenState() {
        return screenState;
    }

    @Override
    public PowerSavingMode getPowerSavingMode() {
        return powerSavingMode;
    }

    @Override
    public LocationPowerMode getLocationMode() {
        // getLocationPowerSaveMode exists only from API 28; earlier versions report NONE.
        if (isApi28OrLater()) {
            return locationModeFor(powerManager.getLocationPowerSaveMode());
        }
        return LocationPowerMode.NONE;
    }

    private boolean updateBatterySaver() {
        if (!isPowerSaveSupported()) {
            return false;
        }
        SaverState newSaverState = getBatterySaverState();
        if (batterySaverState == newSaverState) {
            return false;
        }

        // Fetched only to log and report alongside a saver change; it is not stored.
        LocationPowerMode locationMode = getLocationMode();
        if (log.isDebugEnabled()) {
            log.debug("battery saver state changed from %s to %s", batterySaverState, newSaverState);
            log.debug("location power mode: %s", locationMode);
        }

        if (TelemetryDispatcher.isEnabled()) {
            TelemetryDispatcher.dispatch(MapHelpers.timedEntry("batterySaver", newSaverState.toString()));
            // UNKNOWN comes from an unrecognized platform constant and is not sent.
            if (locationMode != LocationPowerMode.UNKNOWN) {
                TelemetryDispatcher.dispatch(MapHelpers.timedEntry("locationPowerSaveMode", locationMode.toString()));
            }
        }

        this.batterySaverState = newSaverState;
        return true;
    }

    @Override
    public PowerSource getPowerSource() {
        return powerSource;
    }

    private Method findLightIdleMethod() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null;
        }
        try {
            // getDeclaredMethod finds only methods declared on the runtime PowerManager class
            // itself, not inherited ones.
            return powerManager.getClass().getDeclaredMethod("isLightDeviceIdleMode");
        } catch (NoSuchMethodException e) {
            log.error("isLightDeviceIdleMode was not found", e);
        }
        return null;
    }

    private boolean updatePowerSaving() {
        if (!isIdleSupported()) {
            return false;
        }
        // Deep idle takes precedence over light idle, so a device in both reports DEEP.
        PowerSavingMode newPowerSavingMode = readPowerSavingMode();
        if (this.powerSavingMode == newPowerSavingMode) {
            return false;
        }
        if (log.isDebugEnabled()) {
            log.debug("power saving mode changed from %s to %s", powerSavingMode, newPowerSavingMode);
        }

        if (TelemetryDispatcher.isEnabled()) {
            TelemetryDispatcher.dispatch(MapHelpers.timedEntry("powerSaving", newPowerSavingMode.toString()));
        }

        powerSavingMode = newPowerSavingMode;
        return true;
    }

    private static boolean isApi28OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    private static boolean isIdleSupported() {
        return true;
    }

    private static boolean isPowerSaveSupported() {
        return true;
    }

    private boolean handleIntent(Intent intent) {
        String action = intent.getAction();
        // A broadcast without an action is ignored and causes no notification.
        if (action == null) {
            return false;
        }
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            return updatePowerSource(intent);
        }
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            return updateScreenState(ScreenState.ON);
        }
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            return updateScreenState(ScreenState.OFF);
        }
        // Both idle broadcasts re-read the whole mode, so a light-to-deep move shows up as a
        // single change.
        if (action.equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) ||
                action.equals("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED")) {
            return updatePowerSaving();
        }
        if (action.equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
            return updateBatterySaver();
        }
        log.error("unknown action: " + action);
        return false;
    }

    private boolean updatePowerSource(Intent intent) {
        // A missing extra defaults to -1, which powerSourceFor maps to UNKNOWN.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        PowerSource newPowerSource = powerSourceFor(plugged);
        if (powerSource == newPowerSource) {
            // No update needed
            return false;
        }

        if (log.isDebugEnabled()) {
            log.debug("power source changed from %s to %s", powerSource, newPowerSource);
        }

        if (TelemetryDispatcher.isEnabled()) {
            TelemetryDispatcher.dispatch(MapHelpers.timedEntry("powerSource", newPowerSource.toString()));
        }

        powerSource = newPowerSource;
        return true;
    }

    private static PowerSource powerSourceFor(int plugged) {
        // For example, plugged 0 gives BATTERY, AC or USB gives EXTERNAL, and any other value,
        // including -1 or wireless, gives UNKNOWN.
        switch (plugged) {
            case 0:
                return PowerSource.BATTERY;
            case BatteryManager.BATTERY_PLUGGED_AC:
            case BatteryManager.BATTERY_PLUGGED_USB:
                return PowerSource.EXTERNAL;
        }
        return PowerSource.UNKNOWN;

    }

    private boolean updateScreenState(ScreenState newScreenState) {
        if (this.screenState == newScreenState) {
            return false;
        }

        if (log.isDebugEnabled()) {
            log.debug("screen state changed from %s to %s", this.screenState, newScreenState);
        }

        if (TelemetryDispatcher.isEnabled()) {
            TelemetryDispatcher.dispatch(MapHelpers.timedEntry("screen", newScreenState.toString()));
        }

        this.screenState = newScreenState;
        return true;
    }

    private int readAppImportance() {
        List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();

        // A null list or one with other than exactly one entry gives -1, so importance is read
        // only when the query returns a single process.
        if (list == null || list.size() != 1) {
            return -1;
        }

        return list.get(0).importance;
    }

    private boolean isBatteryOptimizationIgnored() {
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    // Names of the RunningAppProcessInfo importance levels
    private static String appImportanceName(int importance) {
        // Values not listed render as UNKNOWN(n), for example -1 gives UNKNOWN(-1).
        switch (importance) {
            case 100:
                return "FOREGROUND";
            case 125:
                return "FOREGROUND_SERVICE";
            case 130:
                return "PERCEPTIBLE_PRE_26";
            case 150:
                return "TOP_SLEEPING_PRE_28";
            case 200:
                return "VISIBLE";
            case 230:
                return "PERCEPTIBLE";
            case 325:
                return "TOP_SLEEPING";
            case 400:
                return "CACHED";
            case 500:
                return "EMPTY";
            case 1000:
                return "GONE";
        }
        return "UNKNOWN(" + importance + ")";
    }

    public SaverState getBatterySaverState() {
        if (isPowerSaveSupported()) {
            // This never yields UNKNOWN, so the first updateBatterySaver after start always
            // reports a change.
            return powerManager.isPowerSaveMode() ? SaverState.ON : SaverState.OFF;
        }
        return SaverState.OFF;
    }

    private PowerSavingMode readPowerSavingMode() {
        if (powerManager.isDeviceIdleMode()) {
            return PowerSavingMode.DEEP;
        }
        if (isLightIdleMode()) {
            return PowerSavingMode.LIGHT;
        }
        return PowerSavingMode.NONE;
    }

    /**
     * Unrecognized platform values map to UNKNOWN, which updateBatterySaver leaves out of
     * telemetry.
     */
    private static LocationPowerMode locationModeFor(int mode) {
        switch (mode) {
            case PowerManager.LOCATION_MODE_NO_CHANGE:
                return LocationPowerMode.NONE;
            case PowerManager.LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF:
                return LocationPowerMode.GPS_DISABLED;
            case PowerManager.LOCATION_MODE_ALL_DISABLED_WHEN_SCREEN_OFF:
                return LocationPowerMode.ALL_DISABLED;
            case PowerManager.LOCATION_MODE_FOREGROUND_ONLY:
                return LocationPowerMode.FG_ONLY;
            case PowerManager.LOCATION_MODE_THROTTLE_REQUESTS_WHEN_SCREEN_OFF:
                return LocationPowerMode.THROTTLE;
        }
        return LocationPowerMode.UNKNOWN;
    }

    private boolean isLightIdleMode() {
        if (lightIdleMethod == null) {
            return false;
        }
        try {
            // The cast unboxes the Boolean from invoke; any reflection failure is logged and
            // treated as not in light idle.
            return (boolean) lightIdleMethod.invoke(powerManager);
        } catch (Exception e) {
            log.error("error invoking isLightDeviceIdleMode", e);
        }
        return false;
    }
}
