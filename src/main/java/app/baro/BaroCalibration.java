/*
 * Calibrates the barometer by pairing GPS fixes that carry altitude with pressure readings,
 * batching these pairs in a ScanCache, and uploading them through a TilingClient whose reply may
 * carry a new bias. Control runs like this: onLocation filters each fix and starts the BaroReader
 * for sampleInterval. onReading stops the reader, pairs the reading with the last usable fix,
 * caches the pair and calls upload. onTilesReceived or onError then commits or rolls back the
 * partial snapshot taken for that upload. The bias, its generation, the upload thresholds and the
 * last upload time persist in BiasStore. Callbacks are posted to the TaskExecutor, and the
 * uploading flag allows only one upload at a time.
 */
package app.baro;

import build.BuildConfig;
import app.config2.LocationFix;
import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.diagnostics.TelemetryDispatcher;
import app.geo.GeoMath;
import app.net.RequestUtils;
import app.context.Context2;
import app.scan2.ScanSet;
import app.scheduler.TaskExecutor;
import app.time.Durations;
import app.time.Timestamp;
import location.GpsAdapter;
import tiling.cache.IndexedSnapshotCache;
import tiling.cache.ScanCache;
import tiling.cache.TileInfo;
import tiling.cache.TilingCallback;
import tiling.cache.TilingClient;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import static app.diagnostics.MapHelpers.entry;
import static app.diagnostics.TelemetryMaps.toCellMaps;
import static app.diagnostics.TelemetryMaps.toWifiScanMaps;
import static app.location.export.LocationJsonMapper.mapBarometricBias;
import static app.location.export.LocationJsonMapper.barometricBiasInfo;
import static app.location.export.LocationJsonMapper.mapLocations;
import static app.location.export.LocationJsonMapper.mapBarometricReadings;
import static app.net.RestMessages.buildRemoteRequest;
import static app.net.RestMessages.buildRemoteResponseWithType;
import static app.scheduler.TaskExecutor.setInstance;
import static java.lang.Boolean.FALSE;
import static java.lang.Math.max;
import static java.lang.System.currentTimeMillis;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.EnumSet.noneOf;

