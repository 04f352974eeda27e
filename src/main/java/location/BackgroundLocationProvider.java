/*
 * Runs location requests through a hybrid engine it owns, either once as a tracking request or
 * repeatedly in background mode, where each finished calculation arms an alarm for the next one.
 * start posts an iteration task to the task executor, and the task starts the engine with an
 * internal callback that forwards fixes and errors to the caller's listener. When the engine
 * completes, that callback either ends the request or, in background mode, arms the alarm, whose
 * wake-up posts the same task again. A request counts as running while the caller's listener is
 * set, and complete clears all per-request state.
 */
package location;

import app.config2.ContinueStatus;
import app.config2.LocationFix;
import app.config2.WpsStatus;
import app.diagnostics.Logger2;
import app.geo.Listenable;
import app.geo.ItemListener;
import app.remote.PeriodicRemoteLocation;
import app.scan.StationaryDetector;
import app.scheduler.TaskExecutor;
import app.context.Context2;
import app.time.Durations;
import app.time.Timestamp;
import positioning.LocationDeterminer;
import wps.spi.AlarmScheduler;

/**
 * Extends {@link LocationProvider} functionality with the ability to periodically run location
 * calculations in the background. The next calculation is scheduled with an alarm.
 *
 * This class has a reference to {@link HybridLocationEngine} to run the background location
 * calculations.
 */
public class BackgroundLocationProvider implements LocationProvider, ItemListener {

    private final TaskExecutor handler;
    /**
     * Alarm that paces background iterations; this object is its listener, so each firing arrives
     * in onItemReady.
     */
    private final AlarmScheduler alarm;
    /**
     * Engine that does each calculation; it receives requests carrying locationCallback instead of
     * the caller's listener.
     */
    private final LocationProvider xpsProvider;
    private final Logger2 log = Logger2.create("WPS.API.v2.BackgroundLocationProvider");
    /**
     * Iteration number of the current request, used only in the log and reset to zero by complete.
     */
    private int iterationCount;
    /**
     * Start time of the current iteration; scheduleNext2 subtracts its elapsed time from period.
     */
    private Timestamp iterationClock;
    /**
     * Current iteration task, which also serves as an identity token so stale posted copies return
     * early; onItemReady reads it without the TaskExecutor.setInstance call the other methods
     * make.
     */
    private volatile Runnable iterationTask;
    /**
     * Caller's listener; it is non-null exactly while a request is running, which is all isRunning
     * checks.
     */
    private LocationListener2 listener;
    /**
     * Gap between background iterations in ms; zero means the request is not in background mode.
     */
    private long period;
    /**
     * Set when the caller returns WPS_STOP or abort reaches a running engine, so the next
     * onComplete ends the request instead of scheduling another iteration.
     */
    private boolean aborting;
    private final LocationListener2 locationCallback = new LocationListener2() {
        @Override
        public ContinueStatus onLocation(LocationFix location) {
            TaskExecutor.setInstance(handler);
            log.debug("onLocation: " + location);
            // Rejects engine callbacks that arrive after complete has cleared listener, answering
            // WPS_STOP to the engine.
            if (!isRunning()) {
                log.error("not running - late callback");
                return ContinueStatus.WPS_STOP;
            }
            final ContinueStatus result = listener.onLocation(location);
            if (result == ContinueStatus.WPS_STOP) {
                log.debug("user callback returned WPS_STOP");
                // Only records the stop; the request ends when onComplete follows.
                aborting = true;
            }
            return result;
        }

        @Override
        public ContinueStatus onError(WpsStatus status) {
            TaskExecutor.setInstance(handler);
            log.debug("onError: " + status);
            if (!isRunning()) {
                log.error("not running - late callback");
                return ContinueStatus.WPS_STOP;
            }
            final ContinueStatus result = listener.onError(status);
            if (result == ContinueStatus.WPS_STOP) {
                log.debug("user callback returned WPS_STOP");
                aborting = true;
            }
            return result;
        }

        @Override
        public void onComplete() {
            TaskExecutor.setInstance(handler);
            log.debug("onComplete");
            if (!isRunning()) {
                log.error("not running - late callback");
                return;
            }
            listener.onStatus(false);
            if (aborting) {
                log.debug("xps is aborting");
                complete();
            } else {
                // A background request with period 60000 arms the alarm here; a tracking request
                // has period 0 and completes.
                if (isBackgroundMode()) {
                    log.debug("in background mode - scheduling next");
                    scheduleNext2();
                } else {
                    log.debug("not in background mode - completing");
                    complete();
                }
            }
        }

        @Override
        public void onStatus(boolean started) {}
    };

    /**
     * Constructs a new provider for background operations.
     *
     * @param context context
     * @param handler task executor
     */
    public BackgroundLocationProvider(Context2 context, TaskExecutor handler,
            LocationScanner scanner, StationaryDetector motionDetector,
            LocationDeterminer determiner, PeriodicRemoteLocation remote,
            boolean usePreciseCell) {
        this.handler = handler;
        this.alarm = AlarmScheduler.of(context, "SkyhookAlarm.XPS");
        this.alarm.setListener(this);
        this.xpsProvider = new HybridLocationEngine(context, handler, scanner,
                motionDetector, determiner, remote, usePreciseCell);
    }

