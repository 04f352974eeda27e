/*
 * Answers location queries from a local measurement cache and, when the cached answer looks stale
 * or weak, schedules one remote request to be posted once a network session starts. `locate` drops
 * any earlier scheduled request, strips cells from cell-only scans when those are disallowed,
 * checks the cache, decides whether a remote lookup is worth scheduling, and returns the best
 * saved result. `startSessionIfScheduled` opens the session, `onStart` posts the request, and
 * `resolveLocation` or `onTimeout` feed completions back through `onRequestCompleted`. All paths
 * share `cachedResult`: `saveResult` replaces it only with a result that is no worse, and
 * `takeCachedResult` hands it out once.
 */
package app.remote;

import app.config2.Address3;
import app.config2.LocationFix;
import app.config2.WpsStatus;
import app.config2.XpsConfig;
import app.context.Context2;
import app.diagnostics.Logger2;
import app.diagnostics.TelemetryDispatcher;
import app.geo.CollectionUtils;
import app.geo.ComparablePair;
import app.geo.ItemListener;
import app.geo.Listenable;
import app.geo.Pair;
import app.location.export.LocationJsonMapper;
import app.scan2.ScanSet;
import app.scheduler.TaskExecutor;
import app.wifi.ScanEntry;
import cell.CellHolder;
import network.jobs.NetworkSession;

import java.util.Collections;
import java.util.List;

import static app.config2.WpsStatus.WPS_ERROR;
import static app.config2.WpsStatus.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED;
import static app.config2.WpsStatus.WPS_OK;

/**
 * Determines locations from the local cache and schedules remote location requests over a
 * network session.
 */
public class PeriodicRemoteLocation implements NetworkSession.TimeoutListener {
    /**
     * Session timeout passed to `session.schedule`; if no response arrives in time, `onTimeout`
     * records the request as completed without a location.
     */
    private final long timeoutMs = 30_000L;
    private final float poorMatchRatio = XpsConfig.getApMatchRatioThreshold();
    private final float apMatchRatio = XpsConfig.getFuzzyApMatchFallbackProbability();
    private final long maxCacheAgeMs = XpsConfig.getRemoteCacheRefreshThreshold();
    private final boolean allowPoorCacheMatch =  XpsConfig.isPoorRemoteCacheMatchEnabled();
    private final Logger2 log = Logger2.create("WPS.API.PeriodicRemoteLocation");
    private final NetworkSession session;
    private final MeasurementCache locationCache = new MeasurementCache();
    private final LocationRemote requestQueue;
    /**
     * `pendingRequest` and `pendingListener` are always set together in `locate` and cleared
     * together; `postScheduledRequest` refuses to post unless both are present.
     */
    private RemoteRequest pendingRequest;
    private ItemListener pendingListener;
    private RemoteResult cachedResult;
    private int completedScans;
    private int completedRequests;

    public PeriodicRemoteLocation(Context2 ctx, LocationRemote locRemote, TaskExecutor exec) {
        requestQueue = locRemote;
        session = new NetworkSession(ctx, exec, this, "wps.PeriodicRemoteLocation");
    }

    /**
     * Feeds every finished remote request into the cache and `cachedResult`, then returns that
     * result. With -1 as the iteration, an empty answer is not tied to any scan iteration.
     */
    public synchronized RemoteResult resolveLocation(List<Listenable> futures) {
        for (RequestEntry rr: requestQueue.collectResults(futures))
            onRequestCompleted(rr);
        if (!requestQueue.hasPending()) {
            log.debug("all remote requests were processed");
            session.terminate();
        }
        return takeCachedResult(-1);
    }

    /**
     * Hands the saved result out once and clears it, so a second call without new results returns
     * "cannot be determined" for the given iteration.
     */
    private RemoteResult takeCachedResult(int iteration) {
        RemoteResult res = cachedResult;
        if (res == null) {
            return new RemoteResult(
                WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null, iteration);
        }
        cachedResult = null;
        return res;
    }

