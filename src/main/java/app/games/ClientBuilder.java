/*
 * Supplies GameClientImpl instances: c casts the options object to ClientOptions, which fails with
 * ClassCastException for any other type. It then builds the client from the context, the looper, a
 * true flag, the settings, GameClientImpl.scopesFrom of those settings, and both listener
 * callbacks.
 */
package app.games;

import android.content.Context;
import android.os.Looper;

import app.api.ClientCallbacks;
import app.games.internal.GameClientImpl;

final class ClientBuilder extends k3.a_2.a_3 {
    @Override
    public final k3.a_2.f_2 c(Context context, Looper looper, m3.e_2 clientSettings, Object obj, ClientCallbacks.ConnectionListener connectionListener, ClientCallbacks.FailureListener failureListener) {
        ClientOptions clientOptions = (ClientOptions) obj;
        return new GameClientImpl(context, looper, true, clientSettings, GameClientImpl.scopesFrom(clientSettings), connectionListener, failureListener);
    }
}
