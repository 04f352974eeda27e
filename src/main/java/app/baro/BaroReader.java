/*
 * Collects pressure values from the platform "pressure" sensor and, once a sampling period has
 * passed, reduces them to one BaroReading. The reading is posted to the ReadingListener on the
 * TaskExecutor. start arms sampling with a period and stop disarms it; periodMillis of -1 means
 * stopped. Sensor callbacks, start and stop synchronize on this object, so the sample lists and
 * lastTime change under one lock.
 */
package app.baro;

import app.geo.MathUtils;
import app.scheduler.TaskExecutor;
import app.diagnostics.Logger2;
import app.diagnostics.TelemetryDispatcher;
import app.location.export.LocationJsonMapper;
import app.context.Context2;
import app.sensors.SensorException;
import app.sensors.SensorSource;
import app.time.Durations;
import app.time.Timestamp;

import java.util.ArrayList;
import java.util.List;

public class BaroReader {
    private final Logger2 log = Logger2.create("WPS.API.BaroReader");
    private final ReadingListener listener;
    private final TaskExecutor executor;
    private final SensorSource sensor;
    private final List<Double> pressures = new ArrayList<Double>();
    private final List<Double> timestamps = new ArrayList<Double>();
    /**
     * Uses only the first value of each sensor event; empty events are skipped.
     */
    private final SensorSource.Listener pressureListener = new SensorSource.Listener() {
        @Override
        public void onValues(float[] values, long timestamp) {
            if (values.length < 1) {
                return;
            }
            onPressure(values[0], timestamp);
        }
    };
    private volatile long periodMillis;
    private volatile Timestamp lastTime;

    public BaroReader(Context2 context, ReadingListener listener, TaskExecutor executor) {
        if (listener == null || executor == null) {
            throw new IllegalArgumentException("listener and executor cannot be null");
        }
        this.listener = listener;
        this.executor = executor;
        periodMillis = -1;
        // Null when the sensor can't be created. isAvailable then reports false, and start and
        // stop do nothing.
        sensor = createSensor(context);
    }

    private SensorSource createSensor(Context2 context) {
        SensorSource sensor;
        try {
            sensor = SensorSource.create(context, "pressure");
            sensor.setListener(pressureListener);
            log.debug("pressure sensor created");

        } catch (SensorException e) {
            log.error("failed to initialize pressure sensor", e);
            sensor = null;
        }
        return sensor;
    }

    private synchronized void onPressure(float pressure, long timestamp) {
        // Values that arrive after stop, or before start, are discarded.
        if (periodMillis < 0) return;

        pressures.add((double) pressure);
        timestamps.add((double) timestamp);
        Timestamp now = Timestamp.now();

        long elapsed = lastTime.ageMillisFrom(now);
        // The period is measured from start or from the previous report, and it is checked only
        // when a new value arrives. So a report can come later than the period if values are
        // sparse.
        if (elapsed > periodMillis) {
            if (log.isDebugEnabled()) {
                log.debug("reporting baro measurement (elapsed: %s, period: %s)",
                          Durations.format(elapsed), Durations.format(periodMillis));
            }

            // Medians resist single outliers.
            double avgTimestamp = MathUtils.median(timestamps);
            double avgPressure = MathUtils.median(pressures);
            // Standard error of the mean. Example: variance 0.04 over 4 samples gives sqrt(0.01) =
            // 0.1.
            double stdWeight = Math.sqrt(MathUtils.variance(pressures) / pressures.size());

            // The age is wall-clock milliseconds minus the median sensor timestamp, anchored to
            // the same now used for lastTime.
            Timestamp refTime = Timestamp.fromAge(System.currentTimeMillis() - (long) avgTimestamp,
                                                  now);
            // Samples are reset here, so each reading covers only the values since the previous
            // report.
            lastTime = now;
            pressures.clear();
            timestamps.clear();

            final BaroReading reading = new BaroReading(avgPressure, stdWeight, refTime);

            if (TelemetryDispatcher.isEnabled()) {
                TelemetryDispatcher.dispatch(LocationJsonMapper.barometricReadingInfo(reading));
            }

            executor.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReading(reading);
                }
            });
        }
    }

    public synchronized void start(long period) {
        if (!isAvailable()) {
            return;
        }

        // A second start while running is ignored and keeps the original period.
        if (periodMillis >= 0) {
            log.warn("already running");
            return;
        }
        log.debug("starting with period: " + period);

        sensor.start();
        periodMillis = period;
        lastTime = Timestamp.now();
        pressures.clear();
        timestamps.clear();
    }

    public boolean isAvailable() {
        return (sensor != null);
    }

    public synchronized void stop() {
        if (!isAvailable()) {
            return;
        }

        if (periodMillis >= 0) {
            log.debug("stopping");
            sensor.stop();
            periodMillis = -1;
        }
    }

    public interface ReadingListener {
        public void onReading(BaroReading reading);
    }
}