    @Override
    public synchronized void onTimeout() {
        RemoteRequest req = pendingRequest;
        if (req == null) {
            log.debug("network timed out but no remote request is scheduled");
            return;
        }
        pendingRequest = null;
        pendingListener = null;
        // A null address status marks this entry as having no response, so `onRequestCompleted`
        // only advances the counters for it.
        onRequestCompleted(new RequestEntry(null, null, req.scan, req.iteration, req.scansCompleted));
    }

    private ScanSet filterCellOnlyScan(ScanSet scan) {
        // A scan with cells but no Wi-Fi, when cell-only location is disabled, is rebuilt with an
        // empty cell list while keeping GPS data, so neither the cache nor a remote request uses
        // those cells.
        if (scan.getWifis().isEmpty() && !scan.getCells().isEmpty() &&
                !XpsConfig.isCellOnlyLocationAllowed()) {
            log.debug("determining location from cell-only scan is not allowed");
            return new ScanSet(scan.getWifis(), Collections.emptyList(),
                    scan.getGps(), scan.getLatestGps());
        }
        return scan;
    }

    private static LocationFix tagAsCached(LocationFix loc) {
        if (loc == null)
            return null;
        LocationFix tagged = loc.clone();
        // The cache stores this relabelled clone, so later cache hits can be told apart from fresh
        // remote fixes while the caller's object stays unchanged.
        tagged.setProvider("skyhook_cached");
        return tagged;
    }

    private void saveResult(RemoteResult result, ScanSet scans) {
        if (result == null)
            throw new IllegalArgumentException("saveResult: result must not be null");
        // Attaching the scan to a successful location is what later lets `needsRemoteLookup` find
        // its cache entry and compare access points and cells.
        if (result.status == WPS_OK)
            result.location.response = scans;
        if (cachedResult == null || cachedResult.status != WPS_OK)
            log.debug("saving new remote result because no previous one");
        else if (result.status != WPS_OK) {
            log.debug("keeping previous remote location because new one is null");
            return;
        }
        else {
            // The ordering key is (has no APs, source). Assuming the pair orders by its first
            // element, a fix with APs (false) beats one with none (true). On a tie the new result
            // wins because the test is `<= 0`.
            if (ComparablePair.of(result.location.getApCount() <= 0, result.location.getSource())
                    .compareTo(ComparablePair.of(cachedResult.location.getApCount() <= 0,
                            cachedResult.location.getSource())) <= 0)
                log.debug("saving new remote location because it is better");
            else {
                log.debug("keeping previous remote location because it is better");
                return;
            }
        }
        cachedResult = result;
    }

    private boolean needsRemoteLookup(ScanSet scan, RemoteResult cachedRes, Address3 addrInfo) {
        // `WPS_ERROR` means a cache miss. Any other non-OK status is a cached "no location"
        // answer, which is treated as final.
        if (cachedRes.status == WPS_ERROR) {
            log.debug("no cached location found");
            return true;
        } else if (cachedRes.status != WPS_OK) {
            log.debug("found a no-location in cache");
            return false;
        }
        long cacheAge = locationCache.getCacheEntry(cachedRes.location.response).elapsedMillis();
        if (cacheAge > maxCacheAgeMs) {
            if (log.isDebugEnabled())
                log.debug("need to refresh an old cached location (" + cacheAge + " ms)");
            return true;
        }
        if (!cachedRes.location.matchesAddress(addrInfo)) {
            log.debug("cached location was determined without needed address lookup");
            return true;
        }
        // A fix based on fewer than 3 APs is refreshed as soon as the new scan has a BSSID that
        // the cached scan lacked.
        if (cachedRes.location.getApCount() < 3 &&
                CollectionUtils.countOnlyInFirst(scan.getWifis(),
                        cachedRes.location.response.getWifis(), ScanEntry.BSSID_ORDER) > 0) {
            log.debug("cached location is poor nap and we got some new aps");
            return true;
        }
        // A value of zero or less disables the similarity check. Example: scan {A,B,C,D} against
        // cached {A,B} gives 2/4 = 0.5, which forces a refresh when `poorMatchRatio` is 0.6. Fully
        // disjoint sets (0) are excluded here.
        if (apMatchRatio > 0) {
            float matchRatio = CollectionUtils.jaccardSimilarity(scan.getWifis(),
                    cachedRes.location.response.getWifis(), ScanEntry.BSSID_ORDER);
            if (0 < matchRatio && matchRatio < poorMatchRatio) {
                if (log.isDebugEnabled())
                    log.debug("cached location has few scanned aps (%.2f match)", matchRatio);
                return true;
            }
        }
        // A location computed without cells is refreshed when the scan adds cells whose IDs were
        // not in the cached scan.
        if (cachedRes.location.getCellCount() == 0 &&
                CollectionUtils.countOnlyInFirst(scan.getCells(),
                        cachedRes.location.response.getCells(), CellHolder.BY_CELL_ID) > 0) {
            log.debug("cached location is not cell-based and we got some new cells");
            return true;
        }
        log.debug("cached location is good enough");
        return false;
    }

