/*
 * Runs one location request at a time, from start until abort. startRequest configures the scanner
 * and posts a last-resort attempt and a timeout. Each scan update goes to updateLocation, which
 * waits out an initial aggregation period and checks that enough signals were seen. It then tries
 * a tile-based local fix, then the remote cache or a remote request whose answer returns through
 * onItemReady. Local, remote and GPS fixes are chosen or blended by reportBestLocation, then
 * smoothed and handed to the listener. A non-null request means running, and periodicCount of zero
 * means the startup phase; after the first report or the timeout a one-shot request aborts, while
 * a periodic one reports every periodMillis from threadGuard.
 */
package location;

import app.config2.Beacon;
import app.config2.ContinueStatus;
import app.config2.DetailedLocation;
import app.config2.LocationFix;
import app.config2.Neighbour;
import app.config2.WpsStatus;
import app.config2.XpsConfig;
import app.diagnostics.ConnectivityInfo;
import app.diagnostics.Logger2;
import app.diagnostics.MapHelpers;
import app.diagnostics.TelemetryDispatcher;
import app.diagnostics.TelemetryMaps;
import app.geo.CollectionUtils;
import app.geo.GeoMath;
import app.geo.ItemListener;
import app.geo.Listenable;
import app.geo.MathUtils;
import app.geo.Pair;
import app.geo.ScanResultMerger;
import app.geo.TrackMatcher;
import app.location.export.LocationJsonMapper;
import app.location.export.ScanResultMapper;
import app.network.ConnectivityMonitor;
import app.net.RequestUtils;
import app.remote.PeriodicRemoteLocation;
import app.remote.RemoteResult;
import app.remote.SysInfo;
import app.scan.ApSample;
import app.scan.CellCorroboration;
import app.scan.StationaryDetector;
import app.scan.WpsLocator;
import app.scan2.ScanSet;
import app.scheduler.TaskExecutor;
import app.setting.SettingMonitor;
import app.wifi.NetworkScanResult;
import cell.CellMeasurement;
import app.context.Context2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import adjustment.CellLocator;
import clustering.ClusterFinder;
import telephony.CountryResolver;
import app.time.Durations;
import app.time.Timestamp;
import positioning.CellLocation2;
import positioning.CellTower;
import positioning.LocationDeterminer;
import positioning.LocationResultSet;
import routing.cache.TrackCache;
import wps.spi.PowerStatus;
import wps.spi.WakeLockWrapper;

public class HybridLocationEngine implements LocationProvider, ItemListener, ScanController {
  private final Logger2 logger = Logger2.create("WPS.API.v2.XpsLocationProvider");
  private final Context2 context;
  private final TaskExecutor threadGuard;
  private final LocationScanner scanner;
  private final StationaryDetector apAggregator;
  private final LocationDeterminer tileLoader;
  private final PeriodicRemoteLocation remoteRequester;
  private final WpsLocator localLocator;
  private final CellLocator cellLocator;
  private final LocationSmoother locationFilter;
  private final boolean wpsMode;
  /**
   * Last status from a local or remote attempt; it is the error reported when the timeout or a
   * periodic tick finds nothing to report, and startRequest resets it to WPS_ERROR.
   */
  private WpsStatus wpsStatus;
  private final WakeLockWrapper tracker;

  /**
   * Non-null exactly while a request runs; isRunning tests it, and abortRequest clears it only
   * after the listener's onComplete.
   */
  private LocationRequest2 request;
  private Timestamp startTime;
  /**
   * Zero or less means one-shot (isOneShot); otherwise the request period clamped to the
   * configured tracking bounds.
   */
  private long periodMillis;
  /**
   * Most recent accepted local or remote fix, kept so reportBestLocation can compare it with GPS;
   * cleared at each request start.
   */
  private LocationFix lastLocation;
  /**
   * Zero during startup; schedulePeriodicUpdate raises it by one per scheduled tick and
   * abortRequest resets it, so a new request starts in startup again.
   */
  private int periodicCount;

  /**
   * Snapshot of the tuning values, rebuilt at every startRequest so values read from XpsConfig
   * apply per request.
   */
  private LocationConfig config;

  // sub-routines
  private final Runnable deferredAttempt = new Runnable() {
    @Override
    public void run() {
      // Posted when an update arrives before the initial aggregation time has passed; it retries
      // unforced, with remote requests allowed as the request says.
      updateLocation(false, request.remote);
    }
  };
  /**
   * Last-resort attempt posted at timeout minus lastResortBuffer; it forces a determination
   * despite too few signals, but only if no location was reported yet.
   */
  private final Runnable forcedAttempt = new Runnable() {
    @Override
    public void run() {
      if (isStartupPhase()) {
        updateLocation(true, request.remote);
      }
    }
  };
  /**
   * Fires at the request timeout; the startup check makes it a no-op once a location was reported
   * and periodic mode began.
   */
  private final Runnable timeoutTask = new Runnable() {
    @Override
    public void run() {
      if (isStartupPhase()) {
        handleTimeout();
      }
    }
  };
  /**
   * Reports the best location, then schedules itself again; the reschedule returns early if the
   * report or an error callback aborted the request.
   */
  private final Runnable periodicTask = new Runnable() {
    @Override
    public void run() {
      periodicUpdate();
      schedulePeriodicUpdate();
    }
  };

  // cluster detection params for venues and floors
  private final ClusterFinder.Params venueClusters = new ClusterFinder.Params(XpsConfig.getMinBeaconsInVenue(), XpsConfig.getMinBeaconsInSingleVenue(), XpsConfig.getMinLosBeaconsInVenue(), XpsConfig.getMaxVenues());
  /**
   * Floor thresholds from XpsConfig, applied by locateIndoor only to the APs of the already
   * detected venue.
   */
  private final ClusterFinder.Params floorClusters = new ClusterFinder.Params(XpsConfig.getMinBeaconsInFloor(), XpsConfig.getMinBeaconsInSingleFloor(), XpsConfig.getMinLosBeaconsInFloor(), XpsConfig.getMaxFloors());
  private final PowerStatus gpsSensor;
  private final ConnectivityMonitor wifiSensor;

