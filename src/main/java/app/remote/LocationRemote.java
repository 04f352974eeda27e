/*
 * Tracks in-flight remote location lookups keyed by scan set and turns their finished futures into
 * sorted request entries. request checks network mode, the pending limit and duplicates, then
 * submits through LocationDeterminationRemote and records the future with its iteration, scan
 * count, address and start time. When the callback layer later hands back finished futures,
 * collectResults matches each one to its record by identity, removes it, stamps the recorded
 * address onto the returned locations and builds a RequestEntry. request, collectResults and
 * hasPending all synchronize on this object because they share the pending map.
 */
package app.remote;

import app.config2.Address3;
import app.config2.LocationFix;
import app.config2.WpsStatus;
import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.diagnostics.MapHelpers;
import app.diagnostics.TelemetryDispatcher;
import app.diagnostics.TelemetryMaps;
import app.geo.ItemListener;
import app.geo.Listenable;
import app.geo.Pair;
import app.location.export.LocationJsonMapper;
import app.net.RestClient;
import app.net.RestMessages;
import app.scan2.ScanSet;
import app.time.Timestamp;
import tiling.cache.ScanCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LocationRemote  {

    private final Logger2 logger = Logger2.create("WPS.API.LocationRemote");
    private final LocationDeterminationRemote remote;
    /**
     * One record per scan set. A record leaves the map only when collectResults matches its
     * future, so until then it counts toward the pending limit and blocks an equal scan set.
     */
    private final Map<ScanSet, PendingRequest> pending = new HashMap<ScanSet, PendingRequest>();

    /**
     * Creates an async request manager over the remote XML client.
     *
     * @param listener optional scan cache whose entries are removed after plain lookups
     */
    public LocationRemote(ScanCache listener) {
        super();
        remote = new LocationDeterminationRemote(listener);
    }

    @SuppressWarnings("rawtypes")
	private Pair<ScanSet, PendingRequest> takePending(final Future future) {
        for (Iterator<Entry<ScanSet, PendingRequest>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Entry<ScanSet, PendingRequest> entry = it.next();
            if (entry.getValue().future != future) {
                continue;
            }
            Pair<ScanSet, PendingRequest> result = Pair.of(
            		entry.getKey(), entry.getValue());
            it.remove();
            return result;
        }
        return null;
    }

    /**
     * Drains completed remote futures and maps them back to pending attempts.
     *
     * @param items finished futures reported by the callback layer
     * @return parsed remote request entries
     */
    public synchronized List<RequestEntry> collectResults(
    		final List<Listenable> items) {
        RequestEntry requestEntry;
        final int size = items.size();
        final List<RequestEntry> requestEntries = new ArrayList<RequestEntry>(size);
        for (Listenable listenable : items) {
        	@SuppressWarnings("unchecked")
            Future<Pair<WpsStatus, List<LocationFix>>> item = (Future<Pair<WpsStatus, List<LocationFix>>>) listenable;
            // A future without a record is skipped, so passing the same future twice produces only
            // one entry.
            Pair<ScanSet, PendingRequest> entry = takePending(item);
            if (entry == null) {
                logger.debug("entry not found, must have been purged");
                continue;
            }
            assert !pending.containsKey(entry.first);
            assert item.isDone();
            Pair<WpsStatus, List<LocationFix>> remoteResult;
            // These stay null until after the get, so a failed get yields a pair of nulls and thus
            // a RequestEntry with null status and locations.
            WpsStatus status = null;
            List<LocationFix> locations = null;
            try {
                // A zero timeout never waits: futures are expected to be done already, and an
                // unfinished one times out at once.
                remoteResult = item.get(0L, TimeUnit.NANOSECONDS);
            } catch (CancellationException | InterruptedException e) {
                remoteResult = Pair.of(status, locations);
            } catch (TimeoutException e) {
                logger.warn("timed out getting response");
                remoteResult = Pair.of(status, locations);
            } catch (ExecutionException e) {
                logger.error("location request failed with exception", e);
                // With assertions enabled an execution failure stops here; otherwise it is handled
                // like a cancel, as a pair of nulls.
                assert false;
                remoteResult = Pair.of(status, locations);
            }
            List<LocationFix> location = remoteResult.second;
            if (location != null) {
                // Each returned fix is given the address that was recorded when the request was
                // made.
                for (LocationFix addr2Location : location) {
            		addr2Location.setAddress(entry.second.lookup);
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("remote async response received: %s response=%s", entry.second, remoteResult);
            }
            // Telemetry is sent for every matched future, failed ones included.
            if (TelemetryDispatcher.isEnabled()) {
                TelemetryDispatcher.dispatch(RestMessages.buildRemoteResponseBasic("LocationRS",
            			remoteResult.first, MapHelpers.entry("locations",
            			LocationJsonMapper.mapLocations(remoteResult.second))));
            }
            status = remoteResult.first;
            locations = remoteResult.second;
            // The entry carries the iteration and scan count stored at request time, so a late
            // reply stays tied to the round that issued it.
            requestEntry = new RequestEntry(status, locations, entry.first, entry.second.iteration, entry.second.scansCompleted);
            requestEntries.add(requestEntry);
        }
        // The result follows RequestEntry's natural order, not the order in which futures arrived.
        Collections.sort(requestEntries);
        return requestEntries;
    }

    /**
     * Clears the cached state of the remote client.
     */
    public void shutdown() {
    	remote.shutdown();
    }

    /**
     * Starts an async remote location query for a scan set.
     *
     * @param address lookup address for the request and the returned locations
     * @param callback notified on completion
     * @param fingerprint stable key for the scanned AP/cell set
     * @param iteration iteration associated with this request
     * @param scansCompleted number of scans completed when the request was issued
     * @param withScore true to request score-enhanced output
     * @return true when the request was actually started
     */
    public synchronized boolean request(Address3 address,
    		final ItemListener callback, ScanSet fingerprint,
    		int iteration, int scansCompleted, final boolean withScore) {
        logger.debug("trying to send a remote request...");
        // Checks run in a fixed order: network mode, then the pending limit, then a duplicate scan
        // set. Any failed check returns false with nothing submitted and nothing recorded.
        if (!RestClient.isEnabled()) {
            logger.debug("can't determine location remotely because network mode is not enabled");
            return false;
        }
        // For example, with a limit of 3 and 3 pending, a fourth request is refused until
        // collectResults removes a record.
        if (pending.size() >= XpsConfig.getMaxRemotePending()) {
            logger.debug("not starting a new request because there are too many pending: %d", pending.size());
            return false;
        }
        // ScanSet equality decides duplicates, so an equal scan set cannot be resent until its
        // reply has been collected.
        if (pending.containsKey(fingerprint)) {
            logger.debug("not starting a new request because there is an outstanding one with the same set of scanned info");
            return false;
        }
        if (TelemetryDispatcher.isEnabled()) {
            TelemetryDispatcher.dispatch(RestMessages.buildRemoteRequest("LocationRQ",
        			MapHelpers.entry("aps", TelemetryMaps.toWifiScanMaps(fingerprint.getWifis())),
        			MapHelpers.entry("cells", TelemetryMaps.toCellMaps(fingerprint.getCells())),
        			MapHelpers.entry("lookup", address.toString())));
        }
        // Submitting starts the worker before the record is stored. collectResults needs this
        // object's lock, which request still holds, so a fast reply waits until put has finished
        // before it can be matched.
        pending.put(fingerprint, new PendingRequest(
        		remote.submit(address, fingerprint, withScore, callback),
        		iteration, scansCompleted, address, Timestamp.now()));
        if (logger.isDebugEnabled()) {
            logger.debug("started async remote location request (already in flight: %d)", pending.size());
        }
        return true;
    }

    /**
     * Indicates whether any remote requests are still outstanding.
     *
     * @return true if at least one request is pending
     */
    public synchronized boolean hasPending() {
        return !pending.isEmpty();
    }

    /**
     * Fixed data for one in-flight lookup. timer marks the request start and is read only for the
     * elapsed time in toString.
     */
    private final static class PendingRequest {

        final Future<Pair<WpsStatus, List<LocationFix>>> future;
        final int iteration;
        final int scansCompleted;
        final Address3 lookup;
		final Timestamp timer;

        PendingRequest(Future<Pair<WpsStatus, List<LocationFix>>> future,
        		int iteration, int scansCompleted, Address3 lookup, Timestamp t) {
            this.future = future;
            this.iteration = iteration;
            this.scansCompleted = scansCompleted;
            this.lookup = lookup;
            this.timer = t;
        }

        @Override
		public String toString() {
            // Locale.ROOT keeps the number formatting in log output the same whatever the default
            // locale is.
            return String.format(Locale.ROOT,
                    "iteration=%d scansCompleted=%d remoteLookup=%s timer=%dms", iteration, scansCompleted, lookup, timer.elapsedMillis());
        }

    }
    
}