public class BaroCalibration implements BaroReader.ReadingListener,
                                        GpsAdapter.Listener,
                                        TilingCallback {
    private final Logger2 log = Logger2.create("WPS.API.BaroCalibration");
    private final TaskExecutor executor;
    private final CalibrationListener listener;
    private final ScanCache beaconCache;
    private final TilingClient uploader;
    private final BiasStore store;
    private final BaroReader baroReader;
    private final GpsAdapter scanner;
    /**
     * Cache size at which an upload starts even before uploadInterval has passed.
     */
    private final int beaconThreshold;
    private final long sampleInterval;
    /**
     * When positive, it replaces the server's minimum interval between usable fixes and turns on
     * bias re-aging in adjustBiasAge.
     */
    private final long intervalOverride;
    private final long uploadInterval;
    /**
     * True from uploader.start until onTilesReceived or onError. While it is set, the cache
     * snapshot is outstanding and must not be cleared.
     */
    private boolean uploading;
    /**
     * The last fix that passed isFixUsable. Rejected fixes don't replace it, so spacing is always
     * measured from an accepted fix.
     */
    private LocationFix lastGpsFix;
    private BaroReading lastBaroReading;

    public BaroCalibration(Context2 context, TaskExecutor executor, CalibrationListener listener,
                           int beaconCacheSize, int beaconThreshold, long uploadInterval,
                           long sampleInterval, long intervalOverride) {
        this.executor = executor;
        this.listener = listener;
        store = new BiasStore(context);
        beaconCache = new ScanCache(beaconCacheSize);

        this.beaconThreshold = beaconThreshold;
        this.uploadInterval = uploadInterval;
        this.sampleInterval = sampleInterval;
        this.intervalOverride = intervalOverride;

        // This object is the TilingClient's callback, so upload results come back through
        // onTilesReceived and onError.
        uploader = new TilingClient(0L, 0L, RequestUtils.buildAuthHeader(context, "sdk-baro", BuildConfig.CLIENT_ID),
                RequestUtils.formatProduct("baro", "calibration"), this);
        baroReader = new BaroReader(context, this, executor);
        scanner = new GpsAdapter(context, this, executor, true);

        // GPS updates are requested only when both the pressure sensor and the GPS adapter exist.
        if (isReady()) {
            log.debug("initialized");
            scanner.requestPeriod(-1L);
        } else {
            log.error("failed to initialize");
        }
    }

    /**
     * Takes a partial snapshot of up to beaconThreshold entries and sends it with the stored bias.
     * The snapshot stays pending until onTilesReceived commits it or onError rolls it back.
     */
    private void upload() {
        setInstance(executor);

        long now = currentTimeMillis();
        if (!isUploadNeeded(now)) return;

        beaconCache.takePartialSnapshot(beaconThreshold);
        IndexedSnapshotCache cacheSnapshot = beaconCache.getSnapshot();
        BaroBias bias = store.loadBias(now);
        // The stored bias may be re-dated first, so the server sees it as at least one minimum
        // interval old.
        bias = adjustBiasAge(bias);

        log.info("sending TilingRQ with %d beacons (threshold is %d) and bias: %s",
                 cacheSnapshot.getSize(), beaconThreshold, bias);

        if (TelemetryDispatcher.isEnabled()) {
            TelemetryDispatcher.dispatch(buildRemoteRequest("TilingRQ_baro",
                                                            entry("type", "baro"),
                                                            entry("aps", toWifiScanMaps(
                                                                    cacheSnapshot.getWifiKeys())),
                                                            entry("cells", toCellMaps(
                                                                    cacheSnapshot.getCellKeys())),
                                                            entry("gps", mapLocations(
                                                                    cacheSnapshot.getGpsKeys())),
                                                            entry("baro", mapBarometricReadings(
                                                                    cacheSnapshot.getBaroKeys())),
                                                            entry("baroBias", mapBarometricBias(
                                                                    bias))));
        }

        // No radio types are requested, and the call passes FALSE and true as flags.
        uploader.start(cacheSnapshot, null, bias, now, noneOf(TileInfo.RadioType.class),
                FALSE, true);
        uploading = true;
    }

    /**
     * Example: with minInterval 5 and intervalOverride 2000, the result is 2000 ms whatever the
     * server said. With the override at 0 or below, the result is 5000 ms plus the configured
     * fudge.
     */
    private long effectiveInterval(UploadThreshold config) {
        long interval = minIntervalMillis(config);
        if (intervalOverride > 0) {
            if (log.isDebugEnabled())
                log.debug("interval override configured: %s (server: %s)",
                          Durations.format(intervalOverride), Durations.format(
                        interval));

            interval = intervalOverride;
        }
        return interval;
    }

    /**
     * Checks run in order. An upload in progress blocks a new one; an empty cache never uploads;
     * reaching beaconThreshold uploads at once; otherwise the elapsed time must reach
     * uploadInterval.
     */
    private boolean isUploadNeeded(long now) {
        setInstance(executor);

        if (uploading) {
            log.debug("already uploading");
            return false;
        }
        int beadCacheSize = beaconCache.getCache().getSize();
        log.debug("%d beacons in scan cache (threshold is %d)", beadCacheSize, beaconThreshold);

        if (beadCacheSize <= 0) {
            log.debug("upload is not needed yet (no beacons collected)");
            return false;
        }
        if (beadCacheSize >= beaconThreshold) {
            log.debug("upload is needed (enough beacons collected)");
            return true;
        }

        long lastTime = store.getLastUploadTime();
        // Clamped to 0 so a clock that moved backwards can't make elapsed negative. With no upload
        // recorded, lastTime is 0, so any non-empty cache uploads.
        long elapsed = max(now - lastTime, 0);
        log.debug("last upload was %s ago (threshold: %s)",
                  Durations.format(elapsed), Durations.format(uploadInterval));

        if (elapsed >= uploadInterval) {
            log.debug("upload is needed (long enough since last upload)");
            return true;
        }

        log.debug("upload is not needed yet");
        return false;
    }

    /**
     * Returns false when the incoming bias carries the same time as the stored one. Otherwise its
     * generation becomes the stored generation plus one (1 if nothing was stored), the listener is
     * told, and the bias is saved.
     */
    private boolean updateBias(BaroBias newBias, long now) {
        BaroBias oldBias = store.loadBias(now);
        Timestamp timestamp = (oldBias != null) ? oldBias.time : null;
        long generation = (oldBias != null) ? oldBias.generation : 0;
        log.debug("previous baro bias: %s", oldBias);
        if (newBias.time.equals(timestamp)) {
            log.debug("baro bias hasn't updated");
            return false;
        }

        generation++;
        // This mutates the caller's object, so the listener and the store both see the new
        // generation.
        newBias.generation = generation;
        log.debug("baro bias updated - generation %d", generation);

        if (TelemetryDispatcher.isEnabled()) TelemetryDispatcher.dispatch(barometricBiasInfo(newBias));

        if (listener != null) listener.onBiasUpdated(newBias);
        store.saveBias(newBias, now);
        return true;
    }

    /**
     * A fix needs an altitude, plus at least a vertical accuracy or a speed; a fix with neither is
     * rejected.
     */
    private boolean isFixUsable(LocationFix fix, LocationFix lastFix) {
        if (!fix.hasAltitude()) {
            log.debug("ignoring GPS fix (no altitude)");
            return false;
        }
        if (!fix.hasVerticalAccuracy() && !fix.hasSpeed()) {
            log.debug("ignoring GPS fix (no VPE or no speed)");
            return false;
        }

        if (lastFix != null) {
            UploadThreshold config = store.loadConfig();
            long interval = effectiveInterval(config);
            long elapsed = lastFix.getSource().elapsedMillis();
            if (log.isDebugEnabled())
                log.debug("time since last GPS: %s (min: %s)", Durations.format(
                        elapsed), Durations.format(interval));

            double distance = GeoMath.distance(fix, lastFix);
            double differenceInHpe = distance - (fix.getHorizontalAccuracy() + lastFix.getHorizontalAccuracy());
            if (log.isDebugEnabled())
                log.debug("distance from last GPS: %.1fm [%.1fm between HPE] (min: %.1fm)",
                          distance, differenceInHpe, config.minDistance);

            // A fix is rejected only when it comes too soon and is also too close. Example:
            // interval 5000 ms, elapsed 3000 ms, distance 40 m, accuracies 15 m and 30 m gives 40
            // - 45 = -5, so the fix is rejected. Once elapsed reaches the interval, distance no
            // longer matters.
            if ((elapsed < interval) && ((distance < config.minDistance) || (differenceInHpe < 0))) {
                log.debug("ignoring GPS fix (interval/distance criteria failed)");
                return false;
            }
        }

        return true;
    }

    private long minIntervalMillis(UploadThreshold config) {
        // minInterval is stored in seconds. Example: 5 becomes 5000 ms plus the fudge from
        // XpsConfig.
        return (config.minInterval * 1000) + XpsConfig.getBaroIntervalFudge();
    }

    /**
     * Only acts when an override is set. A bias younger than the server's minimum interval is
     * re-dated to exactly that age. Example: with an interval of 10000 ms, a bias 2000 ms old is
     * given an age of 10000 ms. An older bias, or a null one, is returned unchanged.
     */
    private BaroBias adjustBiasAge(BaroBias bias) {
        if (bias == null) {
            return null;
        }
        if (intervalOverride <= 0) {
            return bias;
        }

        Timestamp now = Timestamp.now();
        UploadThreshold config = store.loadConfig();
        long interval = minIntervalMillis(config);

        if (bias.time.ageMillisFrom(now) >= interval) {
            return bias;
        }

        if (log.isDebugEnabled()) log.debug("adjusting last baro bias age to: %s",
                                            Durations.format(interval));

        return bias.withTime(Timestamp.fromAge(interval, now));
    }

    /**
     * Clearing is refused while an upload is pending, because onTilesReceived or onError will
     * still commit or roll back that snapshot.
     */
    private void clearCalibration() {
        if (!isReady()) {
            return;
        }

        setInstance(executor);

        if (uploading) {
            log.warn("cannot clear calibration data while uploading");
            return;
        }

        log.info("clearing calibration data");
        beaconCache.clear();
    }

    /**
     * The GPS fixes currently held in the calibration cache, or an empty list when the sensors are
     * unavailable.
     */
    public Collection<LocationFix> getGpsHistory() {
        if (!isReady()) {
            return emptyList();
        }

        setInstance(executor);
        return beaconCache.getCache().getGpsKeys();
    }

    public boolean isReady() {
        return baroReader.isAvailable() && scanner.isCreated();
    }

    @Override
    public void onLocation(final LocationFix fix) {
        // Every fix is forwarded to the listener before filtering. Only usable fixes start a
        // pressure sample.
        executor.post(new Runnable() {
            @Override
            public void run() {
                log.debug("received GPS fix: " + fix);

                if (listener != null) listener.onLocation(fix);

                if (!isFixUsable(fix, lastGpsFix)) return;

                log.debug("starting baro collection for: %s",
                          Durations.format(sampleInterval));

                lastGpsFix = fix;
                // BaroReader ignores this call while it is already sampling, so a usable fix that
                // arrives mid-sample only updates lastGpsFix.
                baroReader.start(sampleInterval);
            }
        });
    }

    @Override
    public void onTilesReceived(List<TileInfo> newApTiles, List<TileInfo> cellTiles,
                                boolean creationDatesChanged, List<TileInfo> baroTiles,
                                final BaroBias bias, Set<TileInfo.RadioType> hasUnknownTiles) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                log.debug("received TilingRS with baro bias: %s", bias);

                // The snapshot is read before commitSnapshot so the telemetry counts describe what
                // was uploaded.
                IndexedSnapshotCache cacheSnapshot = beaconCache.getSnapshot();

                if (TelemetryDispatcher.isEnabled()) {
                    TelemetryDispatcher.dispatch(buildRemoteResponseWithType("TilingRS", "baro", 200, null,
                                                                             entry("type", "baro"),
                                                                             entry("baroBias",
                                                                                   mapBarometricBias(
                                                                                           bias)),
                                                                             entry("numAps",
                                                                                   cacheSnapshot.getWifiKeys()
                                                                                                .size()),
                                                                             entry("numCells",
                                                                                   cacheSnapshot.getCellKeys()
                                                                                                .size()),
                                                                             entry("numGps",
                                                                                   cacheSnapshot.getGpsKeys()
                                                                                                .size()),
                                                                             entry("numBaro",
                                                                                   cacheSnapshot.getBaroKeys()
                                                                                                .size())));
                }

                beaconCache.commitSnapshot();
                uploading = false;

                long now = currentTimeMillis();
                // Only a successful reply records the upload time, so a failure doesn't delay the
                // next interval-based upload.
                store.saveUploadTime(now);

                if (bias != null) {
                    updateBias(bias, now);
                }
            }
        });
    }

    @Override
    public void onStatus(GpsAdapter.GpsStatus2 status) { }

    @Override
    public void onError(final int status, final String message) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                log.error("TilingRQ failed: %d %s", status, message);

                if (TelemetryDispatcher.isEnabled())
                    TelemetryDispatcher.dispatch(buildRemoteResponseWithType("TilingRS", "baro", status, message));

                // Rolls back the pending snapshot so the next upload includes those entries again.
                beaconCache.rollbackSnapshot();
                uploading = false;

                // A 400 reply is treated as bad cached data, and the cache is cleared. This works
                // here because uploading was reset just above.
                if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
                    log.warn("clearing data on a malformed error code");
                    clearCalibration();
                }
            }
        });
    }

    @Override
    public void onReading(final BaroReading reading) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                log.debug("received a baro reading: " + reading);

                // The reader is stopped after each report, so each usable fix yields at most one
                // reading.
                baroReader.stop();
                lastBaroReading = reading;

                if (lastGpsFix == null) {
                    log.warn("no GNSS fix to associate with baro");
                    return;
                }

                ScanSet scans = new ScanSet(emptyList(), emptyList(),
                                            singletonList(lastGpsFix), lastBaroReading);
                if (scans.getGps().isEmpty()) {
                    log.warn("GNSS fix was not good enough to associate");
                    return;
                }

                beaconCache.add(scans);
                // Every cached pair triggers an upload check, which decides from cache size and
                // elapsed time.
                upload();
            }
        });
    }

    @Override
    public void onMaxRqSize(int maxAllowed) { }

    @Override
    public void onMaxRqSizeMissing() { }

    public BaroBias getBaroBias() {
        setInstance(executor);
        return store.loadBias(System.currentTimeMillis());
    }

    /**
     * A null bias, or sensors that are unavailable, leave everything unchanged. When the bias is
     * new, the collected data is cleared because it was gathered under the old bias; clearing is
     * still skipped during an upload.
     */
    public void applyExternalBias(BaroBias extBias) {
        if (!isReady()) {
            return;
        }

        setInstance(executor);

        if (extBias == null) {
            return;
        }

        log.debug("updating with external baro bias: " + extBias);
        if (updateBias(extBias, System.currentTimeMillis())) {
            clearCalibration();
        }
    }

    /**
     * The pressure readings currently held in the calibration cache, or an empty list when the
     * sensors are unavailable.
     */
    public Collection<BaroReading> getBaroHistory() {
        if (!isReady()) {
            return emptyList();
        }

        setInstance(executor);
        return beaconCache.getCache().getBaroKeys();
    }

    public interface CalibrationListener extends GpsAdapter.Listener {
        public void onBiasUpdated(BaroBias newBias);
    }
}
