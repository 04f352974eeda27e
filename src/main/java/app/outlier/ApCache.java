/*
 * Counts distinct access points and the scans that brought in new ones, so callers can compare
 * both counts with thresholds. addAll stores every AP in the AP map, stamped with the scan time,
 * and records a scan only when the map grew. prune, given a reference time, passes expiryMillis to
 * the AP map's age removal, then trims the scan list with scanThreshold before evicting stale
 * scans.
 */
package app.outlier;

import app.geo.AgeBoundedList;
import app.geo.TimedCache;
import app.time.Timed;
import app.time.Timestamp;
import app.wifi.MacAddress2;

import java.util.Collection;

class ApCache {

    private final int scanThreshold;
    private final long expiryMillis;
    private final TimedCache<MacAddress2, Boolean> apMap;
    private final AgeBoundedList<Timed> scanHistory;

    ApCache(int apThreshold, int scanThreshold, long expiryMillis) {
        this.expiryMillis = expiryMillis;
        this.scanThreshold = scanThreshold;

        apMap = new TimedCache<>(apThreshold);
        scanHistory = new AgeBoundedList<>(expiryMillis);
    }

    int getApThreshold() {
        return apMap.getCapacity();
    }

    void addAll(Collection<MacAddress2> aps, Timestamp timestamp) {
        // An empty collection never runs the loop, so the size cannot change and no scan is
        // recorded.
        int apCount = getApCount();

        for (MacAddress2 ap : aps)
            apMap.put(ap, true, timestamp);

        // A scan only counts if it contributed at least one new AP.
        if (getApCount() > apCount)
            scanHistory.addFirst(new LocationEntry(timestamp));
    }

    void prune(Timestamp reference) {
        apMap.removeOlderThan(expiryMillis, reference);
        scanHistory.trimTo(scanThreshold);
        scanHistory.evictStale(reference);
    }

    int getScanThreshold() {
        return scanThreshold;
    }

    int getApCount() {
        return apMap.size();
    }

    int getScanCount() {
        return scanHistory.size();
    }

    private static class LocationEntry implements Timed {

        private final Timestamp location;

        LocationEntry(Timestamp location) {
            this.location = location;
        }

        @Override
        public Timestamp getTimestamp() {
            return location;
        }

    }

}
