/*
 * Runs periodic wifi scans through a RangingController as handler tasks and reports status and
 * results to a ScanListener. schedulePeriodicScan is the central step: it pauses, waits out the
 * rest of the period, or starts a scan. onItemReady brings results back, updates coverage status
 * and calls schedulePeriodicScan again. Scanning needs wifi to be enabled, allowed and needed, and
 * a positive scanPeriodMillis; stopScanning sets the period to -1 and cancels every delayed task.
 * When the controller is null, almost every public method returns early.
 */
package location;

import app.config2.XpsConfig;
import app.diagnostics.ConnectivityInfo;
import app.diagnostics.Logger2;
import app.diagnostics.TelemetryDispatcher;
import app.geo.ItemListener;
import app.geo.Listenable;
import app.context.Context2;
import app.scheduler.TaskExecutor;
import app.time.Durations;
import app.time.Timestamp;
import app.wifi.NetworkScanResult;
import app.wifi.RangingController;
import app.wifi.ScanException;
import java.util.ArrayList;
import java.util.List;

public class WifiScanner implements ItemListener {
    /**
     * Reposted both to defer the next scan and to retry after a failed start.
     */
    private final Runnable periodicScanTask = new Runnable() {
        @Override
        public void run() {
            schedulePeriodicScan();
        }
    };
    private final Runnable outOfCoverageTask = new Runnable() {
        @Override
        public void run() {
            reportOutOfCoverage();
        }
    };
    /**
     * Acts only if wifi is still not usable when it fires. setWifiNeededNow passes immediate=true,
     * which gets past the delayedWifiPending guard in setWifiNeeded.
     */
    private final Runnable delayedWifiTask = new Runnable() {
        @Override
        public void run() {
            if (!isWifiNeededAndAllowed()) {
                log.debug("setting wifi as needed after a delay");
                setWifiNeededNow(true);
            }
        }
    };
    private final Logger2 log = Logger2.create("WPS.API.v2.WifiScanner");
    private final RangingController wifi;
    private final ScanListener listener;
    private final TaskExecutor handler;
    private Timestamp lastScanClock;
    /**
     * A positive value is the scan period in milliseconds; 0 or -1 means scanning is stopped.
     */
    private long scanPeriodMillis;
    private ScanStatus status;
    private boolean wifiEnabled;
    private boolean wifiAllowed;
    private boolean wifiNeeded;
    /**
     * While true, setWifiNeeded calls that are not immediate are ignored.
     */
    private boolean delayedWifiPending;

    public WifiScanner(Context2 context, ScanListener listener, TaskExecutor handler, boolean passiveMode) {
        this.listener = listener;
        this.handler = handler;
        // Allowed and needed start true; wifiEnabled is set from passiveMode inside createWifi.
        wifiAllowed = true;
        wifiNeeded = true;
        status = ScanStatus.INACTIVE;
        wifi = createWifi(context, passiveMode);
    }

    private void reportOutOfCoverage() {
        TaskExecutor.setInstance(handler);
        // Out-of-coverage is reported only while periodic scanning is on.
        if (scanPeriodMillis <= 0) return;
        log.warn("reached out-of-coverage status");
        handler.cancel(outOfCoverageTask);
        setStatus(ScanStatus.OUT_OF_COVERAGE);
    }

    private RangingController createWifi(Context2 context, boolean passiveMode) {
        // When passiveMode is false, or when creation throws, the controller is null and
        // isAvailable returns false.
        wifiEnabled = passiveMode;
        if (!passiveMode) {
            log.debug("wifi is permanently disabled");
            return null;
        }
        try {
            RangingController ranging = RangingController.create2(context);
            // Registers for events only when a listener exists, because onItemReady passes results
            // to the listener without a null check.
            if (listener != null) ranging.setListener(this);
            log.debug("wifi created");
            return ranging;
        } catch (ScanException e) {
            log.error("failed to create wifi", e);
            return null;
        }
    }

    private void setStatus(ScanStatus status) {
        TaskExecutor.setInstance(handler);
        if (this.status == status) return;
        log.debug("status changed to: " + status);
        this.status = status;
        if (listener != null) listener.onStatusChanged(status);
    }

