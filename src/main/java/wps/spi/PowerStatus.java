package wps.spi;

import app.context.Context2;
import app.geo.AbstractListenable;

/**
 * Wraps system power status indicators.
 *
 */
public abstract class PowerStatus extends AbstractListenable {
    /**
     * Prototype for get(); when null, each call builds a new PowerStatusImpl.
     */
    private static PowerStatus instance;

    public enum ScreenState {
        ON,
        OFF,
        UNKNOWN
    }

    public enum PowerSource {
        EXTERNAL,
        BATTERY,
        UNKNOWN
    }

    /**
     * LIGHT and DEEP stand for light and deep device idle; UNKNOWN until first read.
     */
    public enum PowerSavingMode {
        NONE,
        LIGHT,
        DEEP,
        UNKNOWN
    }

    /**
     * Mirrors the PowerManager location power-save modes; values it does not map become UNKNOWN.
     */
    public enum LocationPowerMode {
        NONE,
        GPS_DISABLED,
        ALL_DISABLED,
        FG_ONLY,
        THROTTLE,
        UNKNOWN
    }

    public enum SaverState {
        ON,
        OFF,
        UNKNOWN
    }

    /**
     * Creates a power status instance.
     * @param scheduler the context providing the platform resources
     * @return the instance
     */
    public static PowerStatus get(Context2 scheduler) {
        PowerStatus status = instance;
        // Every call returns a fresh instance, so callers never share listener state.
        return (status == null) ? new PowerStatusImpl(scheduler) : status.copyFor(scheduler);
    }

    public abstract PowerStatus copyFor(Context2 scheduler);
    public abstract void stop();

    /**
     * Updates the app importance and battery optimization exemption information.
     * @return true if the app runs as a foreground service or is exempt from battery optimization
     */
    public abstract boolean updateAppState();

    public abstract PowerSource getPowerSource();
    public abstract void start();
    public abstract ScreenState getScreenState();
    public abstract PowerSavingMode getPowerSavingMode();
    public abstract LocationPowerMode getLocationMode();
}