    private synchronized void onRequestCompleted(RequestEntry rr) {
        completedRequests++;
        // The scan counter only moves forward, even when requests complete out of order.
        completedScans = CollectionUtils.maxNatural(completedScans, rr.sequence);
        log.debug("%d requests completed, %d scans completed", completedScans, rr.sequence);
        WpsStatus addrLookup = rr.addressLookup;
        if (addrLookup == null) {
            return;
        }
        // On success the first entry of `gpsLocations` is read, so a successful response must
        // carry at least one location. A cell-based fix may be rejected here, which turns an OK
        // status into "cannot be determined".
        LocationFix location = (addrLookup != WPS_OK) ? null : validateLocation(rr.gpsLocations.get(0));
        WpsStatus status = (addrLookup == WPS_OK && location == null)
                ? WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED : addrLookup;
        if (TelemetryDispatcher.isEnabled() && location != null)
            TelemetryDispatcher.dispatch(LocationJsonMapper.locationEvent(location, "skyhook_remote"));
        // Failures and rejected fixes are cached too, with a null location, so a repeated scan can
        // return the stored status without another lookup.
        locationCache.addLocation(rr.scan, Pair.of(status, tagAsCached(location)));
        // The request's priority becomes the result's iteration value.
        RemoteResult result = new RemoteResult(status, location, rr.priority);
        saveResult(result, rr.scan);
    }

    private LocationFix validateLocation(LocationFix result) {
        if (result.isCellBased() && !XpsConfig.isCellOnlyLocationAllowed()) {
            log.debug("cell-only location is not allowed: " + result);
            return null;
        }
        return result;
    }

    private RemoteResult lookupCache(ScanSet filtered, int iteration, Address3 addressLookup) {
        Pair<WpsStatus, LocationFix> result = locationCache.locate(filtered, addressLookup);
        // When a lookup that requires an address misses, the cache is retried without the address
        // requirement. `needsRemoteLookup` then catches the missing address through
        // `matchesAddress`.
        if (result.first == WPS_ERROR && !addressLookup.isNoAddress()) {
            log.debug("location not found in cache with remote lookup");
            result = locationCache.locate(filtered);
        }
        if (log.isDebugEnabled())
            log.debug("location from cache: " + result);
        return new RemoteResult(result.first, result.second, iteration);
    }
    
    private synchronized boolean postScheduledRequest() {
        RemoteRequest req = pendingRequest;
        ItemListener listener = pendingListener;
        if (req == null || listener == null) {
            log.warn("remote request is no longer scheduled");
            return false;
        }
        // The request is cleared before it is posted, so a later `onTimeout` or
        // `discardScheduledRequest` sees nothing pending.
        pendingRequest = null;
        pendingListener = null;
        log.debug("posting location remote request");
        return requestQueue.request(req.cacheOptions, listener, req.scan, req.iteration,
                req.scansCompleted, false);
    }