    private void onScanResults(List<NetworkScanResult> scans) {
        TaskExecutor.setInstance(handler);
        // Results are ignored while INACTIVE.
        if (status == ScanStatus.INACTIVE) return;
        if (!scans.isEmpty()) {
            log.debug("received a non-empty scan");
            handler.cancel(outOfCoverageTask);
            setStatus(ScanStatus.GOOD);
        } else if (status != ScanStatus.OUT_OF_COVERAGE) {
            long timeout = XpsConfig.getNoScanCoverageTimeout();
            if (log.isWarnEnabled())
                log.warn("received an empty scan, scheduling an OOC in %s", Durations.format(timeout));
            handler.executeDelayed(outOfCoverageTask, timeout);
        }
    }

    private boolean startScan() {
        TaskExecutor.setInstance(handler);
        // The attempt time is recorded before the readiness check, so a failed start also counts
        // toward the period spacing.
        lastScanClock = Timestamp.now();
        if (wifi.isReady()) {
            log.debug("wifi scan started");
            return true;
        }
        log.error("failed to start scan");
        return false;
    }

    private void schedulePeriodicScan() {
        TaskExecutor.setInstance(handler);
        if (scanPeriodMillis <= 0) {
            setStatus(ScanStatus.INACTIVE);
            return;
        }

        log.debug("updating periodic scanning");
        if (!isWifiNeededAndAllowed()) {
            log.debug("pausing periodic scanning (wifi is not needed)");
            setStatus(ScanStatus.INACTIVE);
            return;
        }
        // No reschedule here; the next pass comes from onItemReady once the scan finishes.
        if (wifi.isScanning()) {
            log.debug("scan is still in progress");
            return;
        }
        if (lastScanClock != null) {
            long millis = lastScanClock.elapsedMillis();
            log.debug("elapsed since last scan attempt: %s", Durations.format(millis));
            // Example: a period of 10000 ms with 3000 ms elapsed defers the next attempt by 7000
            // ms.
            if (millis < scanPeriodMillis) {
                millis = scanPeriodMillis - millis;
                log.debug("deferring next scan attempt for: %s", Durations.format(millis));
                handler.postDelayed(periodicScanTask, millis);
                return;
            }
        }
        log.debug("initiating a scan");
        // On failure the task is posted at once, but lastScanClock was just set, so that pass
        // defers by about one full period. With a 5000 ms period, the retry waits about 5000 ms.
        if (!startScan()) {
            handler.post(periodicScanTask);
        }
    }

    public void requestWifiAfter(long millis) {
        TaskExecutor.setInstance(handler);
        if (!isAvailable()) return;
        log.debug("wifi is needed after: %s", Durations.format(millis));
        // Clears needed and posts the delayed task without calling schedulePeriodicScan, so an
        // active loop pauses at its next pass.
        wifiNeeded = false;
        delayedWifiPending = true;
        handler.postDelayed(delayedWifiTask, millis);
    }

