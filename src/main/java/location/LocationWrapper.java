/*
 * Runs one location request at a time over an AltitudeLocationProvider that shares the scanner and
 * the barometer calibration built here. request() posts a task that aborts any running request and
 * then starts the new one. startRequest stores the caller's listener, configures the sensors and
 * starts the engine with an internal callback. That callback drops late events and forwards the
 * rest, and its onComplete clears the listener through completeRequest. While no request runs,
 * source changes feed scan readings into the ScanCache instead.
 */
package location;

import java.util.EnumSet;

import app.baro.BaroBias;
import app.baro.BaroCalibration;
import app.config2.ContinueStatus;
import app.config2.LocationFix;
import app.config2.WpsStatus;
import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.diagnostics.MapHelpers;
import app.diagnostics.TelemetryDispatcher;
import app.diagnostics.TelemetryMaps;
import app.environment.AppInfo;
import app.geo.ItemListener;
import app.geo.Listenable;
import app.location.export.LocationJsonMapper;
import app.context.Context2;
import app.remote.PeriodicRemoteLocation;
import app.replay.ReplayManager;
import app.scan.StationaryDetector;
import app.scan2.ScanSet;
import app.scheduler.TaskExecutor;
import device.DeviceInfo;
import positioning.LocationDeterminer;
import tiling.cache.IndexedSnapshotCache;
import tiling.cache.ScanCache;

public class LocationWrapper implements ScanController, BaroCalibration.CalibrationListener, ItemListener {
    /**
     * Internal callback given to the engine. Each method drops events that arrive once
     * currentListener is null, and returns WPS_STOP where an answer is required, so the engine
     * stops too.
     */
    private final LocationListener2 callback = new LocationListener2() {
        @Override
        public void onStatus(boolean active) {
            TaskExecutor.setInstance(handler);
            log.debug("onStatus: active=" + active);
            if (!isRunning()) {
                log.error("not running - late callback");
                return;
            }
            // Active status switches the sensors on and mutes collector logging; inactive status
            // undoes both.
            sensors.setActive(active);
            collector.setLoggingDisabled(active);
            currentListener.onStatus(active);
        }

        @Override
        public ContinueStatus onLocation(LocationFix fix) {
            TaskExecutor.setInstance(handler);
            log.debug("onLocation: " + fix);
            if (!isRunning()) {
                log.error("not running - late callback");
                return ContinueStatus.WPS_STOP;
            }
            if (TelemetryDispatcher.isEnabled()) {
                TelemetryDispatcher.dispatch(LocationJsonMapper.locationEvent(fix, "acmeloc"));
            }
            return currentListener.onLocation(fix);
        }

        @Override
        public ContinueStatus onError(WpsStatus error) {
            TaskExecutor.setInstance(handler);
            log.debug("onError: " + error);
            if (!isRunning()) {
                log.error("not running - late callback");
                return ContinueStatus.WPS_STOP;
            }
            return currentListener.onError(error);
        }

        @Override
        public void onComplete() {
            TaskExecutor.setInstance(handler);
            log.debug("onComplete");
            if (!isRunning()) {
                log.error("not running - late callback");
                return;
            }
            // Completion is not forwarded directly: completeRequest notifies the caller and resets
            // the shared state.
            completeRequest();
        }
    };
    private final Logger2 log = Logger2.create("WPS.API.v2.XpsLocationWrapper");
    private final LocationProvider engine;
    private final BaroCalibration baroMonitor;
    private final LocationScanner sensors;
    private final TaskExecutor handler;
    private final ScanCache collector;
    private final Context2 context;
    /**
     * Null while idle; isRunning tests only this field.
     */
    private LocationListener2 currentListener;

