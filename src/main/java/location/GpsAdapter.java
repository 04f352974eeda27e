package location;

import app.config2.LocationFix;
import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.geo.Listenable;
import app.geo.ItemListener;
import app.scheduler.TaskExecutor;
import app.context.Context2;
import gnss.LocationProviderException;
import gnss.LocationProvider;
import app.time.Durations;

/**
 * A wrapper around {@link LocationProvider}, which tracks gps locations and reports the fix status.
 */
public class GpsAdapter implements ItemListener {
    public enum GpsStatus2 {
        GOOD_FIX, FAIR_FIX, ADEQUATE_FIX, BAD_FIX, NO_FIX, PENDING, OUT_OF_COVERAGE, INACTIVE;

    }

    private final TaskExecutor handler;
    private final LocationProvider gps;
    private final Logger2 log = Logger2.create("WPS.API.v2.GpsAdapter");
    private final Listener listener;
    private boolean allowed;
    private boolean enabled;
    private boolean needed;
    private boolean passiveOnly;
    /**
     * The status starts INACTIVE. setStatus notifies only on a real change.
     */
    private GpsStatus2 status;
    /**
     * null means no period was ever requested, -1 means passive, and any value of zero or more is
     * the active min time.
     */
    private Long trackingPeriod;
    /**
     * This is true from scheduleNeeded until delayedNeed runs, setNeeded applies a change, or
     * tracking stops.
     */
    private boolean delayedPending;
    private final Runnable goodFixCheck = new Runnable() {
        @Override
        public void run() {
            reachGoodFix();
        }
    };
    private final Runnable outOfCoverageCheck = new Runnable() {
        @Override
        public void run() {
            reachOutOfCoverage();
        }
    };
    // Sets gps as needed once a scheduled delay expires.
    private final Runnable delayedNeed = new Runnable() {
        @Override
        public void run() {
            // isNeeded() is also false when gps is not allowed. setNeeded then returns early if
            // the flag is already true.
            if (!isNeeded()) {
                log.debug("setting gps as needed after a delay");
                setNeededImmediately(true);
            }
        }
    };

    /**
     * Provides callbacks for gps events. This may be either a value of {@linkplain GpsStatus2} or an
     * event when location is found.
     */
    public interface Listener {
        void onStatus(GpsStatus2 status);
        void onLocation(LocationFix location);
    }

    //*******************************************************************//
    //* Methods
    //*******************************************************************//

    private void updateTracking() {
        TaskExecutor.setInstance(handler);
        // With no period ever requested, the provider is left untouched and only the status is
        // reported.
        if (trackingPeriod == null) {
            setStatus(GpsStatus2.INACTIVE);
            return;
        }
        // The enabled, allowed and needed flags all gate tracking here.
        if (isNeeded()) {
            log.debug("starting/resuming tracking (gps is permitted)");
            startTracking(trackingPeriod);
        } else if (!isAllowed()) {
            log.debug("pausing tracking (gps is not permitted)");
            stopTracking();
        } else {
            // Not needed: halt gps but keep any pending delayed need so it can resume tracking.
            log.debug("pausing tracking (gps is not needed)");
            gps.halt();
            handler.cancel(goodFixCheck);
            handler.cancel(outOfCoverageCheck);
            setStatus(GpsStatus2.INACTIVE);
        }
    }
    /**
     * Constructs an instance.
     *
     * @param ctx the context.
     * @param listener optional listener for GPS events.
     * @param handler the task executor.
     * @param passiveOnly {@code true} if GPS tracking is always kept in passive mode.
     */
    public GpsAdapter(Context2 ctx, Listener listener,
            TaskExecutor handler, boolean passiveOnly) {
        this.listener = listener;
        this.handler = handler;
        this.allowed = true;
        this.enabled = true;
        this.needed = true;
        this.passiveOnly = passiveOnly;
        this.status = GpsStatus2.INACTIVE;
        this.gps = createGps(ctx);
        log.debug("gps: " + (passiveOnly ? "passive" : "active"));
    }

    private LocationProvider createGps(Context2 ctx) {
        try {
            LocationProvider result = LocationProvider.create(ctx, "GPS");
            if (listener != null){
                result.setListener(this);
            }
            log.debug("gps created");
            return result;
        } catch (LocationProviderException e) {
            log.error("failed to create gps", e);
            return null;
        }
    }

    private void stopTracking() {
        TaskExecutor.setInstance(handler);
        log.debug("stopping tracking");
        // All three timers are cancelled so no late status change or need switch fires after
        // stopping.
        gps.halt();
        handler.cancel(goodFixCheck);
        handler.cancel(outOfCoverageCheck);
        handler.cancel(delayedNeed);
        this.delayedPending = false;
        setStatus(GpsStatus2.INACTIVE);
    }