    @Override
    public void onItemReady(Listenable item) {
        log.debug("received event from wifi");
        // Each wifi event is handled in a handler task: fetch results, update status, notify the
        // listener, then schedule the next scan.
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<NetworkScanResult> scans = getScanResults();
                onScanResults(scans);
                listener.onScanResults(scans);
                schedulePeriodicScan();
            }
        });
    }

    public void setWifiAllowed(boolean allowed) {
        TaskExecutor.setInstance(handler);
        if (!isAvailable()) return;
        if (wifiAllowed == allowed) return;
        log.debug("wifi allowed state changed: " + allowed);
        wifiAllowed = allowed;
        schedulePeriodicScan();
    }

    public void setWifiNeeded(boolean needed, boolean immediate) {
        TaskExecutor.setInstance(handler);
        if (!isAvailable()) return;
        if (wifiNeeded == needed) return;
        // A pending delayed request blocks changes that are not immediate; an accepted change
        // cancels that request.
        if (delayedWifiPending && !immediate) return;
        log.debug("wifi needed state changed: " + needed);
        wifiNeeded = needed;
        delayedWifiPending = false;
        handler.cancel(delayedWifiTask);
        schedulePeriodicScan();
    }

    public void setWifiEnabled(boolean enabled) {
        TaskExecutor.setInstance(handler);
        if (!isAvailable()) return;
        if (wifiEnabled == enabled) return;
        log.debug("wifi enabled state changed: " + enabled);
        wifiEnabled = enabled;
        schedulePeriodicScan();
    }

    public boolean startPeriodicScanning(long period) {
        TaskExecutor.setInstance(handler);
        if (!isAvailable()) return false;
        // A period of 0 or less returns false without stopping any scanning already running.
        if (period <= 0) {
            log.debug("switching to passive mode");
            return false;
        }
        // Stopping first clears the timers and the status, so the PENDING status below is always
        // reported as a change.
        stopScanning();
        log.debug("requested scanning with period: " + period);
        scanPeriodMillis = period;
        setStatus(ScanStatus.PENDING);
        schedulePeriodicScan();
        return true;
    }

    public List<NetworkScanResult> getScanResults() {
        TaskExecutor.setInstance(handler);
        List<NetworkScanResult> results = new ArrayList<>();
        // The list stays empty unless wifi is available, enabled and allowed.
        if (isWifiAllowedAndEnabled())
            wifi.estimateDelayMs(results);
        return results;
    }

    public void setActive(boolean active) {
        TaskExecutor.setInstance(handler);
        if (!isAvailable()) return;
        // The log is muted while inactive, and checkWifiServices sends no telemetry then.
        log.setMuted(!active);
        wifi.setEnabled(active);
    }

    public void setWifiNeededNow(boolean needed) {
        setWifiNeeded(needed, true);
    }

    public boolean isWifiAllowedAndEnabled() {
        TaskExecutor.setInstance(handler);
        if (!isAvailable() || !isWifiEnabled()) return false;
        if (!wifiAllowed) {
            log.warn("wifi is not allowed");
            return false;
        }
        return true;
    }

    public boolean isWifiEnabled() {
        TaskExecutor.setInstance(handler);
        if (!isAvailable()) return false;
        if (!wifiEnabled) {
            log.warn("wifi is not enabled");
            return false;
        }
        return true;
    }

    public boolean isAvailable() {
        return wifi != null;
    }

    public boolean isWifiNeededAndAllowed() {
        TaskExecutor.setInstance(handler);
        if (!isWifiAllowedAndEnabled()) return false;
        if (!wifiNeeded) {
            log.warn("wifi is not needed");
            return false;
        }
        return true;
    }

    public void checkWifiServices() {
        // Telemetry is skipped while setActive(false) has muted the log.
        if (isAvailable() && !log.isMuted()) {
            TelemetryDispatcher.dispatch(ConnectivityInfo.wifiInfo(wifi));
        }
    }

    public boolean openWifi() {
        TaskExecutor.setInstance(handler);
        if (!isAvailable()) return false;
        // When ranging is already available, the state is left as it is.
        if (wifi.isRangingAvailable()) return true;
        lastScanClock = null;
        // Opening leaves scanning stopped and forgets the last attempt, so the first scheduled
        // scan runs without waiting.
        scanPeriodMillis = -1;
        wifi.reset();
        log.debug("wifi opened");
        return true;
    }

    public void stopScanning() {
        TaskExecutor.setInstance(handler);
        if (!isAvailable()) return;
        // Returns early when scanning is already stopped, so a delayed task posted by
        // requestWifiAfter then stays pending.
        if (scanPeriodMillis <= 0) return;
        log.debug("requested to stop scanning");
        scanPeriodMillis = -1;
        handler.cancel(periodicScanTask);
        handler.cancel(outOfCoverageTask);
        handler.cancel(delayedWifiTask);
        delayedWifiPending = false;
        setStatus(ScanStatus.INACTIVE);
    }

    public enum ScanStatus {GOOD, PENDING, OUT_OF_COVERAGE, INACTIVE}

    public interface ScanListener {
        void onStatusChanged(ScanStatus status);

        void onScanResults(List<NetworkScanResult> results);
    }
}
