/*
 * Smooths a new location fix against recent fixes from a TrackCache and against the state reported
 * by a StationaryDetector, and writes results into a separate target fix. smoothTrack averages
 * headings and smoothTrackAdaptive averages latitude and longitude, choosing its window from the
 * last secondary speed. smoothSpeed blends and then bounds speed. Each average is a weighted mean
 * whose weights come from one of three SmoothingFunction instances, applied to each fix's age in
 * seconds and the window length. The latest fix alone gives one weight and fewer than two stops
 * smoothing, so the cache must hold at least one fix in the window.
 */
package routing.cache;

import app.config2.DetailedLocation;

import app.config2.LocationFix;

import app.config2.XpsConfig;

import app.diagnostics.Logger2;

import app.geo.GeoMath;

import app.geo.MathUtils;

import app.scan.StationaryDetector;

import java.util.ArrayList;
import java.util.List;

import app.time.Timestamp;

public final class SpeedSmoother {
    /**
     * Fixed to true in the static block, so the weight check in addFilteredSpeed never throws.
     */
    private static final boolean assertionsOff;
    private final SmoothingFunction movingFilter;
    private final SmoothingFunction stationaryFilter;
    private final SmoothingFunction slowFilter;
    private final Logger2 log;
    private final StationaryDetector settings;
    private final TrackCache trackCache;

    static {
        assertionsOff = true;
    }

    public SpeedSmoother(StationaryDetector settings, TrackCache trackCache) {
        // Weight is 2 plus the triangular distanceWeight; with a 10 s window, a fix aged 3 s gets
        // 5 and one aged 5 s gets 7.
        this.movingFilter = new SmoothingFunction() {
            public double apply(double age, double windowLength) {
                return 2d + distanceWeight(age, windowLength);
            }
        };

        // Gives every fix weight 1, so the weighted mean reduces to a plain mean.
        this.stationaryFilter = new SmoothingFunction() {
            public double apply(double age, double filterLength) {
                return 1d;
            }
        };

        // Same shape as movingFilter but with base 1; smoothTrack uses it for headings.
        this.slowFilter = new SmoothingFunction() {
            public double apply(double age, double windowLength) {
                return 1d + distanceWeight(age, windowLength);
            }
        };

        this.log = Logger2.create("WPS.API.SmoothingFilter");
        this.settings = settings;
        this.trackCache = trackCache;
    }

    /**
     * Divides the age in milliseconds by 1000 before applying fn, so windowLengthSec must also be
     * in seconds; each call appends exactly one weight.
     */
    private static void addFilteredSpeed(LocationFix location, double windowLengthSec, Timestamp now, SmoothingFunction fn, List<Double> weights) {
        double ageInSeconds = location.getSource().ageMillisFrom(now) / 1000d;
        double weight = fn.apply(ageInSeconds, windowLengthSec);
        if (!assertionsOff && !(weight >= 0d))
            throw new AssertionError();
        weights.add(Double.valueOf(weight));
    }

    /**
     * Fixes without a heading are skipped entirely, and heading and weight are appended together
     * so index i in both lists refers to the same fix.
     */
    private static void addIfMoving(LocationFix location, double windowLengthSec, Timestamp now, SmoothingFunction fn, List<Double> head, List<Double> weights) {
        if (location.hasHeading()) {
            head.add(location.getHeading());
            addFilteredSpeed(location, windowLengthSec, now, fn, weights);
        }
    }

    /**
     * Appends one entry each to weights, lat and lon, keeping the three lists aligned by index for
     * the weighted means.
     */
    private static void addSample(LocationFix location, double windowLengthSec, Timestamp now, SmoothingFunction fn, List<Double> lat, List<Double> lon, List<Double> weights) {
        addFilteredSpeed(location, windowLengthSec, now, fn, weights);
        lat.add(location.getLatitude());
        lon.add(location.getLongitude());
    }

    /**
     * Sets target's heading to a weighted mean of the headings of latest and of primary fixes
     * within the gb filter length; target is left unchanged when fewer than two fixes have a
     * heading or the mean is null.
     */
    public void smoothTrack(LocationFix latest, LocationFix target) {
        long gbFilterLength = XpsConfig.getGbFilterLength();
        List<Double> heading = new ArrayList<>();
        List<Double> weight = new ArrayList<>();
        // The filter length is in milliseconds and the smoothing functions take seconds, so 4000
        // becomes 4.0.
        double windowLength = ((double) gbFilterLength) / 1000d;
        addIfMoving(latest, windowLength, latest.getSource(), slowFilter, heading, weight);

        // Both the range query and the weights measure age from latest's source time.
        for (LocationFix location : trackCache.primaryRange(latest.getSource(), gbFilterLength)) {
            addIfMoving(location, windowLength, latest.getSource(), slowFilter, heading, weight);
        }

        if (weight.size() < 2) {
            // Not enough headings exist to perform a weighted mean: don't smooth heading.
            return;
        }

        // Headings are normalized as a group before averaging, and the mean is normalized again
        // before it is stored.
        GeoMath.normalizeAll(heading, true);
        Double meanHead = MathUtils.weightedMean(heading, weight);
        if (meanHead != null) {
            meanHead = GeoMath.normalizeDegrees(meanHead, false);
            target.setHeading(meanHead.doubleValue());
        }
    }