    /** Looks up location in cache, schedules a remote request to obtain a fresh location */
    public synchronized RemoteResult locate(ScanSet scan, boolean scansRepeating, int iteration,
            int scansCompleted, Address3 addressLookup, ItemListener listener)
    {
        if (log.isDebugEnabled())
            log.debug("trying to determine location remotely (iteration %d, %d scans completed)",
                    iteration, scansCompleted);
        // Only one request can be scheduled at a time. Each call replaces the previous request and
        // ends its session.
        discardScheduledRequest();
        ScanSet filtered = filterCellOnlyScan(scan);
        RemoteResult cachedRes = lookupCache(filtered, iteration, addressLookup);
        if (scansRepeating) {
            if (needsRemoteLookup(filtered, cachedRes, addressLookup) &&
                    locationCache.isBetterRemotePossible(filtered)) {
                log.debug("scheduling remote request for new wifi scan");
                pendingRequest = new RemoteRequest(filtered, iteration, scansCompleted, addressLookup);
                pendingListener = listener;
            } else {
                log.debug("not scheduling remote request for new wifi scan");
                // With no request pending for this scan, its scans count as completed right away.
                completedScans = scansCompleted;
            }
        } else
            log.debug("not scheduling remote request, wifi scan hasn't completed");
        if (cachedRes.status == WPS_OK) {
            // While a remote refresh is pending, a cache hit is withheld unless poor matches are
            // enabled. The caller then gets an earlier saved result or "cannot be determined".
            if (pendingRequest != null && !allowPoorCacheMatch)
                log.debug("not using poor cache match");
            else {
                log.debug("trying to save cached remote");
                saveResult(cachedRes, filtered);
            }
        }
        if (log.isDebugEnabled())
            log.debug(completedScans + " scans completed");
        return takeCachedResult(iteration);
    }

    @Override
    public synchronized void onStart() {
        // Called once the session has started. If the request was discarded in the meantime, the
        // session is closed instead of being left idle.
        if (!postScheduledRequest()) {
            log.error("failed to send request");
            session.terminate();
        }
    }

    @Override
    public void onStop() {
        log.warn("network session stopped");
        stopSession();
    }

    public void stopSession() {
        requestQueue.shutdown();
        session.terminate();
    }

    /** Discards the scheduled remote request and stops the session. Does nothing if no request is scheduled. */
    synchronized void discardScheduledRequest() {
        if (pendingRequest != null) {
            log.debug("discarding scheduled remote request");
            // Before the request is dropped, its scan count is merged into `completedScans` so the
            // counter still reflects scans that were consumed.
            completedScans = CollectionUtils.maxNatural(completedScans, pendingRequest.scansCompleted);
            pendingRequest = null;
            pendingListener = null;
            session.terminate();
        }
    }

    public synchronized boolean hasPendingResponses() {
        return requestQueue.hasPending();
    }

    public synchronized boolean hasScheduledRequest() {
        return pendingRequest != null;
    }

    public synchronized void startSessionIfScheduled() {
        RemoteRequest req = pendingRequest;
        if (req == null)
            return;
        // A scan with no access points or cells would give the remote side nothing to locate, so
        // the request is dropped instead of opening a session.
        if (!req.scan.hasReadings()) {
            log.debug("not starting a new request because there are no APs/cells");
            pendingRequest = null;
            pendingListener = null;
            return;
        }
        log.debug("scheduling a network session for remote request");
        session.schedule(timeoutMs);
    }

    /**
     * Snapshot of the scan and counters used when the request is posted, or recorded as completed
     * when it times out. `cacheOptions` holds the address requirement given to `locate`.
     */
    private static final class RemoteRequest {
        final ScanSet scan;
        final int iteration;
        final int scansCompleted;
        final Address3 cacheOptions;

        RemoteRequest(ScanSet scan, int iteration, int scansCompleted, Address3 cacheOptions) {
            this.scan = scan;
            this.iteration = iteration;
            this.scansCompleted = scansCompleted;
            this.cacheOptions = cacheOptions;
        }
    }
}
