package app.config2;

/**
 * Adds onAbort to Callback; the redeclared methods keep Callback's contract.
 */
public interface ExtendedCallback extends Callback
{
    @Override
    void onComplete();

    @Override
    ContinueStatus onStatus(WpsStatus status);

    void onAbort();
}
