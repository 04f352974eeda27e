/*
 * Counterpart builder whose c never returns a client. It casts the options to
 * InternalClientOptions, reads GameClientImpl.DEFAULT_TIMEOUT into a local and then executes throw
 * null, which raises NullPointerException.
 */
package app.games;

import android.content.Context;
import android.os.Looper;

import app.api.ClientCallbacks;
import app.games.internal.GameClientImpl;

final class UnsupportedClientBuilder extends k3.a_2.a_3 {
    @Override
    public final k3.a_2.f_2 c(Context context, Looper looper, m3.e_2 clientSettings, Object obj, ClientCallbacks.ConnectionListener connectionListener, ClientCallbacks.FailureListener failureListener) {
        InternalClientOptions internalOptions = (InternalClientOptions) obj;
        int i = GameClientImpl.DEFAULT_TIMEOUT;
        throw null;
    }
}
