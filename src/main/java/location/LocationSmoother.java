/*
 * Post-processes location fixes against a shared track history: cell-based and unrecognized fixes
 * pass through unchanged, stale fixes are dropped, and the rest may be smoothed by a speed
 * smoother built on the same history. Every fix that is not passed through or dropped is stored,
 * so the next call compares against it.
 */
package location;

import app.config2.LocationFix;
import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.geo.GeoMath;
import app.scan.StationaryDetector;
import app.time.Durations;
import app.time.Timestamp;
import routing.cache.SpeedSmoother;
import routing.cache.TrackCache;

public class LocationSmoother {

    private final SpeedSmoother smoother;
    private final Logger2 log = Logger2.create("WPS.API.LocationSmoother");
    private final TrackCache history;

    public LocationSmoother(StationaryDetector motionDetector, TrackCache history) {
        this.history = history;
        this.smoother = new SpeedSmoother(motionDetector, history);
    }

    /**
     * Returns the fix unchanged, a smoothed copy, or null for a stale fix, so callers must handle
     * null.
     */
    public LocationFix smooth(LocationFix location, Timestamp timestamp, boolean canSmooth) {
        if (location.isCoarse()) {
            log.debug("not smoothing a cell-based location");
            return location;
        } else if (!location.isWpsBased() && !location.isGpsBased() && !location.isXpsProvider()) {
            log.warn("unrecognized location type: " + location);
            return location;
        }

        LocationFix previousLocation = history.primaryLatest();
        if (previousLocation != null) {
            // Negated age of the new fix's source relative to the latest history entry; zero or
            // negative counts as stale.
            long ageDelta = -location.getSource().ageMillisFrom(previousLocation.getSource());
            if (log.isDebugEnabled()) {
                log.debug("age delta with history: %s", Durations.format(ageDelta));
            }
            if (ageDelta <= 0) {
                log.warn("discarding stale location");
                return null;
            }
        }

        if (location.isGpsBased()) {
            log.debug("location for smoothing is gps");
            if (!XpsConfig.isGpsSmoothingEnabled()) {
                log.debug("gps smoothing is disabled by tunable, discarding history");
                // With gps smoothing off, history is reset to this fix alone.
                history.clear();
                history.put(location, location);
                return location;
            }
        }

        /*
         * Local smoothing.
         */
        // Discard the history if the location jumped too far from the last smoothed one.
        LocationFix lastSmoothedLocation;
        // Last smoothed entry near this timestamp within the smoothing threshold; null skips the
        // jump check.
        lastSmoothedLocation = history.secondaryAt(timestamp, XpsConfig.getSmoothingThreshold());
        if (lastSmoothedLocation != null) {
            double distance = GeoMath.distance(location, lastSmoothedLocation);
            double maxDistance = XpsConfig.getSmoothingJumpThreshold();
            if (log.isDebugEnabled()) {
                log.debug("distance from last location: %.0fm (threshold: %.0fm)", distance,
                        maxDistance);
            }
            // A jump reseeds the history but does not return, so smoothing below still runs
            // against the reset history.
            if (distance > maxDistance) {
                log.debug("location jumped too far, discarding history");
                history.clear();
                history.put(location, location);
            }
        }

        if (!canSmooth) {
            log.debug("adding location to history without smoothing");
            history.put(location, location);
            return location;
        }
        log.debug("smoothing location");
        // The input stays unmodified; the smoother writes into the clone.
        LocationFix result = location.clone();
        smoother.smoothTrackAdaptive(location, result);
        if (location.isWpsBased()) {
            if (location.hasSpeed()) {
                smoother.smoothSpeed(location, result);
            }
            if (location.hasHeading()) {
                smoother.smoothTrack(location, result);
            }

        }

        // The raw fix goes in first, the smoothed result second.
        history.put(location, result);
        return result;
    }
}