  public HybridLocationEngine(
          final Context2 context,
          final TaskExecutor threadGuard,
          final LocationScanner scanner,
          final StationaryDetector apAggregator,
          final LocationDeterminer tileLoader,
          final PeriodicRemoteLocation remoteRequester,
          final boolean wpsMode) {
    this.context = context;
    this.threadGuard = threadGuard;
    this.scanner = scanner;
    this.apAggregator = apAggregator;

    this.tileLoader = tileLoader;
    this.remoteRequester = remoteRequester;

    // One track cache shared by the local locator and the smoother, so both see the same location
    // history.
    final TrackCache trackCache = new TrackCache(XpsConfig.getLocationHistoryThreshold());
    this.localLocator = new WpsLocator(apAggregator, trackCache);
    this.cellLocator = new CellLocator();
    this.locationFilter = new LocationSmoother(apAggregator, trackCache);

    this.wpsMode = wpsMode;
    // Starts as a generic error until an attempt produces a real status.
    this.wpsStatus = WpsStatus.WPS_ERROR;

    tracker = WakeLockWrapper.createDefault(context, "XpsLocationProvider");

    this.config = new LocationConfig();

    this.gpsSensor = PowerStatus.get(context);
    this.wifiSensor = ConnectivityMonitor.create(context);

    // Both sensors report readiness through onItemReady, which tells them apart by identity.
    gpsSensor.setListener(this);
    wifiSensor.setListener(this);

    localLocator.logConfig();
  }

  /**
   * Passes the status to the listener; returns true only when the listener answered WPS_STOP, in
   * which case the request has already been aborted.
   */
  private boolean reportError(final WpsStatus status) {
    logger.debug("reporting error: " + status);

    final ContinueStatus continueStatus = handleStatus(status);
    if (continueStatus == ContinueStatus.WPS_STOP) {
      logger.debug("user callback returned WPS_STOP");
      abortRequest();
      return true;
    }
    return false;
  }

  /**
   * Returns true when a location was determined locally or taken from the remote cache; false
   * means wait, since a remote response may still come through onItemReady.
   */
  private boolean updateLocation(final boolean force, final boolean allowRequest) {
      TaskExecutor.setInstance(threadGuard);

      if (!isRunning()) {
        return false;
      }
      logger.debug("updating location (force=%s, allowRQ=%s)", force, allowRequest);

      final Timestamp now = Timestamp.now();
      final long elapsed = startTime.ageMillisFrom(now);
      logger.debug("elapsed since start: %s", Durations.format(elapsed));

      // wait for some aggregation time before determination
      if (elapsed < config.initialAggregation) {
        // For example, with a 3000 ms aggregation period and 1200 ms elapsed, the attempt is
        // re-posted to run in 1800 ms.
        final long next = config.initialAggregation - elapsed;
        logger.debug("deferring next location attempt for: %s", Durations.format(next));
        // Cancelling first keeps at most one deferred attempt pending when several scan updates
        // arrive early.
        threadGuard.cancel(deferredAttempt);
        threadGuard.postDelayed(deferredAttempt, next);
        return false;
      }

      // In periodic mode old cell readings are dropped before the scan data is read.
      if (!isStartupPhase()) {
        logger.debug("filtering scans in periodic mode");
        scanner.clearCellReadings();
      }

      final ScanSet scan = scanner.getScanData();
      final int numAps = scan.getWifis().size();
      final int numCells = scan.getCells().size();
      final LocationFix gps = currentGpsLocation(now, false);

      // With no beacons and no fresh GPS the status tells apart sources that are available but saw
      // nothing from sources that are all off.
      if (numAps + numCells <= 0 && gps == null) {
        logger.debug("no scanned beacons");
        wpsStatus = hasNearbySignals() ? WpsStatus.WPS_ERROR_NO_WIFI_IN_RANGE : WpsStatus.WPS_ERROR_LOCATION_SETTING_DISABLED;
        return false;
      }

      // 1. is there enough signals?
      final int enabledSources = (scanner.isWifiAvailable() ? 1 : 0) + (scanner.isCellAvailable() ? 1 : 0);
      final boolean enoughAps = numAps >= config.minAps;
      final boolean enoughCells = numCells >= config.minCells;
      // Every enabled radio must meet its minimum; with Wi-Fi and cell enabled, 6 APs but 0 cells
      // gives 1 of 2, so the WPS side counts as not enough.
      final boolean enoughWps = enabledSources > 0 && (int) (enoughAps ? 1 : 0) + (int) (enoughCells ? 1 : 0) >= enabledSources;

      // Missing GPS is given 999 m accuracy so it fails the good-GPS test unless that threshold is
      // at least 999.
      final int gpsHpe = gps == null ? 999 : gps.getHorizontalAccuracy();
      final boolean accurateGps = gpsHpe <= config.goodGpsHpe;

      final int enoughSignals = 
        (enoughWps ? 1 : 0) +
        (accurateGps ? 1 : 0);
      // Counts the usable sources: 1 for any radio plus 1 for GPS, but GPS counts only in hybrid
      // mode and when available.
      final int enableSources = (enabledSources > 0 ? 1 : 0) +
        (wpsMode || !scanner.isGpsAvailable() ? 0 : 1);
      final int minSignals = XpsConfig.getXpsMinSignals();

      // Enough when the signal count reaches the configured minimum or covers every enabled
      // source; with 2 sources, minimum 1 and only accurate GPS, 1 >= 1 passes.
      final boolean enough = enoughSignals >= minSignals || enoughSignals >= enableSources;

      if (logger.isDebugEnabled()) {
        logger.debug("aps: %d [%s], cells: %d [%s], gps hpe: %dm [%s]",
                numAps, enoughAps ? "+" : "-", numCells, enoughCells ? "+" : "-", 
                gpsHpe, accurateGps ? "+" : "-");

        logger.debug("wps: [%s], gps: [%s], xps: %d/%d signals/sources (min: %d) [%s]",
                enoughWps ? "+" : "-", accurateGps ? "+" : "-",
                enoughSignals, enableSources, minSignals, enough ? "+" : "-");
      }

      if (!enough) {
        logger.debug("not enough signals collected");
        // Too few signals stop here unless forced, as by the last-resort attempt, the timeout, or
        // any scan update in periodic mode.
        if (!force) {
          return false;
        }
        logger.debug("location is forced - proceeding");
      }

      // 2. determine location locally
      if (tryLocalLocation(scan, now)) {
        // A local result ends the attempt; in startup it has already been reported, in periodic
        // mode it waits in lastLocation.
        return true;
      }

      // 3. find location in cache without delay
      if (tryRemoteCache(scan, allowRequest)) {
        // True only when a cached remote result was handled and reported.
        return true;
      }

      // 4. a remote request may report back asynchronously
      return false;
  }

