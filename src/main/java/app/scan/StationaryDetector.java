package app.scan;

import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.geo.AgeBoundedList;
import app.geo.MathUtils;
import app.wifi.NetworkScanResult;
import app.sensor.AccelSample;
import app.time.Timestamp;
import build.BuildConfig;

import java.util.List;
import java.util.Locale;

/**
 * Encapsulates the process of stationary state detection.
 */
public class StationaryDetector {

    private final Logger2 LOG = Logger2.create("WPS.API.ScanObservation");

    private final ApHistory apHistory = new ApHistory(XpsConfig.getScanObservationPeriod());
    private final AgeBoundedList<AccelSample> accelSamples = new AgeBoundedList<>(XpsConfig.getAccelHistoryThreshold());
    private Double powerDeviation, apRatio, accelVariance;

    /**
     * Calculates acceleration variance over the current history of accelerometer data if enough data
     * points available.
     */
    private Double computeAccelVariance() {
        int count = XpsConfig.getMinAccelSamples();
        int size = accelSamples.size();
        if (size < count) {
            LOG.debug("not enough acceleration samples (%d) in history", size);
            return null; // not enough samples for reliable detection
        }

        // compute the variance of the sample
        double mean = 0, variance = 0, magnitude;
        long n = 0;
        for (AccelSample sample : accelSamples) {
            magnitude = sample.getMagnitude();
            n++;
            double oldMean = mean;
            mean += (magnitude - mean) / n;
            variance += (magnitude - mean) * (magnitude - oldMean);
        }

        if (n > 1) variance /= (n - 1);

        LOG.debug("total acceleration variance is %f (over %d samples in history)", variance, size);
        return variance;
    }

    /**
     * Calculates the average number of observations per AP, relative to the number of scans in history.
     */
    private Double computeApRatio(Timestamp now) {
        int total = apHistory.sampleTotal(), scans = apHistory.scanCount();
        if (total < XpsConfig.getMinApSamples()) {
            LOG.debug("not enough AP samples (%d) in history", total);
            return null;
        }
        double avg = (double) total / apHistory.apCount();
        double ratio = avg / scans;
        if (BuildConfig.DEBUG_LOGGING)
            LOG.debug("AP observation ratio is %f (%d scans, %d samples, %f per ap)", ratio, scans, total, avg);
        return ratio;
    }

    /**
     * Calculates detector power deviation based on current AP history list state.
     * Per-AP standard deviations are averaged, weighted by the number of readings of each AP.
     */
    private Double computePowerDeviation(Timestamp now) {
        double deviation = 0;
        int reads = 0;
        for (List<Integer> samples : apHistory.collectAllLevels(XpsConfig.getPowerStdDevPeriod(), now)) {
            int size = samples.size();
            if (size > 1) {
                deviation += Math.sqrt(MathUtils.variance(samples)) * size;
                reads += size;
            }
        }
        if (reads < XpsConfig.getMinPowerSamples()) {
            LOG.debug("not enough power samples (%d) to detect stationary", reads);
            return null;
        }
        deviation /= reads; // calculate weighted average and return
        if (BuildConfig.DEBUG_LOGGING) LOG.debug("weighted power deviation is %f (%d samples)", deviation, reads);
        return deviation;
    }

    /**
     * Updates detector state based on latest observations.
     */
    public void update(List<NetworkScanResult> samples, List<AccelSample> accel, Timestamp now, List<NetworkScanResult> unique) {
        // update sample history
        apHistory.update(samples, now, unique);

        if (LOG.isTraceEnabled()) {
            LOG.trace(apHistory.toString());
        }

        // update acceleration history
        if (accel != null) accelSamples.addAllFirst(accel);

        accelSamples.evictStale(now);

        // update detector states
        powerDeviation = computePowerDeviation(now);
        apRatio = computeApRatio(now);
        accelVariance = computeAccelVariance();

        if (LOG.isDebugEnabled())
            LOG.debug(String.format(Locale.ROOT, "stationary detection: stationary=%s, lowSpeed=%s, walking=%s",
                    isStationaryAvailable() ? isStationary() : "n/a",
                    isLowSpeedAvailable() ? isLowSpeed() : "n/a",
                    isWalkingAvailable() ? isWalking() : "n/a"));
    }

    public boolean isLowSpeedAvailable() {
        return isStationaryAvailable();
    }

    public boolean isStationaryAvailable() {
        return powerDeviation != null && apRatio != null;
    }

    public boolean isWalkingAvailable() {
        return accelVariance != null;
    }

    public boolean isLowSpeed() {
        if (!isLowSpeedAvailable())
            throw new IllegalStateException("low speed state is not available");
        return apRatio > XpsConfig.getApObsLowSpeedThreshold();
    }

    /**
     * Assesses if device moved or stayed in place, given most recent samples.
     */
    public boolean isStationary() {
        if (!isStationaryAvailable())
            throw new IllegalStateException("stationary state is not available");
        if (isWalkingAvailable() && isWalking()) return false;
        return (powerDeviation < XpsConfig.getPowerStdDevStationaryThreshold())
                || apRatio > XpsConfig.getApObsStationaryThreshold();
    }

    public boolean isWalking() {
        if (!isWalkingAvailable())
            throw new IllegalStateException("walking state is not available");
        return accelVariance > XpsConfig.getAccelVarianceWalkingThreshold();
    }

}
