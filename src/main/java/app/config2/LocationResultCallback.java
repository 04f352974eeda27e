package app.config2;

/**
 * Callback handler interface for receiving asynchronous location results.
 */
public interface LocationResultCallback extends Callback
{
    /**
     * handleLocation returns a ContinueStatus, so each location result can continue or stop the
     * process.
     */
    @Override
    void onComplete();

    @Override
    ContinueStatus onStatus(WpsStatus status);

    /**
     * Called when the library has determined a location.
     *
     */
    ContinueStatus handleLocation(DetailedLocation loc);
}
