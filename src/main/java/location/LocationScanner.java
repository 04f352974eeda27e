/*
 * Collects Wi-Fi, cell and GPS results into one merged ScanSet, reports changes to the
 * ScanController sink, and decides which radios run. Radio result callbacks merge data into
 * scanData and notify the sink with the one source that changed. While tracking, status and
 * activity callbacks queue updateTask on the executor to re-run the scan policy. configure sets
 * scan periods and the tracking flag. open and close bracket a session, and open discards earlier
 * data.
 */
package location;

import cell.CellMeasurement;

import java.util.Collections;
import java.util.List;

import app.config2.LocationFix;
import app.config2.XpsConfig;
import app.context.Context2;
import app.diagnostics.Logger2;
import app.scan.StationaryDetector;
import app.scan2.ScanSet;
import app.scheduler.TaskExecutor;
import app.time.Timestamp;
import app.wifi.NetworkScanResult;

public class LocationScanner implements WifiScanner.ScanListener, CellScanner.Listener, GpsAdapter.Listener,
        ProviderStateMonitor.StateListener, ActivityDetector.ActivityListener {
    /**
     * Receives availability and source-change notices; each source-change notice flags exactly one
     * of Wi-Fi, cell or GPS.
     */
    private final ScanController sink;
    private final TaskExecutor handler;
    /**
     * Merged scan data; each merge replaces it with a new ScanSet, and getScanData returns the
     * current one.
     */
    private ScanSet scanData;

    /**
     * Set only by setActive, not by setEnabled; combined with the internal-log flag, it gates
     * debug logging.
     */
    private boolean enabled;

    private final ActivityDetector activityDetector;
    private final GpsAdapter gpsController;
    private final WifiScanner wifiController;
    private final CellScanner cellController;
    private final ProviderStateMonitor sensorController;
    /**
     * When false, status and activity callbacks return early and the policy runs Wi-Fi and GPS
     * immediately.
     */
    private boolean tracking;
    /**
     * Makes open idempotent; close clears it so the next open starts a fresh session.
     */
    private boolean open;


    private final Logger2 log = Logger2.create("WPS.API.v2.XpsScanner");

    public LocationScanner(Context2 context, ScanController sink, TaskExecutor handler,
                           StationaryDetector staticDetector, boolean useCoarseGps) {
        this.handler = handler;
        this.sink = sink;
        activityDetector = new ActivityDetector(handler, staticDetector, this);
        gpsController = new GpsAdapter(context, this, handler, useCoarseGps);
        wifiController = new WifiScanner(context, this, handler, true);
        cellController = new CellScanner(context, this, handler, true);
        sensorController = new ProviderStateMonitor(context, this, handler);
        scanData = new ScanSet();
        open = false;
        // Queued on the executor instead of run here, so the scanner goes inactive once the
        // executor reaches this task.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setActive(false);
            }
        });
    }

    /**
     * In this class it only decides whether debug messages are written.
     */
    private boolean isActive() {
        return enabled || XpsConfig.isXpsInternalLogEnabled();
    }

    /**
     * Cell is always requested. Without tracking, Wi-Fi and GPS run immediately. With tracking,
     * activity and GPS quality decide Wi-Fi, and GPS is forced on only while activity is unknown.
     * Example: with ADEQUATE_FIX, a moving user gets Wi-Fi off, while a stationary user falls to
     * the default case and Wi-Fi is requested but may be deferred.
     */
    private void applyScanPolicy() {
        TaskExecutor.setInstance(handler);
        // Always turn on the cell provider
        cellController.setNeeded(true);
        if (!tracking) {
            // Immediately run all providers.
            wifiController.setWifiNeededNow(true);
            gpsController.setNeededImmediately(true);
        } else {
            MotionState state = activityDetector.getActivity();
            GpsAdapter.GpsStatus2 gpsStatus = gpsController.getStatus();
            switch (state) {
                case UNKNOWN:
                    // Until the state is known, keep running all providers.
                    log.debug("keeping wifi and gps (activity is unknown)");
                    wifiController.setWifiNeededNow(true);
                    gpsController.setNeededImmediately(true);
                    break;
                case STATIONARY:
                    // Test GPS state
                    log.debug("gps status is %s and user is stationary", gpsStatus);
                    switch(gpsStatus) {
                        case GOOD_FIX:
                            // User is stationary with a good GPS fix, so WiFi is turned off.
                            log.debug("turning wifi off on good gps");
                            wifiController.setWifiNeededNow(false);
                            break;
                        case FAIR_FIX:
                            // Keep the same state
                            log.debug("keeping wifi state the same on fair gps fix");
                            break;
                        default:
                            // Turn on WiFi, but let it be deferred.
                            log.debug("wifi is tentatively needed");
                            wifiController.setWifiNeeded(true, false);
                            break;
                    }
                    break;
                case MOVING:
                    log.debug("gps status is %s and user is moving", gpsStatus);
                    switch (gpsStatus) {
                        case GOOD_FIX:
                        case FAIR_FIX:
                        case ADEQUATE_FIX:
                            log.debug("turning wifi off on adequate gps");
                            wifiController.setWifiNeededNow(false);
                            break;
                        default:
                            log.debug("turning wifi on");
                            wifiController.setWifiNeededNow(true);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * One shared task, so each status or activity change queues the same policy re-evaluation on
     * the executor.
     */
    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            applyScanPolicy();
        }
    };

    @Override
    public void onStatusChanged(WifiScanner.ScanStatus status) {
        // Out-of-coverage Wi-Fi while stationary is scheduled to retry after the configured
        // no-coverage period; the policy is re-run in every tracking case.
        TaskExecutor.setInstance(handler);
        if (!tracking) {
            return;
        }
        MotionState user = activityDetector.getActivity();
        if (user == MotionState.STATIONARY && status == WifiScanner.ScanStatus.OUT_OF_COVERAGE) {
            log.debug("suspending out-of-coverage wifi while stationary");
            wifiController.requestWifiAfter(XpsConfig.getNoScanCoverageRetryPeriod());
        }
        // Re-evaluate the scan policy on the executor
        handler.execute(updateTask);
    }

    /**
     * Null fixes are ignored. The fix is merged as a ScanSet with no Wi-Fi results and the current
     * cells, then reported as a GPS change; the activity detector sees fixes only while tracking.
     */
    @Override
    public void onLocation(LocationFix result) {
        TaskExecutor.setInstance(handler);
        if (result == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            if (isActive()) {
                log.debug("new GPS fix: " + result);
            }
        }
        scanData = scanData.merge(new ScanSet(Collections.<NetworkScanResult>emptyList(),
                scanData.getCells(), result));
        sink.onSourceChange(false, false, true);
        if (tracking) {
            activityDetector.onGpsFix(result);
        }
    }

    @Override
    public void onStateChanged(boolean nlpEnabledOld, boolean gpsEnabledOld) {
        TaskExecutor.setInstance(handler);
        if (log.isDebugEnabled()) {
            if (isActive()) {
                log.debug("location settings: nlp=%s, gps=%s",
                        nlpEnabledOld, gpsEnabledOld);
            }
        }
        // The network-location flag gates both Wi-Fi and cell; the GPS flag gates GPS only.
        wifiController.setWifiAllowed(nlpEnabledOld);
        cellController.setAllowed(nlpEnabledOld);
        gpsController.setAllowed(gpsEnabledOld);
    }

    @Override
    public void onCellsScanned(List<CellMeasurement> results) {
        TaskExecutor.setInstance(handler);
        // Empty cell scans change nothing and send no notice to the sink.
        if (results.isEmpty()) {
            return;
        }
        scanData = scanData.merge(new ScanSet(Collections.<NetworkScanResult>emptyList(), results));
        if (log.isDebugEnabled()) {
            if (isActive()) {
                log.debug("received a cell scan with %d cells (total: %d cells)", results.size(), scanData.getCells().size());
            }
        }
        sink.onSourceChange(false, true, false);
    }

    @Override
    public void onActivityChanged(MotionState newState) {
        TaskExecutor.setInstance(handler);
        if (!tracking) {
            return;
        }
        // This can trigger a scan policy update.
        handler.execute(updateTask);
    }

    @Override
    public void onScanResults(List<NetworkScanResult> results) {
        TaskExecutor.setInstance(handler);
        // Availability is reported before the empty check, so even an empty scan tells the sink
        // Wi-Fi is available; only non-empty scans are merged and reported as a source change.
        sink.setAvailability(true, false);
        if (results.isEmpty()) {
            return;
        }
        scanData = scanData.merge(new ScanSet(results, scanData.getCells()));
        if (log.isDebugEnabled()) {
            if (isActive()) {
                log.debug("received a Wi-Fi scan with %d APs (total: %d APs)", results.size(), scanData.getWifis().size());
            }
        }
        sink.onSourceChange(true, false, false);
        if (tracking) {
            activityDetector.onWifiUpdate();
        }
    }

    @Override
    public void onStatus(GpsAdapter.GpsStatus2 status) {
        // Mirrors onStatusChanged for GPS: out of coverage while stationary schedules GPS after
        // the no-coverage period, then the policy is re-run.
        TaskExecutor.setInstance(handler);
        if (!tracking) {
            return;
        }
        MotionState user = activityDetector.getActivity();
        if (user == MotionState.STATIONARY && status == GpsAdapter.GpsStatus2.OUT_OF_COVERAGE) {
            log.debug("suspending out-of-coverage gps while stationary");
            gpsController.scheduleNeeded(XpsConfig.getNoScanCoverageRetryPeriod());
        }
        // Re-evaluate the scan policy on the executor
        handler.execute(updateTask);
    }

    /**
     * Start scanning of all devices.
     * May be called again to adjust the parameters.
     *
     * @param wifiPeriod The period for Wi-Fi scanning.
     * @param cellPeriod The period for cell scanning.
     * @param gpsPeriod The preferred period for GPS scanning.
     * @param tracking Use the automatic adjustment of scanning based on tracking state.
     */
    public void configure(long wifiPeriod, long cellPeriod, long gpsPeriod, boolean tracking) {
        TaskExecutor.setInstance(handler);
        wifiController.startPeriodicScanning(wifiPeriod);
        cellController.requestPeriodicScan(cellPeriod);
        gpsController.requestPeriod(gpsPeriod);
        // Must be set before applyScanPolicy, which reads it to choose between immediate scanning
        // and activity-based rules.
        this.tracking = tracking;
        // Wi-Fi and GPS might be turned on/off now
        applyScanPolicy();
    }

    /**
     * Sets all three sources to the same value; unlike setActive, it leaves the enabled field
     * untouched.
     */
    public void setEnabled(boolean enabled) {
        setSourcesEnabled(enabled, enabled, enabled);
    }

    public void setSourcesEnabled(boolean wifi, boolean cell, boolean gps) {
        TaskExecutor.setInstance(handler);
        wifiController.setWifiEnabled(wifi);
        cellController.setEnabled(cell);
        gpsController.setEnabled(gps);
        log.debug("enabled: wifi=%s, cell=%s, gps=%s", wifi, cell, gps);
    }

    public void setActive(boolean active) {
        TaskExecutor.setInstance(handler);
        wifiController.setActive(active);
        cellController.setActive(active);
        gpsController.setActive(active);
        enabled = active;
    }

    public void clearCellReadings() {
        TaskExecutor.setInstance(handler);
        scanData = scanData.atTime(Timestamp.now());
    }

    public ScanSet getScanData() {
        TaskExecutor.setInstance(handler);
        return scanData;
    }

    public boolean isCellAvailable() {
        return cellController.isAllowed();
    }
    public boolean isCellScanning() {
        return cellController.isEnabled();
    }
    public boolean isGpsAvailable() {
        return gpsController.isAllowed();
    }
    public boolean isGpsScanning() {
        return gpsController.isEnabled();
    }
    public boolean isWifiAvailable() {
        return wifiController.isWifiAllowedAndEnabled();
    }
    public boolean isWifiScanning() {
        return wifiController.isWifiEnabled();
    }

    public void pauseWifi() {
        wifiController.checkWifiServices();
    }

    public void open() {
        TaskExecutor.setInstance(handler);
        // Repeated calls while open do nothing; a fresh open discards the data from an earlier
        // session.
        if (open) {
            return;
        }
        scanData = new ScanSet();
        wifiController.openWifi();
        cellController.openCell();
        gpsController.requestPeriod(-1L);
        sensorController.start();
        log.debug("opened");
        open = true;
    }

    /**
     * Has no guard and keeps scanData. It clears tracking, so later status and activity callbacks
     * are ignored until configure runs again.
     */
    public void close() {
        TaskExecutor.setInstance(handler);
        wifiController.stopScanning();
        cellController.stopScanning();
        gpsController.requestPeriod(-1L);
        tracking = false;
        open = false;
    }
}
