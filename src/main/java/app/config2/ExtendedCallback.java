package app.config2;

/**
 * Adds onAbort and onSuccess to Callback; the redeclared methods keep Callback's contract.
 */
public interface ExtendedCallback extends Callback
{
    @Override
    void onComplete();

    @Override
    ContinueStatus onStatus(WpsStatus status);

    void onAbort();

    /** An auth token is available: found in storage or just registered. */
    void onSuccess();
}
