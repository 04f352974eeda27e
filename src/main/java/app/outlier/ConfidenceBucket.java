package app.outlier;

import app.config2.LocationFix;
import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.geo.GeoMath;
import app.time.Timestamp;
import app.wifi.MacAddress2;

import java.util.Collection;

/**
 * Groups fixes that are reachable from one another. It counts the distinct APs and scans seen so
 * the caller can decide whether the group's position can be trusted. Each bucket owns its own
 * cache, so two buckets never share counts.
 */
class ConfidenceBucket {

    private final Logger2 log;
    private final long bucketId;
    private final ApCache aps;
    private LocationFix lastLocation;

    ConfidenceBucket(long id) {
        // The id is part of the logger name so lines from the current and future buckets can be
        // told apart.
        log = Logger2.create("WPS.API.ConfidenceBucket." + id);
        bucketId = id;
        // Thresholds and max age are read from config once here, so a later config change does not
        // affect a bucket that already exists.
        aps = new ApCache(
                XpsConfig.getOutlierFilterMinUniqueAps(),
                XpsConfig.getOutlierFilterMinUniqueScans(),
                XpsConfig.getOutlierFilterMaxAge());
    }

    long getBucketId() {
        return bucketId;
    }

    /**
     * Evicts expired stuff based on the timestamp of the current location.
     *
     * @param now Reference timestamp. The timestamp of the current location request is used to compare
     *            against the expiry values of cached data.
     */
    void expire(Timestamp now) {
        // Expiry is measured against the request's own timestamp, so aging follows the fixes being
        // fed in.
        aps.prune(now);

        if (log.isDebugEnabled())
            log.debug("unique APs/scans left after expiration: %d/%d", aps.getApCount(), aps.getScanCount());
    }

    /**
     * Adds APs from the current scan to the internal cache.
     *
     * @param loc Location with which the addition should be tagged in order to facilitate future
     *            caching and location checks.
     * @param aps The APs that were reported for the current scan.
     */
    void addScans(LocationFix loc, Collection<MacAddress2> aps) {
        // Overwritten on every add, so isNear measures from the most recent accepted fix, not from
        // the bucket's first one.
        lastLocation = loc;
        this.aps.addAll(aps, loc.getSource());

        if (log.isDebugEnabled())
            log.debug("added %d APs, total unique APs/scans: %d/%d", aps.size(), this.aps.getApCount(), this.aps.getScanCount());
    }

    /**
     * Performs a distance check against the last known location, taking into account
     * how much time has passed since the last check, to determine if the supplied
     * location is feasible between the most recent and the supplied point.
     *
     * @param location Current location which should be compared against the last known location.
     * @return {@code true} if the current location could have been reasonably reached from the last known
     * location, {@code false} otherwise.
     */
    boolean isNear(LocationFix location) {
        // With nothing to compare against, a fix is never near. OutlierFilter always adds a scan
        // right after creating a bucket, so this path is not reached from there.
        if (lastLocation == null) {
            log.warn("no last known location");
            return false;
        }

        long maxTravelTime = XpsConfig.getMaxTravelTime();
        // Clamped to zero so an out-of-order, older fix gets only the jump allowance instead of a
        // negative travel distance.
        long timeSinceLastLocation = Math.max(0, lastLocation.getSource().ageMillisFrom(location.getSource()));

        // Past this age nothing counts as near, not even a fix at the same spot.
        if (timeSinceLastLocation > maxTravelTime) {
            if (log.isDebugEnabled())
                log.debug("last location is too old: %lu (threshold: %lu)", timeSinceLastLocation, maxTravelTime);

            return false;
        }

        double maxJumpDistance = XpsConfig.getMaxJumpDistance();
        double maxTravelSpeed = XpsConfig.getMaxTravelSpeed();
        // Speed is in metres per millisecond. For example, 30000 ms at 0.02 m/ms allows 600 m;
        // with a 200 m jump allowance, anything under 800 m is near.
        double maxTravelDistance = timeSinceLastLocation * maxTravelSpeed;
        double distance = GeoMath.distance(lastLocation, location);

        if (log.isDebugEnabled())
            log.debug("distance: %.3fm, max travel: %.3fm (%.3fm/ms * %dms), max jump: %.3fm", distance, maxTravelDistance, maxTravelSpeed, timeSinceLastLocation, maxJumpDistance);

        // The comparison is strict, so a fix exactly at the limit is not near.
        return distance < maxJumpDistance + maxTravelDistance;
    }

    /**
     * Returns {@code true} if we have seen enough uniquely identified APs and scans to be
     * confident in the location reported for the current request.
     *
     * @return Whether the number of unique APs and scans that have been collected is enough to be
     * confident in the reported location.
     */
    boolean isConfident() {
        int uniqueAps = aps.getApCount();
        int uniqueScans = aps.getScanCount();
        int apThreshold = aps.getApThreshold();
        int scanThreshold = aps.getScanThreshold();

        if (log.isDebugEnabled())
            log.debug("%d unique APs (threshold: %d), %d unique scans (threshold: %d)", uniqueAps, apThreshold, uniqueScans, scanThreshold);

        // Either count reaching its threshold is enough; both are not required.
        return uniqueAps >= apThreshold || uniqueScans >= scanThreshold;
    }

}