    public LocationWrapper(Context2 context, ScanCache collector, StationaryDetector wifiInfo, LocationDeterminer nlpProvider, PeriodicRemoteLocation rlProvider, boolean wifiEnabled, boolean autoOpen) {
        this.context = context;
        handler = TaskExecutor.getInstance();
        this.collector = collector;
        // Collector logging starts enabled, so passive collection logs until a request reports
        // active status.
        collector.setLoggingDisabled(false);
        sensors = new LocationScanner(context, this, handler, wifiInfo, wifiEnabled);
        baroMonitor = new BaroCalibration(context, handler, this,
            XpsConfig.getBaroCalibrationCacheSize(),
            XpsConfig.getBaroCalibrationMaxBeaconsInRq(),
            XpsConfig.getBaroCalibrationUploadPeriod(),
            XpsConfig.getBaroCalibrationTimeWindow(),
            XpsConfig.getBaroCalibrationIntervalOverride());
        engine = new AltitudeLocationProvider(context, handler, sensors, wifiInfo, baroMonitor, nlpProvider, rlProvider, wifiEnabled);
        // With autoOpen, sensors.open is posted to the handler rather than called inside the
        // constructor.
        if (autoOpen) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sensors.open();
                }
            });
        }
    }

    private boolean isRunning() {
        TaskExecutor.setInstance(handler);
        return currentListener != null;
    }

    private void logStats(ScanSet readings) {
        TaskExecutor.setInstance(handler);
        // The counts are gathered only when debug logging and the internal-log setting are both
        // on.
        if (log.isDebugEnabled() && XpsConfig.isXpsInternalLogEnabled()) {
            IndexedSnapshotCache reference = collector.getCache();
            log.debug("accumulated so far: %d APs, %d cells, %d GPS",
                readings.getWifis().size(),
                readings.getCells().size(),
                readings.getGps().size());
            log.debug("collected so far: %d APs, %d cells, %d GPS",
                reference.countWifiKeys(),
                reference.countCellKeys(),
                reference.countGpsKeys());
        }
    }

    private void abortRequest() {
        TaskExecutor.setInstance(handler);
        // A no-op when idle; abort does not clear currentListener, which only completeRequest
        // does.
        if (!isRunning()) return;
        log.debug("aborting");
        engine.abort();
    }

    private void startRequest(LocationRequest2 request, EnumSet<SourceType> sources) {
        TaskExecutor.setInstance(handler);
        // Reached whenever currentListener is still set, including when the abort just issued by
        // request() has not yet led to onComplete. The caller gets an error followed by
        // onComplete, so it is still told the request ended.
        if (isRunning()) {
            log.error("already running");
            request.listener.onError(WpsStatus.WPS_ERROR_NOT_SUPPORTED);
            request.listener.onComplete();
            return;
        }
        if (!ReplayManager.isIdle()) {
            log.error("reached the end of replay file");
            request.listener.onError(WpsStatus.WPS_ERROR);
            request.listener.onComplete();
            return;
        }
        // Registers for replay events so that a ready replay aborts this request through
        // onItemReady; completeRequest unregisters.
        ReplayManager.setListener(this);

        if (TelemetryDispatcher.isEnabled()) {
            if (XpsConfig.isWpsConfigLogEnabled()) {
                TelemetryDispatcher.dispatch(LocationJsonMapper.wpsInfo());
                TelemetryDispatcher.dispatch(TelemetryMaps.systemInfo(context, DeviceInfo.getInstance()));
                TelemetryDispatcher.dispatch(TelemetryMaps.appInfo(AppInfo.create(context)));
            }
            TelemetryDispatcher.dispatch(MapHelpers.timedEntry("tunables", XpsConfig.getAllSettings()));
        }

        currentListener = request.listener;
        // GNSS needs a local request with remote lookup enabled, and GNSS must also be in sources.
        // Example: sources WIFI and GNSS, local true, remote lookup disabled gives wifi on, cell
        // off and gnss off.
        boolean gnssEnabled = request.local && request.remoteLookup.isEnabled();

        if (log.isDebugEnabled()) {
            log.debug("request: " + request);
            log.debug("sources: " + sources);
        }

        sensors.open();
        sensors.setSourcesEnabled(
            sources.contains(SourceType.WIFI),
            sources.contains(SourceType.CELL),
            sources.contains(SourceType.GNSS) && gnssEnabled);

        // The engine gets a copy of the request whose listener is the internal callback, so every
        // engine event passes the isRunning check before it reaches the caller's listener.
        engine.start(request.toBuilder().setListener(callback).build());
    }

    private void completeRequest() {
        TaskExecutor.setInstance(handler);
        if (!isRunning()) return;
        log.debug("completing");
        // The caller is notified while currentListener is still set; clearing it first would leave
        // nothing to call.
        currentListener.onComplete();
        currentListener = null;
        // Sensors are set enabled again after every completed request.
        sensors.setEnabled(true);
        ReplayManager.setListener(null);
    }


    //
    // public
    //

    public void abort() {
        // The abort is posted so that it runs as a handler task, like request().
        handler.post(new Runnable() {
            @Override
            public void run() {
                abortRequest();
            }
        });
    }

    @Override
    public void setAvailability(boolean wifi, boolean cell) {
        TaskExecutor.setInstance(handler);
        // Availability is passed on only while the engine runs; otherwise it is dropped.
        if (engine.isRunning())
            engine.setAvailability(wifi, cell);
    }

    @Override
    public void onSourceChange(boolean wifi, boolean cell, boolean gps) {
        TaskExecutor.setInstance(handler);
        if (engine.isRunning()) {
            engine.onSourceChange(wifi, cell, gps);
            return;
        }
        // while idle, fresh readings are handed to the collector
        boolean read = wifi || cell || gps;
        // Passive collection needs at least one changed source and the collection setting. Cell
        // readings are cleared before the snapshot is taken, and a snapshot with no readings is
        // not stored.
        if (read && XpsConfig.isPassiveScanCollectionEnabled()) {
            sensors.clearCellReadings();
            ScanSet readings = sensors.getScanData();
            if (readings.hasReadings()) {
                collector.add(readings);
                logStats(readings);
            }
        }
    }

    @Override
    public void onItemReady(Listenable source) {
        // Only the current replay triggers an abort; any other source is ignored.
        if (source == ReplayManager.getReplay()) {
            abort();
        }
    }

    //
    // interface CalibrationListener
    //

    @Override
    public void onLocation(LocationFix fix) {
    }

    @Override
    public void onBiasUpdated(BaroBias update) {
        log.debug("new baro bias: " + update);
    }

    @Override
    public void onStatus(GpsAdapter.GpsStatus2 status) {
    }

    //
    // public
    //

    public void request(final LocationRequest2 request, final EnumSet<SourceType> sources) {
        // The abort and the start run in the same posted task, in that order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                abortRequest();
                startRequest(request, sources);
            }
        });
    }


}
