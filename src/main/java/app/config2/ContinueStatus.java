package app.config2;

/**
 * Response returned by an implementation of {@link Callback#onStatus} after
 * receiving a status update.
 */
public enum ContinueStatus
{
    /**
     * Instructs the library to continue the process.
     */
    WPS_CONTINUE,

    /**
     * Instructs the library to stop the process.
     */
    WPS_STOP
}
