/*
 * Estimates whether the device is carrying significant network traffic. It samples the system-wide
 * byte counters from TrafficStats on a new background thread, waits a fixed interval and samples
 * again. The byte deltas become receive and transmit rates in megabits per second, which are
 * rounded to two decimals and wrapped in a TrafficStatus for the caller's TrafficCallback. The
 * callback runs on that worker thread, not on the thread that called startMeasurement.
 */
package app.location;

import android.net.TrafficStats;

import com.bradania.android.sdk.Public.EDebug;

import app.util.NetworkUtils;

public class TrafficMeter {

    /**
     * Sampling window in milliseconds; it is both the sleep length and the divisor of the rate, so
     * changing it keeps the rates in consistent units.
     */
    int measureDurationMs = 5000;
    /**
     * A rate above this in either direction marks the user as using traffic; 0.512 Mbps equals
     * 64,000 bytes per second, or 320,000 bytes over the 5,000 ms window.
     */
    double speedThreshold = 0.512; // Mbps

    public interface TrafficCallback {
        void onResult(TrafficStatus status);
    }

    /**
     * Result of one measurement, with rates in Mbps; a failed measurement has both rates at -1 and
     * userUsingTraffic set to true.
     */
    public class TrafficStatus {
        boolean userUsingTraffic;
        double rxSpeed, txSpeed;

        public TrafficStatus(boolean userUsingTraffic, double rxSpeed, double txSpeed) {
            this.userUsingTraffic = userUsingTraffic;
            this.rxSpeed = rxSpeed;
            this.txSpeed = txSpeed;
        }

        public boolean isUserUsingTraffic() {
            return userUsingTraffic;
        }

        public double getRxSpeed() {
            return rxSpeed;
        }

        public double getTxSpeed() {
            return txSpeed;
        }

        @Override
        public String toString() {
            return "Status{" +
                    "isUserUseTraffic=" + userUsingTraffic +
                    ", rxSpeed=" + rxSpeed +
                    ", txSpeed=" + txSpeed +
                    '}';
        }
    }

    /**
     * Measure speed for 5_000ms.
     */

    public int getMeasureDurationMs() {
        return measureDurationMs;
    }

    public void startMeasurement(final TrafficCallback callback) {

        EDebug.l("UserTrafficActivity::start()");

        // Without a callback there is nowhere to deliver a result, so no thread is started.
        if (callback == null) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long startRxBytes = TrafficStats.getTotalRxBytes();
                    long startTxBytes = TrafficStats.getTotalTxBytes();
                    NetworkUtils.sleep(measureDurationMs);
                    long rxDiffBytes = TrafficStats.getTotalRxBytes() - startRxBytes;
                    long txDiffBytes = TrafficStats.getTotalTxBytes() - startTxBytes;
                    // Bytes become bits, are divided by seconds, then by one million: for example
                    // 640,000 bytes in 5,000 ms gives 5,120,000 bits / 5 s = 1.024 Mbps, which
                    // exceeds the threshold.
                    double rxSpeed = ((rxDiffBytes * 8.0)) / ((double) (measureDurationMs) / 1000) / 1000000; //Mbps
                    double txSpeed = ((txDiffBytes * 8.0)) / ((double) (measureDurationMs) / 1000) / 1000000; //Mbps

                    EDebug.l("UserTrafficActivity::start(): rxDiffBytes -> " + rxDiffBytes + " | txDiffBytes -> " + txDiffBytes + " | speed: " + rxSpeed + " # " + txSpeed);

                    // The threshold is compared against the unrounded rates; only the stored
                    // values are rounded.
                    TrafficStatus status = new TrafficStatus(rxSpeed > speedThreshold || txSpeed > speedThreshold, NetworkUtils.roundDouble(rxSpeed, 2), NetworkUtils.roundDouble(txSpeed, 2));

                    callback.onResult(status);

                } catch (Exception e) {
                    EDebug.l(e);
                    // On any failure the status reports traffic in use, with -1 marking the rates
                    // as unavailable.
                    callback.onResult(new TrafficStatus(true, -1, -1));
                }
            }
        });
        thread.start();
    }

}
