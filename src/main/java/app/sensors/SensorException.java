package app.sensors;

/** The sensor could not be created (no sensor service, or the device has no such sensor). */
public class SensorException extends Exception {

    public SensorException(String message) {
        super(message);
    }
}
