package location;

/**
 * Defines an engine which provides locations for location requests.
 */
public interface LocationProvider extends ScanController {
    /**
     * Gets the current running status.
     *
     * @return Whether an ongoing wps operation is running.
     */
    boolean isRunning();

    /**
     * Starts a wps operation with a given mode.
     *
     * @param request the location request.
     */
    void start(LocationRequest2 request);

    /**
     * Aborts current wps operation(s).
     */
    void abort();
}
