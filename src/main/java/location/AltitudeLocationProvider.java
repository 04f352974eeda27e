/*
 * Wraps a background X/Y location provider and, when the request asks for altitude, adds
 * barometric altitude to its fixes. Fixes from the inner provider arrive through the private
 * callback. There, the latest baro reading either extrapolates altitude from the last server
 * result, or, when that reference is missing, too old or too far away, triggers one remote
 * altitude request. The answer to that request comes back through onLocation or onError of the
 * altitude-listener interface. The active request, the pending-remote flag and the latest baro
 * reading are the shared state. Normal completion goes through completeRequest, which stops the
 * baro reader and clears the request before the user listener is told.
 */
package location;

import java.util.Collection;
import java.util.Collections;

import app.baro.AltitudeListener;
import app.baro.BaroAltitudeClient;
import app.baro.BaroBias;
import app.baro.BaroCalibration;
import app.baro.BaroJson;
import app.baro.BaroReader;
import app.baro.BaroReading;
import app.config2.ContinueStatus;
import app.config2.DetailedLocation;
import app.config2.GeoFix;
import app.config2.LocationFix;
import app.config2.WpsStatus;
import app.config2.XpsConfig;
import app.context.Context2;
import app.diagnostics.Logger2;
import app.geo.CollectionUtils;
import app.geo.GeoMath;
import app.remote.PeriodicRemoteLocation;
import app.scan.StationaryDetector;
import app.scan2.ScanSet;
import app.scheduler.TaskExecutor;
import app.time.Durations;
import positioning.LocationDeterminer;

/**
 * Execution:
 * -- start baro reader
 * -- handle incoming baro readings
 * -- pass all other callbacks to the user listener
 * - the last remote location is kept and used to extrapolate altitude from baro readings
 */
public class AltitudeLocationProvider implements LocationProvider, BaroReader.ReadingListener, AltitudeListener {
    /**
     * Supplies the baro bias and the GPS and baro histories for remote requests, and receives the
     * bias returned with each remote result.
     */
    private final BaroCalibration remoteDataSource;
    private final BaroAltitudeClient remoteClient;
    /**
     * When set, the histories sent remotely are empty and no GPS fix is put into the request's
     * scan set.
     */
    private final boolean remoteDisabled;
    private final TaskExecutor handler;
    /**
     * Inner provider producing X/Y fixes; its events reach this class through callback, never
     * straight to the user listener.
     */
    private final LocationProvider xyProvider;
    private final BaroReader baroReader;
    private final LocationScanner scanner;
    /**
     * True from requestRemoteAltitude until a remote result, error or cancellation; it blocks a
     * second concurrent remote request and makes callback.onComplete defer completion.
     */
    private boolean remotePending;
    /**
     * Latest reading from baroReader; reset to null whenever the reader starts so a reading from
     * an earlier run is not reused, and while null callback.onLocation passes the plain X/Y fix
     * through.
     */
    private BaroReading lastBaro;
    private final Logger2 log = Logger2.create("WPS.API.v2.ZLocationProvider");
    /**
     * Active request; it is non-null exactly while running, since isRunning tests only this field.
     */
    private LocationRequest2 request;
    /**
     * Last server altitude result and the reference point for extrapolation; only onLocation
     * assigns it, so it carries over between requests, and its age and distance are checked again
     * on each use.
     */
    private LocationFix lastRemoteLocation;

    public AltitudeLocationProvider(Context2 context, TaskExecutor handler, LocationScanner scanner,
            StationaryDetector staticDetector,
            BaroCalibration remoteDataSource, LocationDeterminer scanDetermination,
            PeriodicRemoteLocation positionDetermination, boolean disableRemote) {
        this.handler = handler;
        this.scanner = scanner;
        this.remoteDataSource = remoteDataSource;
        this.remoteDisabled = disableRemote;
        this.xyProvider = new BackgroundLocationProvider(context, handler, scanner, staticDetector,
                scanDetermination, positionDetermination, disableRemote);
        this.baroReader = new BaroReader(context, this, handler);
        this.remoteClient = new BaroAltitudeClient(handler, this);
    }

