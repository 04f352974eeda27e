package wps.spi;

/**
 * An exception that is thrown if a wake lock can't be created.
 *
 */
public class WakeLockException extends Exception {
    /**
     * Carries only a message; no underlying cause is attached.
     */
    public WakeLockException(String message) {
        super(message);
    }
}
