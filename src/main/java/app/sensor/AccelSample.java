package app.sensor;

import app.time.Timed;
import app.time.Timestamp;

/** Magnitude of one accelerometer reading and when it was taken. */
public class AccelSample implements Timed {

    private final double magnitude;
    private final Timestamp timestamp;

    public AccelSample(double magnitude, Timestamp timestamp) {
        this.magnitude = magnitude;
        this.timestamp = timestamp;
    }

    public double getMagnitude() {
        return magnitude;
    }

    @Override
    public Timestamp getTimestamp() {
        return timestamp;
    }
}