    private void startBaroReader() {
        TaskExecutor.setInstance(handler);
        log.debug("starting baro reader");
        lastBaro = null;
        baroReader.start(1000L);
    }

    private void stopBaroReader() {
        TaskExecutor.setInstance(handler);
        log.debug("stopping baro reader");
        baroReader.stop();
    }

    /**
     * Derives altitude for curLocation from the pressure change since lastRemoteLocation. It
     * returns null when there is no usable reference: none yet, no altitude, no stored baro value,
     * older than the expiration window, or farther than the valid distance. On success,
     * curLocation itself is modified and returned.
     */
    private LocationFix extrapolateAltitude(BaroReading localReading, BaroBias bias, LocationFix curLocation) {
        if (lastRemoteLocation == null) {
            log.debug("no remote location has been determined yet");
            return null;
        }
        if (!lastRemoteLocation.hasAltitude()) {
            log.warn("last remote location didn't have altitude");
            return null;
        }
        Double last = BaroJson.getBaroReadingValue(lastRemoteLocation);
        if (last == null) {
            log.warn("last remote location didn't have baro value");
            return null;
        }
        // Check time
        boolean serverValues = XpsConfig.isBaroExtrapolationConfigOverridden();
        long tdiff = lastRemoteLocation.getSource().elapsedMillis();
        long maxTdiff = BaroJson.getJsonLong(bias, "wrsRefExpiration", serverValues, XpsConfig.getBaroMaxExtrapolationWindow());
        if (log.isDebugEnabled()) {
            log.debug("last remote location age: %s (max: %s)", Durations.format(tdiff), Durations.format(maxTdiff));
        }
        // The comparison is strict, so a reference exactly maxTdiff old is still accepted; the
        // same holds for distance below.
        if (tdiff > maxTdiff) {
            log.debug("last remote location is too old");
            return null;
        }
        // Check distance
        double xdiff = GeoMath.distance(lastRemoteLocation, curLocation);
        double maxxdiff = BaroJson.getJsonDouble(bias, "aglValidDist", serverValues, XpsConfig.getBaroMaxExtrapolationDistance());
        if (log.isDebugEnabled()) {
            log.debug("distance traveled from remote location: %.1fm (max: %.1fm)", xdiff, maxxdiff);
        }
        if (xdiff > maxxdiff) {
            log.debug("traveled too far from last remote location");
            return null;
        }
        // Extrapolate. The values are aligned for these fields:
        //  * Altitude (absolute) - add the difference
        //  * Altitude accuracy - same
        //  * Elevation - add the difference
        //  * AGL - add the difference
        //  * AGL accuracy - same
        //
        double P0 = last;
        double P = localReading.pressure;
        // Use constant temperature
        double defaultTemp = XpsConfig.getBaroDefaultTemperature();
        // Use altitude formula which is based on the barometric law.
        double delta = (Math.pow(P0 / localReading.pressure, 0.19022256039566293) - 1) * (defaultTemp + 273.15) / 0.0065;
        // Absolute altitude is absolute + delta
        curLocation.setAltitude(lastRemoteLocation.getAltitude() + delta);
        if (lastRemoteLocation.hasVerticalAccuracy()) {
            curLocation.setVerticalAccuracy(lastRemoteLocation.getVerticalAccuracy());
        }
        // Elevation is elevation + delta
        if (lastRemoteLocation.hasElevation()) {
            curLocation.setElevation(lastRemoteLocation.getElevation() + delta);
        }
        // AGL is AGL + delta
        if (lastRemoteLocation.hasAgl()) {
            curLocation.setAgl(lastRemoteLocation.getAgl() + delta);
        }
        if (lastRemoteLocation.hasAglAccuracy()) {
            curLocation.setAglAccuracy(lastRemoteLocation.getAglAccuracy());
        }
        BaroJson.putBaroFields(curLocation, localReading, bias, null);
        if (log.isDebugEnabled()) {
            log.debug("P0=%f, P=%f, diff=%f", P0, P, delta);
            log.debug("extrapolated location: " + curLocation);
        }
        return curLocation;
    }

