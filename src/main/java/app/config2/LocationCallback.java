package app.config2;

/**
 * A callback for interfaces expecting a {@code Location} result.
 */
public interface LocationCallback extends Callback
{
    /**
     * onLocation returns no ContinueStatus, unlike handleLocation in LocationResultCallback.
     */
    @Override
    void onComplete();

    @Override
    ContinueStatus onStatus(WpsStatus status);

    /**
     * Called when the library has determined a location.
     *
     */
    void onLocation(DetailedLocation loc);
}