  /**
   * Narrows the located APs to one venue and, if possible, one floor; returns null when no venue
   * cluster is found, and the caller then keeps all APs.
   */
  private Pair<List<ApSample>, Neighbour> locateIndoor(final List<ApSample> aps) {
    // group by venue_id and detect a single venue with >N APs => venue_id
    final Map<Long, List<ApSample>> apsByVenue = groupByVenue(aps);
    final ClusterFinder.Result venueCluster = ClusterFinder.detect(venueClusters, apsByVenue, ClusterFinder.Level.VENUE);

    if (venueCluster == null) {
      logger.debug("failed to detect venue");
      return null;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("venue detected: %d @%.2f", venueCluster.id, venueCluster.score);
    }

    // group by floor_id and detect a single floor with >N APs => floor_id
    final List<ApSample> venueAps = apsByVenue.get((long) venueCluster.id);
    // The venue name is taken from the first AP of the detected venue; groupByVenue only builds
    // non-empty lists of APs that have quality info.
    final Neighbour venue = venueAps.get(0).getQuality();

    // Floors are grouped only within the venue, so APs of other venues cannot win the floor
    // detection.
    final Map<Long, List<ApSample>> apsByFloor = groupByFloor(venueAps);
    final ClusterFinder.Result floorCluster = ClusterFinder.detect(floorClusters, apsByFloor, ClusterFinder.Level.FLOOR);

    if (floorCluster == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("failed to detect floor - using %d venue aps", venueAps.size());
      }
      // Without a floor the result carries the venue score and a null beacon, and all venue APs
      // are kept.
      return Pair.of(venueAps, new Neighbour(venue.getName(), venueCluster.score, null));
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("floor detected: %d @%.2f", floorCluster.id, floorCluster.score);
      }

      // return the access points of the detected venue & floor.
      final List<ApSample> floorAps = apsByFloor.get((long) floorCluster.id);
      // Name and level come from the first floor AP, but the score is replaced by the floor
      // cluster score.
      final Beacon venueBeacon = floorAps.get(0).getQuality().getBeacon();
      final Beacon finalFloor = new Beacon(venueBeacon.getName(), venueBeacon.getLevel(), floorCluster.score);
      final Neighbour info = new Neighbour(venue.getName(), venueCluster.score, finalFloor);

