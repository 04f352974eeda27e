/*
 * Receives status updates, answers whether to continue, then gets completion.
 */
package app.config2;

interface Callback
{
    ContinueStatus onStatus(WpsStatus status);

    void onComplete();
}