    /**
     * Sends one remote altitude request with the scans, bias, histories, the request's emergency
     * flag and the X/Y fix's extras. A call while one is already pending is dropped, not queued.
     */
    private void requestRemoteAltitude(ScanSet scans, BaroBias bias, Collection<LocationFix> gpsHistory,
            Collection<BaroReading> baroHistory, DetailedLocation xyLocation) {
        TaskExecutor.setInstance(handler);
        if (remotePending) {
            log.warn("request is already pending");
            return;
        }
        log.debug("determining altitude remotely");
        remotePending = true;
        remoteClient.requestLocation(scans, bias, gpsHistory, baroHistory, request.emergency, xyLocation != null ? xyLocation.getExtras() : null);
        // Next: Wait for the BaroAltitudeClient callbacks.
    }

    /**
     * Applies the user's answer to a remote result or error. WPS_STOP cancels. Otherwise the
     * request completes if the X/Y provider has already stopped, because callback.onComplete
     * defers to this point while a remote request is pending.
     */
    private void handleResult(ContinueStatus continueStatus) {
        TaskExecutor.setInstance(handler);
        if (continueStatus == ContinueStatus.WPS_STOP) {
            log.debug("user callback returned WPS_STOP - aborting");
            cancelRequest();
        } else if (!xyProvider.isRunning()) {
            log.debug("XY provider is not running - stopping");
            completeRequest();
        } else {
            log.debug("XY provider is running - waiting for next update");
        }
    }

    /**
     * Checks in order: a known bias, then non-empty GPS and baro histories, then a primary GPS fix
     * with altitude in the scan set. Example: no bias, an empty baro history and a scan fix
     * without altitude give false, so the caller returns the plain X/Y fix.
     */
    private boolean hasEnoughData(ScanSet scans, BaroBias bias, Collection<LocationFix> gpsHistory,
                                  Collection<BaroReading> baroHistory) {
        // If a bias is already known, return true
        if (bias != null) {
            return true;
        }
        // If there are any pending baro readings and a GPS fix, go
        if (!baroHistory.isEmpty() && !gpsHistory.isEmpty()) {
            return true;
        }
        // We are using the GPS fix from scan set, so it must exist.
        GeoFix gps = scans.getPrimaryGps();
        if (gps == null) {
            log.debug("no gps fix for initial calibration");
            return false;
        }
        // It is needed for the calibration to work
        if (!gps.hasAltitude()) {
            log.debug("no gps altitude for initial calibration");
            return false;
        }
        return true;
    }

    /**
     * Builds the remote request payload from the scanner's current Wi-Fi and cell data, at most
     * one GPS fix and the given baro reading.
     */
    private ScanSet buildRequestData(BaroReading baroReading) {
        TaskExecutor.setInstance(handler);
        ScanSet scanData = scanner.getScanData();
        // Prevent the constructor from using GPS if remote is disabled.
        LocationFix assistedGps = remoteDisabled ? null : scanData.getPrimaryGps();
        return new ScanSet(scanData.getWifis(), scanData.getCells(), CollectionUtils.singletonOrEmpty(assistedGps), baroReading);
    }

    /**
     * Does nothing when not running. The X/Y provider is aborted first. Completion happens here
     * only if a remote request was pending, because callback.onComplete defers while remotePending
     * is set.
     */
    private void cancelRequest() {
        TaskExecutor.setInstance(handler);
        if (!isRunning()) {
            return;
        }
        log.debug("aborting");
        // Stop the XY provider
        xyProvider.abort();
        if (remotePending) {
            log.debug("aborting an ongoing remote request");
            remoteClient.cancel();
            remotePending = false;
            completeRequest();
        }
    }

