/*
 * Declares client callbacks for connecting, authentication failure with a status and a
 * server-error flag, sign-out, and attaching a state listener.
 */
package app.games;

import app.data.SysInfoResult;
import app.games.internal.StateListener;

public interface GameClient extends k3.a_2.f_2 {
    void notifyConnecting();

    void onAuthFailed(SysInfoResult statusCode, boolean serverError);

    void onSignedOut();

    void setStateListener(StateListener stateListener);
}
