/*
 * Carries the server's upload spacing limits: intervals in seconds and distances in meters.
 * BaroCalibration reads minInterval and minDistance to decide which GPS fixes to sample.
 */
package app.baro;

import app.time.Durations;

import java.util.Locale;

public class UploadThreshold {
    public final long interval; // interval, in seconds
    public final long minInterval; // minimum interval, in seconds
    public final double distance; // distance, in meters
    public final double minDistance; // minimum distance, in meters

    public UploadThreshold(long interval, long minInterval, double distance, double minDistance) {
        this.interval = interval;
        this.minInterval = minInterval;
        this.distance = distance;
        this.minDistance = minDistance;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "[interval: %s (min: %s), distance: %.0fm (min: %.0fm)]",
                             Durations.format(interval * 1000L), Durations.format(minInterval * 1000L),
                             distance, minDistance);
    }
}