    private void startTracking(long minTime) {
        TaskExecutor.setInstance(handler);
        // A min time of 0 still means active tracking; only negative values select passive mode.
        if (minTime >= 0) {
            // Active mode
            log.debug("starting tracking with period: " + minTime);
            gps.setMinTimeMillis(minTime);
            setStatus(GpsStatus2.PENDING);
        } else {
            // Passive mode
            log.debug("starting tracking in passive mode");
            gps.startPassive();
            setStatus(GpsStatus2.INACTIVE);
        }
    }

    private void setStatus(GpsStatus2 status) {
        TaskExecutor.setInstance(handler);
        if (this.status == status) {
            return;
        }
        log.debug("status changed to: " + status);
        this.status = status;
        // The listener is optional, so status changes are reported only when one was given.
        if (listener != null) {
            listener.onStatus(status);
        }
    }

    private void updateFixQuality(LocationFix loc) {
        TaskExecutor.setInstance(handler);
        // Fixes received while INACTIVE, which includes passive mode, never change the status.
        if (status == GpsStatus2.INACTIVE) {
            return;
        }
        int hpe = loc.getHorizontalAccuracy();
        // Bands, with good threshold G and adequate threshold A: below G is a good candidate,
        // below 2G is fair, below A is adequate, and anything else is bad. For example, with G=50
        // and A=150, an HPE of 30 is good, 70 fair, 120 adequate and 200 bad. If A is 2G or less,
        // ADEQUATE_FIX is never reached.
        if (hpe < XpsConfig.getXpsGoodGpsHPE()) {
            // If the last accuracy suggests that fix is good, but we have not got
            // it yet, then we should start the counter and check it once the counter expires.
            log.debug("received good gps");
            if (status != GpsStatus2.GOOD_FIX) {
                // If status is not good already then start the counter until
                // it expires or we reset the status to something worse.
                handler.postDelayed(goodFixCheck, XpsConfig.getGpsFixStatusPeriod());
            }
        } else {
            // A worse fix cancels any pending promotion to GOOD_FIX.
            handler.cancel(goodFixCheck);
            if (hpe < XpsConfig.getXpsGoodGpsHPE() * 2) {
                log.debug("received fair gps");
                setStatus(GpsStatus2.FAIR_FIX);
            } else if (hpe < XpsConfig.getXpsAdequateGpsHPE()) {
                log.debug("received adequate gps");
                setStatus(GpsStatus2.ADEQUATE_FIX);

            } else {
                log.debug("received bad gps");
                setStatus(GpsStatus2.BAD_FIX);
            }
        }
        // The out-of-coverage check is armed for every accepted fix, whatever its quality.
        handler.executeDelayed(outOfCoverageCheck, XpsConfig.getNoScanCoverageTimeout());
    }

    private void reachGoodFix() {
            TaskExecutor.setInstance(handler);
            // Timers that fire after tracking became passive or was never requested are ignored.
            if (trackingPeriod == null || trackingPeriod < 0) {
                return;
            }
            log.debug("reached good fix status");
            handler.cancel(goodFixCheck);
            setStatus(GpsStatus2.GOOD_FIX);
    }

    private void reachOutOfCoverage() {
        TaskExecutor.setInstance(handler);
        if (trackingPeriod == null || trackingPeriod < 0) {
            return;
        }
        log.warn("reached out-of-coverage status");
        handler.cancel(outOfCoverageCheck);
        setStatus(GpsStatus2.OUT_OF_COVERAGE);
    }

    //*******************************************************************//
    //* Overrides
    //*******************************************************************//

    /**
     * Called by {@link LocationProvider} when gps receives a fix.
     * @param event the event that received a fix.
     */
    @Override public void onItemReady(Listenable event) {
        log.debug("received event from gps");
        // The listener is non-null here because createGps registers this object only when a
        // listener exists.
        handler.post(new Runnable() { public void run() {
            LocationFix location = getLocation();
            // Null (gps not allowed) and zero-position fixes are dropped without a status update.
            if (location != null && !location.isZeroPosition()) {
                // Status callbacks for this fix fire before onLocation sees it.
                updateFixQuality(location);
                listener.onLocation(location);
                return;
            }
            log.warn("gps location is bad: " + location);
        }});
    }

    //*******************************************************************//
    //* Routines
    //*******************************************************************//

    /**
     * Sets whether gps is allowed.
     *
     * @param allowed {@code true} if gps is allowed.
     */
    public void setAllowed(boolean allowed) {
        TaskExecutor.setInstance(handler);
        if (!isCreated() || this.allowed == allowed) {
            return;
        }
        log.debug("gps allowed state changed: " + allowed);
        this.allowed = allowed;
        updateTracking();
    }

