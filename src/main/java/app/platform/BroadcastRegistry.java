/*
 * Routes intents to receivers inside the app without the system broadcast mechanism. Each receiver
 * is stored with its IntentFilter and indexed under every action the filter lists; only the action
 * is matched, never categories or data. A single lock guards both maps. dispatch snapshots the
 * matching receivers under the lock, then posts their delivery to the main thread.
 */
package app.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import app.geo.MultiValueMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BroadcastRegistry {

    private static BroadcastRegistry instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final Object lock = new Object();
    private final MultiValueMap<String, BroadcastReceiver> receiversByAction = new MultiValueMap<>();
    private final HashMap<BroadcastReceiver, IntentFilter> filtersByReceiver = new HashMap<>();

    private BroadcastRegistry(Context context) {
        // Receivers are always handed the application context, not the context passed to
        // getInstance.
        this.appContext = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized BroadcastRegistry getInstance(Context context) {
        if (instance == null)
            instance = new BroadcastRegistry(context);
        return instance;
    }

    public void unregister(BroadcastReceiver receiver) {
        synchronized (lock) {
            IntentFilter filter = filtersByReceiver.remove(receiver);
            // A receiver that was never registered is a no-op.
            if (filter == null)
                return;
            for (int i = 0; i < filter.countActions(); ++i) {
                String action = filter.getAction(i);
                List<BroadcastReceiver> receivers = receiversByAction.get(action);
                if (receivers != null) {
                    receivers.remove(receiver);
                    if (receivers.isEmpty())
                        receiversByAction.remove(action);
                }
            }
        }
    }

    public void register(final BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (lock) {
            // Re-registering replaces the earlier filter instead of adding a second one; Java
            // locks are reentrant, so the nested synchronized call is allowed.
            unregister(receiver);
            filtersByReceiver.put(receiver, filter);
            for (int i = 0; i < filter.countActions(); ++i)
                receiversByAction.add2(filter.getAction(i), receiver);
        }
    }

    public boolean dispatch(final Intent intent) {
        String action = intent.getAction();
        if (action == null || action.isEmpty())
            return false;

        final List<BroadcastReceiver> receivers;
        synchronized (lock) {
            List<BroadcastReceiver> matches = receiversByAction.get(intent.getAction());
            if (matches == null || matches.isEmpty())
                return false;
            // The copy lets delivery run later without the lock and unaffected by register or
            // unregister calls made meanwhile.
            receivers = new ArrayList<> (matches);
        }

        mainHandler.post(new Runnable() {
            public void run() {
                for (BroadcastReceiver receiver : receivers)
                    receiver.onReceive(appContext, intent);
            }
        });
        // True means delivery was queued on the main thread, not that it has already run.
        return true;
    }

}