      if (logger.isDebugEnabled()) {
        logger.debug("venue and floor detected - using %d floor aps", floorAps.size());
      }
      return Pair.of(floorAps, info);
    }
  }

  /**
   * Attaches signal counts when diagnostics are enabled, then smooths; the smoother may return
   * null, which reportLocation treats as not reported.
   */
  private LocationFix enrichLocation(final LocationFix loc) {
    TaskExecutor.setInstance(threadGuard);

    if (config.collectDiagnostics) {
      // The extras map is new each time, so it replaces whatever extras the fix carried.
      final Map<String, Object> extras = new HashMap<>();
      final ScanSet scan = scanner.getScanData();

      final int numAps = scan.getWifis().size();
      final int numCells = scan.getCells().size();
      final int numSats = countSatellites(scan.getPrimaryGps());
      extras.put("aps", numAps);
      extras.put("cells", numCells);
      extras.put("satellites", numSats);
      loc.setExtras(extras);
    }

    final LocationFix modifiedLocation = locationFilter.smooth(loc, Timestamp.now(), config.smoothing);

    return modifiedLocation;
  }

  /**
   * Checks sources that are scanning now, unlike hasNearbySignals which checks availability; GPS
   * never counts in WPS mode.
   */
  private boolean hasLocationSource() {
    TaskExecutor.setInstance(threadGuard);
    // any source that is currently scanning
    final boolean hasWifi = scanner.isWifiScanning();
    final boolean hasCell = scanner.isCellScanning();

    final boolean hasGps = scanner.isGpsScanning() && !wpsMode;

    return hasWifi || hasCell || hasGps;
  }

  /**
   * Returns at once when not running, so repeated aborts are harmless.
   */
  private void abortRequest() {
    TaskExecutor.setInstance(threadGuard);
    if (!isRunning()) {
      return;
    }

    logger.debug("aborting request");

    remoteRequester.stopSession();

    scanner.close();

    gpsSensor.stop();
    wifiSensor.stop();

    // all sub-routines must be stopped
    threadGuard.cancel(deferredAttempt);
    // Every posted runnable dereferences request, so all four are cancelled before request is
    // cleared.
    threadGuard.cancel(forcedAttempt);
    threadGuard.cancel(timeoutTask);
    threadGuard.cancel(periodicTask);

    // release resources
    tracker.releaseWakeLock();

    // The listener hears onComplete once per request, before the state reset.
    if (request != null) {
      request.listener.onComplete();
    }

    // Resetting these puts the next request back into the startup phase.
    periodicCount = 0;
    startTime = null;
    request = null;
  }

  /**
   * Returns true when the fix reached the listener, including when the listener stopped the
   * request; false only when smoothing rejected it.
   */
  private boolean reportLocation(final LocationFix loc) {
    TaskExecutor.setInstance(threadGuard);
    final LocationFix acceptedLocation = enrichLocation(loc);

    if (acceptedLocation == null) {
      return false;
    }

    logger.debug("reporting location: " + acceptedLocation);

    // Telemetry records the fix both before and after enrichment.
    if (TelemetryDispatcher.isEnabled()) {
      TelemetryDispatcher.dispatch(LocationJsonMapper.locationEvent(loc, "skyhook_2d_raw"));
      TelemetryDispatcher.dispatch(LocationJsonMapper.locationEvent(acceptedLocation, "skyhook_2d"));
    }

    final ContinueStatus continueStatus = notifyCallback(acceptedLocation);
    if (continueStatus == ContinueStatus.WPS_STOP) {
      logger.debug("user callback returned WPS_STOP");
      abortRequest();
      return true;
    }

    // The first delivered fix ends the startup phase.
    if (isStartupPhase()) {
      startupComplete();
    }

    return true;
  }


  /**
   * Startup lasts until schedulePeriodicUpdate first raises periodicCount.
   */
  private boolean isStartupPhase() {
    TaskExecutor.setInstance(threadGuard);
    return periodicCount <= 0;
  }


  private boolean isOneShot() {
    TaskExecutor.setInstance(threadGuard);
    return periodMillis <= 0;
  }

  private void logDeviceInfo() {
    try {
      final CountryResolver productionResolver = CountryResolver.resolve(context);
      TelemetryDispatcher.dispatch(ConnectivityInfo.telephonyInfo(productionResolver));
    } catch (Throwable e) {
      
    }
  }

  @Override
  public void abort() {
    TaskExecutor.setInstance(threadGuard);
    abortRequest();
  }

  @Override
  public void setAvailability(final boolean aps, final boolean cells) {
    TaskExecutor.setInstance(threadGuard);

    if (logger.isDebugEnabled()) {
      logger.debug("scan completed: wifi=%s, cell=%s", aps, cells);
    }
    if (!isRunning()) {
      logger.warn("received a scan completion when not running");
      return;
    }
  }
  @Override
  public void onSourceChange(final boolean aps, final boolean cells, final boolean gps) {
    TaskExecutor.setInstance(threadGuard);

    if (logger.isDebugEnabled()) {
      logger.debug("scan updated: aps=%s, cells=%s, gps=%s", aps, cells, gps);
    }
    if (!isRunning()) {
      logger.warn("received a scan update when not running");
      return;
    }
    // Forced in periodic mode so each update produces a fix even with few signals; in startup the
    // signal check still applies.
    updateLocation( !isStartupPhase(), true);
  }

  @Override
  public boolean isRunning() {
    TaskExecutor.setInstance(threadGuard);
    return request != null;
  }

  /**
   * Stops the startup timers and allows tile requests; a one-shot request then aborts, a periodic
   * one schedules its first tick.
   */
  private void startupComplete() {
    TaskExecutor.setInstance(threadGuard);
    logger.debug("startup period complete");

    threadGuard.cancel(timeoutTask);
    threadGuard.cancel(forcedAttempt);

    // allow TilingRQ to go through
    logger.debug("TilingRQ is allowed to go out (end of startup)");
    tileLoader.openLocalFiles();

    if (isOneShot()) {
      logger.debug("terminating one shot call");
      abortRequest();
    } else {
      logger.debug("transitioning to periodic");
      schedulePeriodicUpdate();
    }
  }

  /**
   * Makes one last forced attempt without sending a remote request; if that reports nothing and
   * the request still runs, the last status goes to the listener.
   */
  private void handleTimeout() {
    TaskExecutor.setInstance(threadGuard);

    logger.warn("reached timeout");
    // update cached location one last time
    final boolean success = updateLocation(true, false);
    // Stops here if the attempt reported a fix or a callback already aborted the request.
    if (success || !isRunning()) {
      return;
    }

    logger.error("failed to obtain location: " + wpsStatus);

    // Unless the listener stops the request, it proceeds as if startup had succeeded: a one-shot
    // ends, a periodic request goes on.
    final boolean stopped = reportError(wpsStatus);
    if (!stopped) {
      startupComplete();
    }
  }

  private void schedulePeriodicUpdate() {
    TaskExecutor.setInstance(threadGuard);
    if (!isRunning()) {
      return;
    }

    // Raising the count before posting also ends the startup phase on the first call.
    periodicCount++;
    if (logger.isDebugEnabled()) {
      logger.debug("scheduling periodic update #%d in: %s", periodicCount, Durations.format(periodMillis));
    }
    threadGuard.postDelayed(periodicTask, periodMillis);
  }

  /**
   * Reports the fresher of stored WPS and GPS fixes, checked against age limits, or an error when
   * neither is usable.
   */
  private void periodicUpdate() {
    TaskExecutor.setInstance(threadGuard);

    if (logger.isDebugEnabled()) {
      logger.debug("periodic update (elapsed: %s)", Durations.format(startTime.elapsedMillis()));
    }

    final boolean reported = reportBestLocation(true);
    if (!reported) {
      // An OK status with nothing reported means the stored fix is missing or too old, so a
      // specific error replaces it.
      if (wpsStatus != WpsStatus.WPS_OK) {
        reportError(wpsStatus);
      } else {
        reportError(WpsStatus.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED);
      }
    }
  }

  /**
   * Returns 0 for no fix, and the configured default when the fix reports zero or fewer
   * satellites.
   */
  private int countSatellites(final LocationFix loc) {
    if (loc == null)
      return 0;

    // fall back to the configured default when the fix reports no satellites
    final int numSat = loc.getSatelliteCount();

    return numSat > 0 ? numSat : config.defaultSatelliteCount;
  }


  /**
   * Merges scanned APs with their tile locations, narrows them by venue and serving cell, then
   * computes a fix with the local locator.
   */
  private Pair<WpsStatus, LocationFix> locateWifi(final List<NetworkScanResult> aps,
                                                  final LocationResultSet beaconLocations,
                                                  final List<CellMeasurement> cells,
                                                  final List<CellTower> towers,
                                                  final Timestamp now,
                                                  final boolean partialScan) {
    // The scan is fed into the aggregator first, so the locator can use the latest readings.
    apAggregator.update(aps, null, now, null);

    // A copy of the located beacons is sorted so the merge sees them in their natural order.
    List<CellLocation2> adjustedAps = new ArrayList<>(beaconLocations.getLocations());
    Collections.sort(adjustedAps);

    // update with the located aps instead of scanned
    List<ApSample> visibleAps = ScanResultMerger.mergeScanResults(aps, adjustedAps);
    // One located AP is allowed only in small scans; with a limit of 3 and 10 scanned APs it fails
    // as undeterminable.
    if (visibleAps.size() == 1) {
      final int maxSize = XpsConfig.getWpsMaxScanSizeForSingleApLocation();
      if (aps.size() > maxSize) {
        if (logger.isDebugEnabled()) {
          logger.debug("one located AP out of %d aps (%d max)", aps.size(), maxSize);
        }
        return Pair.of(WpsStatus.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
      }

      logger.debug("allowing single AP location");
    }

    // indoor determination...
    Neighbour neighbour = null;
    // Stays the full merged list when indoor determination is disabled or no venue is found.
    List<ApSample> filteredAps = visibleAps;
    if (XpsConfig.isIndoorDeterminationEnabled()) {
      final Pair<List<ApSample>, Neighbour> pair = locateIndoor(visibleAps);
      if (pair != null) {
        filteredAps = pair.first;
        neighbour = pair.second;
        logger.debug("using %d indoor aps found in venue: %s", filteredAps.size(), neighbour);
      } else {
        logger.debug("venue not determined - using all %d aps", filteredAps.size());
      }
    }

    // keep only the aps corroborated with the serving cell, if there is one
    boolean hasCell = false;
    List<ApSample> finalAps = filteredAps;
    // Corroboration is skipped for an empty AP list, leaving hasCell false.
    if (!filteredAps.isEmpty()) {
      final CellTower servingCell = TrackMatcher.findBestMatch(cells, towers);
      // Only a serving cell with a full cell id is used to filter APs.
      if (servingCell != null && servingCell.getCellIdentity().hasFullCellId()) {
        finalAps = CellCorroboration.corroborate(servingCell, filteredAps);
        logger.debug("using %d aps (out of total %d) corroborated with the serving cell", finalAps.size(), filteredAps.size());
        hasCell = true;
      } else {
        logger.debug("no serving cell for corroboration");
      }
    }

    // A partial scan is passed as the negation, and the corroboration and venue flags tell the
    // locator how the AP set was narrowed.
    Pair<WpsStatus, LocationFix> result = localLocator.calculateLocation(null, finalAps, now, !partialScan, hasCell, neighbour != null);

    if (result.first == WpsStatus.WPS_OK) {
      final DetailedLocation loc = (DetailedLocation) result.second;
      loc.setNeighbour(neighbour);

      // count the corroborating serving cell if no other cell was used
      if (loc.getCellCount() == 0 && hasCell) {
        // The serving cell used to filter the APs counts as one cell when the fix used none.
        loc.setCellCount(1);
      }
    }

    return result;
  }


  /**
   * Looks up scanned APs and cells in the tiles, tries the Wi-Fi fix first and a cell-id fix
   * second; the two failure statuses are only logged.
   */
  private Pair<WpsStatus, LocationFix> locateLocally(final ScanSet scan, final boolean partialScan, final Timestamp now) {
    logger.debug("locating measurements in tiles");

    final LocationResultSet beacons = new LocationResultSet();
    final List<CellTower> locatedCells = new ArrayList<>();
    // Fills beacons and locatedCells in place; both start empty here.
    tileLoader.resolveCells(scan, beacons, locatedCells, true);

    if (logger.isDebugEnabled()) {
      logger.debug("located %d/%d central/user APs out of %d", beacons.getLocations().size(), beacons.getPending().size(), scan.getWifis().size());
      logger.debug("located %d cells out of %d", locatedCells.size(), scan.getCells().size());
    }

    // The flag from XpsConfig decides what flush keeps before the merge.
    beacons.flush(XpsConfig.isWpsUserApOnly());

    if (TelemetryDispatcher.isEnabled() && XpsConfig.isInternalLogEnabled()) {
      TelemetryDispatcher.dispatch(MapHelpers.timedSection("locatedBeacons",
              MapHelpers.entry("aps", ScanResultMapper.mapWifiList(beacons.getLocations())),
              MapHelpers.entry("cells", ScanResultMapper.mapCellList(locatedCells))));
    }

    // first try wifi ap/cell location
    final Pair<WpsStatus, LocationFix> wifiRes = locateWifi(scan.getWifis(), beacons, scan.getCells(), locatedCells, now, partialScan);
    if (wifiRes.first == WpsStatus.WPS_OK) {
      logger.debug("location (WPS): " + wifiRes.second);
      return wifiRes;
    }
    logger.error("couldn't determine location (WPS): " + wifiRes.first);

    // secondly try cell id location
    final Pair<WpsStatus, LocationFix> cellRes = cellLocator.locate(scan.getCells(), locatedCells);
    // The cell locator gets the raw cell readings and the cells found in the tiles.
    if (cellRes.first == WpsStatus.WPS_OK) {
      logger.debug("location (cell): " + cellRes.second);
      return cellRes;
    }
    logger.error("couldn't determine location (cell): " + cellRes.first);

    return Pair.of(WpsStatus.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
  }

  /**
   * Keys APs by floor beacon id and skips APs without a beacon; lists keep scan order.
   */
  private static Map<Long, List<ApSample>> groupByFloor(final List<ApSample> aps) {
    final Map<Long, List<ApSample>> groupedAps = new HashMap<>();

    for (final ApSample ap : aps) {
      final Neighbour neigh = ap.getQuality();
      if (!neigh.hasBeacon()) {
        continue;
      }
      final Beacon beacon = neigh.getBeacon();
      final long id = beacon.getId();
      final List<ApSample> beaconAps;
      if (groupedAps.containsKey(id)) {
        beaconAps = groupedAps.get(id);
      } else {
        beaconAps = new ArrayList<>();
        groupedAps.put(id, beaconAps);
      }
      beaconAps.add(ap);
    }

    return groupedAps;
  }

  /**
   * A missing listener counts as WPS_CONTINUE.
   */
  private ContinueStatus handleStatus(final WpsStatus status) {
    final LocationListener2 listener = request.listener;
    return listener != null ? listener.onError(status) : ContinueStatus.WPS_CONTINUE;
  }

  /**
   * Returns the fix when its source timestamp is at most thresholdMillis old (limit inclusive),
   * otherwise null.
   */
  private LocationFix checkFresh(final Timestamp now, final LocationFix loc, final long thresholdMillis,
                                 final String msgPrefix) {
    final Timestamp start = loc.getSource();
    final long age = start.ageMillisFrom(now);

    if (logger.isDebugEnabled()) {
      logger.debug("%s age: %s (max: %s)", msgPrefix, Durations.format(age), Durations.format(thresholdMillis));
    }
    if (age <= thresholdMillis) {
      return loc;
    }

    logger.warn("%s is too old", msgPrefix);
    return null;
  }

  /**
   * Returns null in WPS mode or with no GPS fix; in startup the age limit includes the request
   * timeout, in periodic mode only the carry-over threshold.
   */
  private LocationFix currentGpsLocation(final Timestamp now, final boolean forPeriodic) {
    if (wpsMode) {
      return null;
    }
    final LocationFix loc = scanner.getScanData().getPrimaryGps();
    if (loc == null) {
      return null;
    }
    return checkFresh(now, loc, config.extraPeriod + (forPeriodic ? 0 :request.timeout), "gps");
  }

  /**
   * @return true if a location is reported, false otherwise.
   */
  private boolean handleRemoteResult(final RemoteResult res, final boolean completed) {
    TaskExecutor.setInstance(threadGuard);

    if (!isRunning()) {
      logger.warn("received a remote result when not running");
      return false;
    }

    if (completed) {
      logger.debug("remote request completed");
    }

    // The status is stored for every result, so a later error report uses the latest remote
    // status.
    wpsStatus = res.status;
    switch (wpsStatus) {
      case WPS_OK:
        lastLocation = res.location;
        break;
      // Authorization failures end the request whatever the listener answers.
      case WPS_ERROR_UNAUTHORIZED:
      case WPS_ERROR_SERVICE_EXPIRED:
        logger.error("unauthorized");
        handleStatus(wpsStatus);
        abortRequest();
        return false;
      default:
        // ignore
    }

    // During startup a result is reported at once; in periodic mode it waits in lastLocation for
    // the next tick.
    final boolean starting = isStartupPhase();
    if (starting) {
      final boolean reported = reportBestLocation(false);
      return reported;
    }

    return false;
  }

  /**
   * Returns false when the request forbids local determination, and otherwise passes the outcome
   * to acceptLocalResult.
   */
  private boolean tryLocalLocation(final ScanSet scan, final Timestamp now) {
    if (!request.local) {
      logger.debug("local location determination is disabled");
      return false;
    }
    logger.debug("determining location locally");

    // After startup a scan is treated as partial.
    final boolean partial = !isStartupPhase();
    final Pair<WpsStatus, LocationFix> res = locateLocally(scan, partial, now);
    logger.debug("local result: " + res);

    // allow TilingRQ to go through in periodic mode
    if (partial) {
      // Tile requests are allowed right after each periodic local attempt, while in startup they
      // wait for startupComplete.
      logger.debug("TilingRQ is allowed to go out (periodic mode)");
      tileLoader.openLocalFiles();
    }

    return acceptLocalResult(res.first, res.second);
  }

  /**
   * Queries the remote cache with wifi and cell data; returns true only when a cached result was
   * reported, and may start a remote session whose answer comes back asynchronously.
   */
  private boolean tryRemoteCache(final ScanSet scan, final boolean requestAllowed) {
    logger.debug("determining location in the remote cache");

    // Only Wi-Fi and cell readings go into the copy; GPS is left out.
    final ScanSet detached = new ScanSet(scan.getWifis(), scan.getCells());

    final RemoteResult remoteRes = remoteRequester.locate(detached, true, 0, 0, request.remoteLookup, this);
    logger.debug("cached remote result: " + remoteRes);

    // forced timeout - report remote result regardless of location
    if (!requestAllowed) {
      logger.debug("reporting remote result from cache (too late to send RQ)");
      return handleRemoteResult(remoteRes, false);
    }

    // The cached result is used when no request is scheduled; with one pending nothing new is
    // sent; otherwise a session starts and the caller waits.
    if (!remoteRequester.hasScheduledRequest()) {
      logger.debug("reporting remote result from cache (no need to send RQ)");
      return handleRemoteResult(remoteRes, false);
    } else if (remoteRequester.hasPendingResponses()) {
      logger.warn("RQ is already pending");
    } else {
      logger.debug("sending a new remote request");

      remoteRequester.startSessionIfScheduled();
    }

    return false;
  }

  private boolean acceptLocalResult(final WpsStatus wpsStatus, final LocationFix loc) {
    TaskExecutor.setInstance(threadGuard);

    // The status is kept even on failure so the timeout and periodic ticks can report it.
    this.wpsStatus = wpsStatus;
    if (wpsStatus != WpsStatus.WPS_OK) {
      return false;
    }

    // reject result if tile download is ongoing
    if (tileLoader.getLocationSource() != null) {
      logger.debug("tile is downloading - not using local result");
      return false;
    }

    // A result accepted in periodic mode is only stored; returning true keeps updateLocation from
    // trying the remote cache.
    lastLocation = loc;

    // during startup phase, local location is immediate
    final boolean starting = isStartupPhase();
    if (starting) {
      final boolean reported = reportBestLocation(false);
      return reported;
    }

    return true;
  }

  /**
   * Chooses between stored WPS and current GPS; returns false only when both are missing or too
   * old.
   */
  private boolean reportBestLocation(final boolean forPeriodic) {
    TaskExecutor.setInstance(threadGuard);

    final Timestamp now = Timestamp.now();

    final LocationFix gps = currentGpsLocation(now, forPeriodic);
    final LocationFix wps = currentWpsLocation(now, forPeriodic);

    logger.debug("wps: " + wps);
    logger.debug("gps: " + gps);

    if (wps == null) {
      if (gps == null) {
        logger.error("no location available");
        return false;
      } else {
        logger.debug("reporting gps because wps is not available");
        return reportLocation(gps);
      }
    } else if (gps == null) {
      logger.debug("reporting wps because gps is not available");
      return reportLocation(wps);
    }

    // cell location
    if (wps.getApCount() <= 0) {
      // A WPS fix with no APs is cell-only, so GPS wins outright.
      logger.debug("reporting gps because wps is cell only");
      return reportLocation(gps);
    }

    // The distance decides whether good GPS wins, WPS wins, or both are blended.
    final double distance = GeoMath.distance(gps, wps);
    logger.debug("distance between wps and gps: %.1fm", distance);

    // don't try to mix and match if the gps hpe indicates a good location
    if (gps.getHorizontalAccuracy() <= config.goodGpsHpe) {
      // Good GPS wins over a poor WPS fix or when both agree within withinDistance; if they
      // disagree, an adequate WPS fix wins.
      if (wps.getHorizontalAccuracy() > config.adequateWpsHpe) {
        logger.debug("reporting good gps (bad wps)");
        return reportLocation(gps);
      } else if (distance < config.withinDistance) {
        logger.debug("reporting good gps (within distance)");
        return reportLocation(gps);
      } else {
        logger.debug("reporting adequate wps (gps is not within distance)");
        return reportLocation(wps);
      }
    }
    else if (gps.getHorizontalAccuracy() <= config.adequateGpsHpe && wps.getHorizontalAccuracy() > config.adequateWpsHpe) {
      logger.debug("reporting adequate gps (wps is bad)");
      return reportLocation(gps);
    }

    // WPS wins when its scaled error still beats GPS by the threshold; GPS 120 m, WPS 30 m, scale
    // 1.5, threshold 50: 120 - 45 = 75 > 50.
    if (gps.getHorizontalAccuracy() - wps.getHorizontalAccuracy() * config.wpsHpeScaleFactor > config.hpeDeltaThreshold) {
      logger.debug("reporting wps (accuracy is better than gps)");
      return reportLocation(wps);
    }

    // from here on, make an xps from mixing gps + wps
    if (distance >= config.withinDistance) {
      logger.debug("reporting wps (gps is not within distance)");
      return reportLocation(wps);
    } else {
      // Blends a copy of the GPS fix: AP count from WPS, midpoint latitude and longitude, the
      // larger error radius, the earlier source time.
      final LocationFix adjusted = gps.clone();

      final int apCount = wps.getApCount();
      adjusted.setApCount(apCount);

      // average both positions
      final double lat = (gps.getLatitude() + wps.getLatitude()) / 2;
      final double lon = (gps.getLongitude() + wps.getLongitude()) / 2;
      adjusted.setLatitude(lat);
      adjusted.setLongitude(lon);

      final int maxHPE = CollectionUtils.maxNatural(gps.getHorizontalAccuracy(), wps.getHorizontalAccuracy());
      adjusted.setHorizontalAccuracy(maxHPE);

      // use the earlier of both source timestamps
      final Timestamp minSource = CollectionUtils.minNatural(gps.getSource(), wps.getSource());
      adjusted.setSource(minSource);

      // The later fix time of the two is used.
      final long maxFixTime = CollectionUtils.maxNatural(gps.getFixTime(), wps.getFixTime());
      adjusted.setFixTime(maxFixTime);
      // The provider tag marks the result as blended.
      adjusted.setProvider("skyhook_xps");

      logger.debug("reporting xps");
      return reportLocation(adjusted);
    }
  }

  /**
   * Keys APs by venue id and skips APs without quality info; lists keep scan order.
   */
  private static Map<Long, List<ApSample>> groupByVenue(final List<ApSample> aps) {
    final Map<Long, List<ApSample>> groupedAps = new HashMap<>();

    for (final ApSample ap : aps) {
      if (!ap.hasQuality()) {
        continue;
      }
      final Neighbour neigh = ap.getQuality();
      final long id = neigh.getId();
      final List<ApSample> venueAps;
      if (groupedAps.containsKey(id)) {
        venueAps = groupedAps.get(id);
      } else {
        venueAps = new ArrayList<>();
        groupedAps.put(id, venueAps);
      }
      venueAps.add(ap);
    }

    return groupedAps;
  }

  /**
   * A missing listener counts as WPS_CONTINUE.
   */
  private ContinueStatus notifyCallback(final LocationFix loc) {
    final LocationListener2 listener = request.listener;
    return listener != null ? listener.onLocation(loc) : ContinueStatus.WPS_CONTINUE;
  }

  /**
   * During startup returns lastLocation without an age check; in periodic mode it must be no older
   * than retryPeriod when it has APs, else gpsRetryPeriod.
   */
  private LocationFix currentWpsLocation(final Timestamp now, final boolean forPeriodic) {
    LocationFix loc = lastLocation;

    if (loc == null || !forPeriodic) {
      return loc;
    }

    final int numAps = loc.getApCount();
    final long retryPeriod = numAps > 0 ? config.retryPeriod : config.gpsRetryPeriod;
    loc = checkFresh(now, lastLocation, retryPeriod, "wps");
    return loc;
  }
  /**
   * Started by a user API call; ends when the request is aborted and onComplete is called.
   */
  private void startRequest(final LocationRequest2 request) {
    TaskExecutor.setInstance(threadGuard);

    // A second start while running is ignored; the first request keeps its settings.
    if (isRunning()) {
      logger.warn("already running");
      return;
    }

    // hold a wake lock for duration of this request
    tracker.acquireWakeLock();

    final long minInterval = XpsConfig.getXpsMinTrackingPeriod();
    final long maxInterval = XpsConfig.getXpsMaxTrackingPeriod();
    final long period = request.period;
    final long timeout = request.timeout;

    this.request = request;
    // A period of 500 ms with bounds 1000 and 60000 becomes 1000; zero or negative means one-shot.
    this.periodMillis = period > 0 ? MathUtils.clampLong(period, minInterval, maxInterval) : 0;

    this.config = new LocationConfig();

    if (logger.isDebugEnabled()) {
      logger.debug("starting a location request: " + request);
      logger.debug("internal period: %s", Durations.format(periodMillis));
      logger.debug("mode: %s", wpsMode ? "wps (wifi/cell)" : "xps (hybrid)");
      logger.debug("config: %s", config);
    }

    if (TelemetryDispatcher.isEnabled()) {
      TelemetryDispatcher.dispatch(MapHelpers.timedSection(
              "xpsConfig",
                      MapHelpers.entry("timeout", timeout),
                      MapHelpers.entry("initialAggregationPeriod", config.initialAggregation),
                      MapHelpers.entry("lastResortRqBuffer", config.lastResortBuffer),
                      MapHelpers.entry("gpsTrackingPeriod", config.gpsTrackingPeriod),
                      MapHelpers.entry("wifiScanPeriod", config.wifiScanPeriod),
                      MapHelpers.entry("cellScanPeriod", config.cellScanPeriod),
                      MapHelpers.entry("minAps", config.minAps),
                      MapHelpers.entry("minCells", config.minCells),
                      MapHelpers.entry("goodGpsHpe", config.goodGpsHpe),
                      MapHelpers.entry("adequateWpsHpe", config.adequateWpsHpe),
                      MapHelpers.entry("adequateGpsHpe", config.adequateGpsHpe),
                      MapHelpers.entry("hpeDeltaThreshold", config.hpeDeltaThreshold),
                      MapHelpers.entry("wpsHpeScaleFactor", config.wpsHpeScaleFactor)
              ));

      if (XpsConfig.isWpsConfigLogEnabled()) {
        TelemetryDispatcher.dispatch(TelemetryMaps.deviceSettings(SettingMonitor.create(context)));
        TelemetryDispatcher.dispatch(TelemetryMaps.powerStatus(PowerStatus.get(context)));

        scanner.pauseWifi();

        logDeviceInfo();
      }

      RequestUtils.setupNtpServer();
      TelemetryDispatcher.dispatch(LocationJsonMapper.currentTimeInfo(null));

      if (XpsConfig.isServerInfoLogEnabled()) {
        TelemetryDispatcher.dispatch(LocationJsonMapper.serverInfo(SysInfo.fetchSysInfo()));
      }
    }

    // Per-request state is reset here, before the checks below, which may call abortRequest.
    startTime = Timestamp.now();
    lastLocation = null;
    wpsStatus = WpsStatus.WPS_ERROR;
    periodicCount = 0;

    // remote or local lookup must be allowed
    if (!request.remote && !request.local) {
      logger.error("no remote or local positioning allowed");
      // Both failures notify onError directly and then abort, so the listener also gets
      // onComplete.
      request.listener.onError(WpsStatus.WPS_ERROR_NOT_SUPPORTED);
      abortRequest();
      return;
    }

    if (!hasLocationSource()) {
      logger.error("no location sources available");
      request.listener.onError(WpsStatus.WPS_ERROR_WIFI_NOT_AVAILABLE);
      abortRequest();
      return;
    }

    // Old cell readings are dropped before scanning starts with this request's periods.
    scanner.clearCellReadings();
    scanner.configure(config.wifiScanPeriod, config.cellScanPeriod, config.gpsTrackingPeriod, request.powerSaving);

    tileLoader.stopTiler();

    gpsSensor.start();
    wifiSensor.start();

    // schedule the last-resort attempt and the timeout
    threadGuard.postDelayed(forcedAttempt, timeout - config.lastResortBuffer);
    // With a 10000 ms timeout and a 2000 ms buffer, the forced attempt runs at 8000 ms and the
    // timeout at 10000 ms.
    threadGuard.postDelayed(timeoutTask, timeout);
  }

  /**
   * Checks available rather than scanning sources; used to pick the error when a scan saw no
   * beacons.
   */
  private boolean hasNearbySignals() {
    TaskExecutor.setInstance(threadGuard);
    final boolean hasWifi = scanner.isWifiAvailable();
    final boolean hasCell = scanner.isCellAvailable();

    final boolean hasGps = scanner.isGpsAvailable() && !wpsMode;

    return hasWifi || hasCell || hasGps;
  }

  /**
   * Each field is read from XpsConfig when an instance is built; times are in milliseconds and
   * accuracy values in metres, as the logs show.
   */
  private static class LocationConfig {
    final long initialAggregation = XpsConfig.getInitialScanAggregationTimeout(); // time we wait for collecting AP
    // readings
    final long lastResortBuffer = XpsConfig.getLastResortRqBuffer();

    // config params
    final long gpsTrackingPeriod = XpsConfig.getGpsTrackingPeriod();
    final long wifiScanPeriod = XpsConfig.getWifiScanAttemptInterval();
    final long cellScanPeriod = XpsConfig.getCellScanInterval();
    final long extraPeriod = XpsConfig.getGpsCarryOverThreshold();
    final long retryPeriod = XpsConfig.getWifiSlidingWindow();
    final long gpsRetryPeriod = XpsConfig.getCellSlidingWindow();

    final int defaultSatelliteCount = XpsConfig.getDefaultXpsNsat();
    final int minAps = XpsConfig.getXpsMinAps();
    final int minCells = XpsConfig.getXpsMinCells();
    final int minSignals = XpsConfig.getXpsMinSignals();
    final int goodGpsHpe = XpsConfig.getXpsGoodGpsHPE();
    final int adequateWpsHpe = XpsConfig.getXpsAdequateWpsHPE();
    final int adequateGpsHpe = XpsConfig.getXpsAdequateGpsHPE();
    final int hpeDeltaThreshold = XpsConfig.getXpsHpeDeltaThreshold();
    final float wpsHpeScaleFactor = XpsConfig.getWpsHpeScaleFactor();
    final int withinDistance = XpsConfig.getXpsMaxDistance();

    final boolean collectDiagnostics = XpsConfig.isSignalCountInLocationExtrasEnabled();
    final boolean smoothing = XpsConfig.isLocationSmoothingEnabled();

    LocationConfig() {

    }

    /**
     * Used only for the debug log of the request configuration.
     */
    @Override
    public String toString() {
      return String.format(Locale.ROOT, "initialAggregation=%s, lastResort=%s, gpsPeriod=%d, wifiPeriod=%d, cellPeriod=%d, "
              + "minAps=%d, minCells=%d, minSignals=%d, goodGps=%d, adequateWps=%d, adequateGps=%d, hpeDelta=%d, wpsHpeScale=%.2f, smoothing=%s",
              Durations.format(initialAggregation), Durations.format(lastResortBuffer), gpsTrackingPeriod,
              wifiScanPeriod, cellScanPeriod, minAps, minCells,
              minSignals, goodGpsHpe, adequateWpsHpe, adequateGpsHpe, hpeDeltaThreshold, wpsHpeScaleFactor, smoothing);

    }
  }

  /**
   * Called from the sensors and the remote requester; each branch posts its work to threadGuard so
   * that state is touched on that executor.
   */
  @Override
  public void onItemReady(final Listenable item) {
    if (item == gpsSensor) {
      threadGuard.post(new Runnable() {
        @Override
        public void run() {
          tileLoader.setListener(gpsSensor.getPowerSource());

        }
      });
    } else if (item == wifiSensor) {
      threadGuard.post(new Runnable() {
        @Override
        public void run() {
          tileLoader.addListeners(wifiSensor.getConnections());
        }
      });
    } else {
      // Any item other than the two sensors is treated as a remote response, resolved and handled
      // as a completed request.
      threadGuard.post(new Runnable() {
        @Override
        public void run() {
          final RemoteResult res = remoteRequester.resolveLocation(Collections.singletonList(item));

          logger.debug("received remote response: " + res);
          handleRemoteResult(res, true);
        }
      });
    }
  }

  @Override
  public void start(final LocationRequest2 request) {
    TaskExecutor.setInstance(threadGuard);
    startRequest(request);
  }
}