    /**
     * A second start while running is ignored with a warning; the current request is not replaced.
     */
    private void startRequest(LocationRequest2 request) {
        TaskExecutor.setInstance(handler);
        if (isRunning()) {
            log.warn("already running");
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("request: " + request);
        }
        // The only complexity is whether remote scans should be disabled.
        this.request = request;
        remotePending = false;
        // The inner provider gets this class's callback as its listener, and its remote
        // positioning is switched off for altitude requests; for example, remote=true with
        // altitude=true starts it with remote=false.
        xyProvider.start(request.toBuilder()
            .setListener(callback)
            .setRemote(request.remote && !request.altitude)
            .build());
    }

    private void completeRequest() {
        TaskExecutor.setInstance(handler);
        if (!isRunning()) {
            return;
        }
        log.debug("completing");
        stopBaroReader();
        // 'request' is cleared before the listener is told, because isRunning() checks 'request'.
        LocationRequest2 completed = request;
        request = null;
        completed.listener.onComplete();
    }

    /**
     * Interface methods
     */
    @Override
    public void onError(String detailCode) {
        // Remote altitude failure. The pending flag is cleared even for a late callback. The user
        // then sees a generic cannot-be-determined status, and their answer goes through
        // handleResult.
        TaskExecutor.setInstance(handler);
        log.error("remote request failed: " + detailCode);
        remotePending = false;
        if (!isRunning()) {
            log.warn("not running - late callback");
            return;
        }
        // Just pass the error to the user, the class is consistent at this point.
        ContinueStatus command = request.listener.onError(WpsStatus.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED);
        handleResult(command);
    }

    @Override
    public void abort() {
        TaskExecutor.setInstance(handler);
        cancelRequest();
    }

    /**
     * Remote altitude result. The server bias is applied to the calibration before the user is
     * told. A result without altitude is still stored and delivered, but extrapolateAltitude will
     * then reject it as a reference.
     */
    @Override
    public void onLocation(LocationFix result, BaroBias bias) {
        TaskExecutor.setInstance(handler);
        log.debug("remote request result: " + result);
        remotePending = false;
        if (!isRunning()) {
            log.warn("not running - late callback");
            return;
        }
        // Apply the bias
        remoteDataSource.applyExternalBias(bias);
        if (!result.hasAltitude()) {
            log.warn("location from server has no altitude");
        }
        lastRemoteLocation = result;
        ContinueStatus command = request.listener.onLocation(result);
        handleResult(command);
    }

    /**
     * Availability and source-change notices go straight to the inner provider; once not running,
     * they are dropped.
     */
    @Override
    public void setAvailability(boolean wifi, boolean cell) {
        TaskExecutor.setInstance(handler);
        if (!isRunning()) {
            log.error("not running - late callback");
            return;
        }
        xyProvider.setAvailability(wifi, cell);
    }

    @Override
    public void onSourceChange(boolean wifi, boolean cell, boolean gps) {
        TaskExecutor.setInstance(handler);
        if (!isRunning()) {
            log.error("not running - late callback");
            return;
        }
        xyProvider.onSourceChange(wifi, cell, gps);
    }

    @Override
    public boolean isRunning() {
        TaskExecutor.setInstance(handler);
        return request != null;
    }

    /**
     * Request a location.
     * @param request Parameters of the request.
     */
    @Override
    public void start(LocationRequest2 request) {
        TaskExecutor.setInstance(handler);
        startRequest(request);
    }

    /**
     * Empty when remote is disabled, so hasEnoughData then depends on a known bias or the scan's
     * GPS fix.
     */
    private Collection<BaroReading> getBaroReadings() {
        TaskExecutor.setInstance(handler);
        return remoteDisabled ? Collections.<BaroReading>emptyList() : remoteDataSource.getBaroHistory();
    }