    /**
     * Sets target's latitude and longitude to weighted means over latest and recent primary fixes,
     * marks target smoothed and returns true. It returns false without touching target when no
     * secondary fix is cached, fewer than two samples exist or either mean is null.
     */
    public boolean smoothTrackAdaptive(LocationFix latest, LocationFix target) {
        double smoothedSpeed;
        DetailedLocation mostRecentResult = trackCache.secondaryLatest();
        if (mostRecentResult == null)
            return false;
        // A secondary fix without speed falls back to the configured default velocity for choosing
        // the mode.
        if (mostRecentResult.hasSpeed()) {
            smoothedSpeed = mostRecentResult.getSpeed();
        } else {
            smoothedSpeed = XpsConfig.getDefaultSmoothingVelocity();
        }

        // At or below the stationary limit, the stationary window and uniform weights apply; above
        // it, the movement window and moving weights apply. With a limit of 0.5 m/s, a speed of
        // exactly 0.5 selects stationary.
        boolean stationary = smoothedSpeed <= XpsConfig.getMaxStationarySmoothingVelocity();
        long filterLength = (stationary ? XpsConfig.getGkStationaryFilterLength() : XpsConfig.getGkFilterLength());

        if (log.isDebugEnabled()) {
            log.debug("smoothing mode: %s, filter length: %d, speed: %.2fm/s", (stationary ? "stationary" : "movement"), Long.valueOf(filterLength), smoothedSpeed);
        }

        List<Double> latitudes = new ArrayList<>();
        List<Double> longitudes = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        SmoothingFunction smoothing = (stationary ? stationaryFilter : movingFilter);
        double windowLength = ((double) filterLength) / 1000d;
        addSample(latest, windowLength, latest.getSource(), smoothing, latitudes, longitudes, weights);
        // latest is added before the cached fixes, so it always contributes one sample.
        for (LocationFix location : trackCache.primaryRange(latest.getSource(), filterLength)) {
            addSample(location, windowLength, latest.getSource(), smoothing, latitudes, longitudes, weights);
        }

        if (weights.size() < 2) {
            // fewer than two samples to compute a weighted mean: don't alter the lat/lon at all
            return false;
        }

        Double meanLat = MathUtils.weightedMean(latitudes, weights);
        Double meanLon = MathUtils.weightedMean(longitudes, weights);
        if (meanLat == null || meanLon == null) {
            return false;
        }

        target.setLatitude(meanLat.doubleValue());
        target.setLongitude(meanLon.doubleValue());
        target.setSmoothed(true);
        return true;

    }

    /**
     * Writes speed into target in two stages: a blend of latest's speed with the last secondary
     * speed, then an override from the stationary detector. The override works from latest's raw
     * speed, not the blend, and replaces any blended value already set on target.
     */
    public void smoothSpeed(LocationFix latest, LocationFix target) {
        if (latest.hasSpeed()) {
            DetailedLocation secondaryLatest = trackCache.secondaryLatest();
            if (secondaryLatest != null && secondaryLatest.hasSpeed()) {
                double forgetting = XpsConfig.getVelocityForgettingFactor();
                double canoeSpeed = latest.getSpeed();
                double lastSpeed = secondaryLatest.getSpeed();
                // The forgetting factor f weights the new speed: with f = 0.3, new 10 and last 4,
                // the result is 3 + 2.8 = 5.8.
                double dot = (canoeSpeed * forgetting) + ((1d - forgetting) * lastSpeed);
                if (log.isDebugEnabled()) {
                    log.debug("speed smoothing: updated from %.2f to %.2f (last was %.2f)", Double.valueOf(canoeSpeed), Double.valueOf(dot), Double.valueOf(lastSpeed));
                }

                target.setSpeed(dot);
            }
        }

        // At most one branch applies, checked in the order walking, stationary, low speed; each
        // needs both its availability flag and its state to be true.
        if (settings.isWalkingAvailable() && settings.isWalking()) {
            if (latest.hasSpeed()) {
                double orig = latest.getSpeed();
                // Bounds the raw speed to the walking range; with a range of 0.5 to 2.0, a raw 3.0
                // becomes 2.0 and a raw 1.2 stays 1.2.
                double smoothed = MathUtils.clamp(orig, XpsConfig.getMinWalkingVelocity(), XpsConfig.getMaxWalkingVelocity());
                if (log.isDebugEnabled()) {
                    log.debug("speed smoothing: updated from %.2f to %.2f (walking)", Double.valueOf(orig), Double.valueOf(smoothed));
                }

                target.setSpeed(smoothed);
            } else {
                log.debug("speed smoothing: no update to unknown speed (walking)");
            }
        } else if (settings.isStationaryAvailable() && settings.isStationary()) {
            log.debug("speed smoothing: enforcing zero speed (stationary)");
            // Applied even when latest has no speed.
            target.setSpeed(0d);
        } else if (settings.isLowSpeedAvailable() && settings.isLowSpeed()) {
            if (latest.hasSpeed()) {
                double orig = latest.getSpeed();
                // Caps the speed from above only, so values below the low velocity pass through
                // unchanged.
                double smoothed = Math.min(orig, XpsConfig.getLowVelocity());
                if (log.isDebugEnabled()) {
                    log.debug("speed smoothing: updated from %.2f to %.2f (moving slowly)", Double.valueOf(orig), Double.valueOf(smoothed));
                }

                target.setSpeed(smoothed);
            } else {
                log.debug("speed smoothing: no update to unknown speed (moving slowly)");
            }
        } else {
            log.debug("speed smoothing: no update to speed from stationary detection");
        }
    }

    /**
     * Triangular weight that peaks mid-window: with a window of 10, ages 3 and 7 both give 3, age
     * 5 gives 5, and age 10 gives 0.
     */
    private static double distanceWeight(double age, double windowLength) {
        return (age < windowLength / 2d) ? age : windowLength - age;
    }

    /**
     * Maps a fix's age and the window length, both in seconds, to that fix's weight in a weighted
     * mean.
     */
    private static interface SmoothingFunction {
        public double apply(double age, double windowLength);
    }

}