    /**
     * Sets whether gps is needed.
     *
     * @param needed {@code true} to enable gps, {@code false} to disable.
     * @param cancelDelayed {@code true} if previously posted
     *         {@link #scheduleNeeded(long)} call should be canceled.
     */
    public void setNeeded(boolean needed, boolean cancelDelayed) {
        TaskExecutor.setInstance(handler);
        if (!isCreated() || this.needed == needed) {
            return;
        }
        // A pending delayed need blocks changes unless the caller explicitly cancels it.
        if (delayedPending && !cancelDelayed) {
            // A delayed need is pending and may not be overridden.
            return;
        }
        log.debug("gps needed state changed: " + needed);
        this.needed = needed;
        this.delayedPending = false;
        handler.cancel(delayedNeed);
        updateTracking();
    }

    /**
     * @return the gps location, or {@code null} if gps is not allowed.
     */
    public LocationFix getLocation() {
        TaskExecutor.setInstance(handler);
        if (!isAllowed()) {
            return null;
        }
        return gps.getStatus();
    }

    /**
     * Sets whether gps is needed for tracking after a delay.
     *
     * @param delay time in ms after which gps will be set as needed if not canceled.
     */
    public void scheduleNeeded(long delay) {
        TaskExecutor.setInstance(handler);
        if (!isCreated()) {
            return;
        }
        log.debug("gps is needed after: %s", Durations.format(delay));
        // The flag is cleared directly, bypassing setNeeded and its tracking update.
        needed = false;
        delayedPending = true;
        // The runnable will be canceled if setNeeded() gets called.
        handler.postDelayed(delayedNeed, delay);
    }

    /**
     * Sets whether gps is enabled.
     *
     * @param enabled {@code true} to enable gps, {@code false} to disable.
     */
    public void setEnabled(boolean enabled) {
        TaskExecutor.setInstance(handler);
        if (!isCreated() || this.enabled == enabled) {
            return;
        }
        log.debug("gps enabled state changed: " + enabled);
        this.enabled = enabled;
        updateTracking();
    }

    /**
     * @return {@link GpsStatus2}
     */
    public GpsStatus2 getStatus() {
        TaskExecutor.setInstance(handler);
        return status;
    }

    /**
     * Sets the desired period of tracking and updates the tracking right away.
     *
     * @param period the minimum time in ms.
     */
    public void requestPeriod(long period) {
        TaskExecutor.setInstance(handler);
        if (!isCreated()) {
            return;
        }
        log.debug("requested tracking with period: " + period);
        // passiveOnly forces -1 even for a non-negative period, so active tracking is never
        // started.
        if (period < 0) {
            log.debug("switching to passive mode");
            trackingPeriod = -1L;
        } else if (passiveOnly) {
            log.debug("enforcing passive mode");
            trackingPeriod = -1L;
        } else {
            log.debug("allowing active mode");
            trackingPeriod = period;
        }
        // If gps is not needed or enabled this will effectively halt the tracking.
        updateTracking();
    }

    /**
     * Sets whether the scan is active; only the log follows it.
     * @param active {@code true} while the scan is active, {@code false} otherwise.
     */
    public void setActive(boolean active) {
        TaskExecutor.setInstance(handler);
        if (!isCreated()) {
            return;
        }
        // Logging is muted while inactive.
        log.setMuted(!active);
        gps.setActive(active);
    }

    /**
     * Sets whether gps is needed for location calculation and resets any posted requests.
     *
     * @param needed {@code true} if the gps is needed
     */
    public void setNeededImmediately(boolean needed) {
        // This always passes cancelDelayed, so it overrides a pending scheduleNeeded.
        setNeeded(needed, true);
    }

    //*******************************************************************//
    //* Accessors
    //*******************************************************************//

    /**
     * @return Whether gps location calculation is permitted.
     */
    public boolean isAllowed() {
        TaskExecutor.setInstance(handler);
        if (!isEnabled()) {
            return false;
        }
        if (!allowed) {
            log.warn("gps is not allowed");
            return false;
        }
        return true;
    }

    /**
     * @return {@code true} if gps is enabled.
     */
    public boolean isEnabled() {
        TaskExecutor.setInstance(handler);
        if (!isCreated()) {
            return false;
        }
        if (!enabled) {
            log.warn("gps is not enabled");
            return false;
        }
        return true;
    }

    /**
     * @return {@code true} if gps was created successfully.
     */
    public boolean isCreated() {
        if (gps == null) {
            return false;
        }
        return true;
    }

    /**
     * @return {@code true} if gps is needed.
     */
    public boolean isNeeded() {
        TaskExecutor.setInstance(handler);
        if (!isAllowed()) {
            return false;
        }
        if (!needed) {
            log.warn("gps is not needed");
            return false;
        }
        return true;
    }
}