    private Collection<LocationFix> getRemoteLocations() {
        TaskExecutor.setInstance(handler);
        return remoteDisabled ? Collections.<LocationFix>emptyList() : remoteDataSource.getGpsHistory();
    }

    /**
     * Only records the reading; nothing is computed until the next X/Y fix arrives through
     * callback.
     */
    @Override
    public void onReading(BaroReading lastReading) {
        TaskExecutor.setInstance(handler);
        log.debug("baro reading updated: " + lastReading);
        lastBaro = lastReading;
    }


    /**
     * Listener handed to the inner X/Y provider. It drops late callbacks, adds altitude when
     * requested and forwards the results to the user listener.
     */
    private final LocationListener2 callback = new LocationListener2() {
        @Override
        public void onStatus(boolean enabled) {
            TaskExecutor.setInstance(handler);
            log.debug("onStatus: active=" + enabled);
            if (!isRunning()) {
                log.error("not running - late callback");
                return;
            }
            // The baro reader follows the inner provider's active status, but only for altitude
            // requests.
            if (request.altitude) {
                if (enabled) {
                    startBaroReader();
                } else {
                    stopBaroReader();
                }
            }
            request.listener.onStatus(enabled);
        }

        @Override
        public ContinueStatus onLocation(LocationFix xyResult) {
            TaskExecutor.setInstance(handler);
            log.debug("onLocation (XY): " + xyResult);
            if (!isRunning()) {
                log.error("not running - late callback");
                return ContinueStatus.WPS_STOP;
            }
            if (!request.altitude) {
                // No altitude needed - just return the X/Y and carry on.
                return request.listener.onLocation(xyResult);
            }

            BaroBias bias = remoteDataSource.getBaroBias();
            BaroReading lastReading = lastBaro;
            if (lastReading == null) {
                log.error("no baro readings collected");
                return request.listener.onLocation(xyResult);
            }
            // Extrapolate altitude if possible.
            LocationFix aligned = extrapolateAltitude(lastReading, bias, xyResult);
            if (aligned != null) {
                // The result is not going to be remote.
                return request.listener.onLocation(aligned);
            }
            // Remote altitude needed. Check if there is enough data for that.
            ScanSet scans = buildRequestData(lastReading);
            Collection<LocationFix> gpsHistory = getRemoteLocations();
            Collection<BaroReading> baroHistory = getBaroReadings();
            if (!hasEnoughData(scans, bias, gpsHistory, baroHistory)) {
                log.debug("not enough data for remote altitude");
                return request.listener.onLocation(xyResult);
            }
            // The X/Y fix is passed so its extras go with the request; the user later receives the
            // remote result instead of this fix.
            requestRemoteAltitude(scans, bias, gpsHistory, baroHistory, xyResult);
            // Wait for the callback from the altitude client, so don't return WPS_STOP here.
            return ContinueStatus.WPS_CONTINUE;
        }

        @Override
        public ContinueStatus onError(WpsStatus status) {
            TaskExecutor.setInstance(handler);
            log.debug("onError: " + status);
            if (!isRunning()) {
                log.error("not running - late callback");
                return ContinueStatus.WPS_STOP;
            }
            return request.listener.onError(status);
        }

        // While a remote request is pending, completion is left to handleResult once that
        // request's result or error arrives.
        @Override
        public void onComplete() {
            TaskExecutor.setInstance(handler);
            log.debug("onComplete");
            if (!isRunning()) {
                log.error("not running - late callback");
                return;
            }
            if (remotePending) {
                // The remote request will notify the listener when it's done.
                log.debug("waiting for the ongoing remote request to complete");
            } else {
                log.debug("no pending remote request");
                completeRequest();
            }
        }
    };

}
