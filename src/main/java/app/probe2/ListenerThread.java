/*
 * Runs a dedicated looper thread that registers a ServiceStateListener for signal-strength and
 * service-state changes and passes it the shared collections to fill. That listener reads and
 * writes these fields, and because it is bound to this thread's looper, its callbacks arrive on
 * this thread.
 */
package app.probe2;

import android.content.Context;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.module.TelephonyProvider;
import app.log.SignalLogger;

import java.util.ArrayList;
import java.util.HashMap;

class ListenerThread implements Runnable {
    final HashMap stateLog;
    final SignalLogger signalLogger;
    final HashMap signalLog;
    final ArrayList networkChanges;
    final Context context;
    String previousNetwork;
    String stateLogHash;
    String signalLogHash;


    ListenerThread(Context context,
                   ArrayList networkChanges,
                   HashMap stateLog,
                   SignalLogger signalLogger,
                   HashMap signalLog) {

        this.context = context;
        this.networkChanges = networkChanges;
        this.stateLog = stateLog;
        this.signalLogger = signalLogger;
        this.signalLog = signalLog;
        this.stateLogHash = "";
        this.signalLogHash = "";
        this.previousNetwork = null;
    }

    @Override
    public void run() {
        // Must run before the listener is built, since a PhoneStateListener created without an
        // explicit looper binds to the current thread's looper.
        Looper.prepare();

        ProbeCommands.phoneStateListener = new ServiceStateListener(this);
        TelephonyManager telephonyManager = TelephonyProvider.getInstance().getTelephonyManager(context);
        telephonyManager.listen(ProbeCommands.phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);

        // Blocks this thread, dispatching listener callbacks until the looper is quit.
        Looper.loop();
    }
}