    private void abortInternal() {
        TaskExecutor.setInstance(handler);
        if (!isRunning()) {
            return;
        }
        log.debug("aborting");
        // A running engine will call back, so completion waits for the onComplete that sees
        // aborting; with no engine running nothing would call back, so complete runs directly.
        if (xpsProvider.isRunning()) {
            log.debug("aborting xps");
            aborting = true;
            xpsProvider.abort();
        } else {
            log.debug("xps is not running - completing");
            complete();
        }
    }

    private void startRequest(LocationRequest2 request) {
        TaskExecutor.setInstance(handler);
        if (isRunning()) {
            log.warn("already running");
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("request: " + request);
        }
        // Example: period 60000 with timeout 30000 is background (period >= timeout), so the
        // engine gets 0 and the 60000 ms gap is kept here; period 1000 with timeout 30000 is
        // tracking, so the engine gets 1000 and this field stays 0.
        final long startDelay = request.isBackground() ? 0 : request.period;
        period = request.isBackground() ? request.period : 0;
        // Setting listener before the post makes isRunning true at once, so a second start before
        // the task runs is rejected.
        listener = request.listener;
        final LocationRequest2 r = request;
        iterationTask = new Runnable() {
            @Override
            public void run() {
                // complete nulls the field and a new start replaces it, so an older copy still
                // queued or woken by the alarm does nothing.
                if (iterationTask != this) {
                    return;
                }
                listener.onStatus(true);
                // Start or continue.
                ++iterationCount;
                log.info("starting location iteration: " + iterationCount);
                iterationClock = Timestamp.now();
                // Copies the caller's request but swaps in locationCallback, so engine events pass
                // through this class first.
                xpsProvider.start(r.toBuilder().setPeriod(startDelay)
                        .setListener(locationCallback).build());
            }
        };

        aborting = false;
        log.debug("scheduling first");
        handler.post(iterationTask);
    }

    private void complete() {
        TaskExecutor.setInstance(handler);
        if (!isRunning()) {
            return;
        }
        log.debug("completing");
        // Cancels a queued iteration and any armed alarm, so nothing new starts once onComplete
        // has been delivered.
        handler.cancel(iterationTask);
        alarm.cancel();
        listener.onComplete();
        listener = null;
        period = 0;
        iterationCount = 0;
        iterationClock = null;
        iterationTask = null;
        aborting = false;
    }

    private boolean isBackgroundMode() {
        TaskExecutor.setInstance(handler);
        return period > 0;
    }

    private void scheduleNext2() {
        TaskExecutor.setInstance(handler);

        if (!isRunning()) {
            log.warn("not running");
            return;
        }
        if (isBackgroundMode() && iterationClock != null) {
            long elapsed = iterationClock.elapsedMillis();
            // Delay counts from the start of the last iteration, not its end: period 60000 with
            // 15000 ms elapsed gives 45000, and 70000 ms elapsed gives 0.
            long delay = Math.max(0, period - elapsed);
            if (log.isDebugEnabled()) {
                log.debug("scheduling next in: %s (elapsed since last: %s)",
                        Durations.format(delay), Durations.format(elapsed));
            }
            alarm.schedule(delay);
        } else {
            // Reached when not in background mode or before any iteration has started; nothing is
            // scheduled.
            log.error("scheduleNext() called in a bad state");
        }
    }

    //*******************************************************************//
    //* Overrides
    //*******************************************************************//

    @Override
    public void setAvailability(boolean wifi, boolean cell) {
        TaskExecutor.setInstance(handler);
        // Forwarded only while the engine has a calculation in progress; between background
        // iterations these changes are not passed on.
        if (xpsProvider.isRunning()) {
            xpsProvider.setAvailability(wifi, cell);
        }
    }

    @Override
    public void onSourceChange(boolean wifi, boolean cell, boolean gps) {
        TaskExecutor.setInstance(handler);
        if (xpsProvider.isRunning()) {
            xpsProvider.onSourceChange(wifi, cell, gps);
        }
    }

    // Returns true if a request is running.
    @Override
    public boolean isRunning() {
        TaskExecutor.setInstance(handler);
        return listener != null;
    }

    // Called on alarm.
    // Schedules a new location iteration.
    @Override
    public void onItemReady(Listenable event) {
        // Read once into a local so the check and the post use the same task; after complete the
        // field is null and the wake-up is ignored.
        Runnable task = iterationTask;
        if (task != null) {
            log.debug("woke up to alarm - scheduling next location");
            handler.post(task);
        }
    }

    //*******************************************************************//
    //* Override for location request
    //*******************************************************************//

    @Override
    public void abort() {
        TaskExecutor.setInstance(handler);
        abortInternal();
    }

    @Override
    public void start(LocationRequest2 request) {
        TaskExecutor.setInstance(handler);
        startRequest(request);
    }
}
