/*
 * Decides for each location fix whether to report it, by checking it against a current bucket of
 * recent fixes and, when it lands far off, building a second future bucket. The first call creates
 * the current bucket and reports the fix. After that, a fix near the current bucket is reported,
 * and so is any fix while the current bucket is not yet confident. A far fix seen by a confident
 * bucket starts or extends the future bucket and is withheld until that bucket becomes confident,
 * at which point it replaces the current one.
 */
package app.outlier;

import app.config2.LocationFix;
import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.wifi.MacAddress2;

import java.util.Collection;

public class OutlierFilter {

    private final Logger2 log;
    private final boolean enabled;
    /**
     * Each new bucket takes the next id, starting at 1; the ids appear only in log text and bucket
     * logger names.
     */
    private long nextId;
    private ConfidenceBucket current;
    private ConfidenceBucket future;

    public OutlierFilter() {
        log = Logger2.create("WPS.API.OutlierFilter");
        enabled = XpsConfig.isOutlierFilterEnabled();
        nextId = 1;
    }

    public boolean filter(LocationFix loc, Collection<MacAddress2> currentAps) {
        if (!enabled) {
            log.debug("outlier filter is disabled");
            return true;
        }

        if (log.isDebugEnabled()) {
            log.debug("new location: %s (%d APs)", loc, currentAps.size());
            log.debug("current: %s, future: %s", describe(current), describe(future));
        }

        if (current == null) {
            log.debug("creating current bucket: %d", nextId);
            current = new ConfidenceBucket(nextId++);
            current.addScans(loc, currentAps);

            return true;
        }

        // Expiring first makes isNear and isConfident judge only data still within the age window,
        // measured from this fix's time.
        current.expire(loc.getSource());

        if (current.isNear(loc)) {
            log.debug("new location falls in the current bucket - reporting as is");
            current.addScans(loc, currentAps);
            future = null;

            return true;
        }

        // Confidence passes when either threshold is met. For example, with thresholds of 5 APs or
        // 3 scans, a current bucket holding 2 APs from 1 scan is not confident, so even a far fix
        // is reported and any future bucket is dropped.
        if (!current.isConfident()) {
            log.debug("no confidence in the current bucket - reporting as is");
            future = null;

            return true;
        }

        if (future != null) {
            future.expire(loc.getSource());

            if (future.isNear(loc)) {
                log.debug("location falls in the future bucket");
                future.addScans(loc, currentAps);

                if (future.isConfident()) {
                    log.debug("built up confidence in the future");
                    log.debug("discarding current and reporting");
                    current = future;

                    return true;
                }

                log.debug("not confident enough in the future yet - not reporting");

                return false;
            }

            log.debug("new location discards the future");
            future = null;
        }

        log.debug("new location is an outlier - not reporting");
        log.debug("creating future bucket: %d", nextId);
        future = new ConfidenceBucket(nextId++);
        future.addScans(loc, currentAps);

        return false;
    }

    private static String describe(ConfidenceBucket bucket) {
        if (bucket == null)
            return "N/A";
        return '#' + String.valueOf(bucket.getBucketId());
    }

}
