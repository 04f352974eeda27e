package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;

import app.context.AndroidFactory;
import app.context.Context2;
import app.diagnostics.Logger2;
import app.scheduler.HandlerExecutor;

/**
 * One device sensor, by name ("pressure"). Between start() and stop() each sensor event reaches
 * the listener with its values and its time in wall-clock milliseconds.
 */
public class SensorSource {
    private final Logger2 log = Logger2.create("WPS.SPI.SensorSource");
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private volatile Listener listener;
    private final SensorEventListener eventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            Listener current = listener;
            if (current == null) {
                return;
            }
            // The event time counts nanoseconds on the elapsedRealtime clock.
            long ageMillis = (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1000000L;
            current.onValues(event.values, System.currentTimeMillis() - ageMillis);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private SensorSource(SensorManager sensorManager, Sensor sensor) {
        this.sensorManager = sensorManager;
        this.sensor = sensor;
    }

    public static SensorSource create(Context2 context, String name) throws SensorException {
        if (!"pressure".equals(name)) {
            throw new SensorException("unknown sensor: " + name);
        }
        SensorManager manager = (SensorManager) ((AndroidFactory) context).getContext()
                .getSystemService(Context.SENSOR_SERVICE);
        if (manager == null) {
            throw new SensorException("sensor service is unavailable");
        }
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (sensor == null) {
            throw new SensorException("no " + name + " sensor");
        }
        return new SensorSource(manager, sensor);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        if (!sensorManager.registerListener(eventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL,
                new Handler(HandlerExecutor.getLooper()))) {
            log.warn("couldn't register for " + sensor.getName());
        }
    }

    public void stop() {
        sensorManager.unregisterListener(eventListener);
    }

    public interface Listener {
        void onValues(float[] values, long timestamp);
    }
}
