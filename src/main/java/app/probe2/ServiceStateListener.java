/*
 * Receives service-state and signal-strength callbacks and writes them into the ListenerThread's
 * shared state. It records network-type transitions, plus timestamped raw state and signal
 * strings, and logs each string only when its NetworkUtils.md5Hex value differs from the last one
 * stored.
 */
package app.probe2;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import app.module.TelephonyProvider;
import app.util.NetworkUtils;

import com.bradania.android.sdk.Public.EDebug;

class ServiceStateListener extends PhoneStateListener {

    final ListenerThread computingThread;

    ServiceStateListener(ListenerThread listenerThread) {
        computingThread = listenerThread;
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        try {
            // The network type is read fresh from the telephony manager rather than taken from
            // serviceState.
            String currentNetwork = NetworkUtils.getNetworkTypeName(computingThread.context, TelephonyProvider.getInstance().getTelephonyManager(computingThread.context));

            // No transition is recorded on the first callback; later ones add previous|current
            // only when the names differ ignoring case, so A followed by B gives A|B.
            if (computingThread.previousNetwork != null) {
                if (!currentNetwork.equalsIgnoreCase(computingThread.previousNetwork)) {
                    computingThread.networkChanges.add(computingThread.previousNetwork + "|" + currentNetwork);
                }
            }

            computingThread.previousNetwork = currentNetwork;

            if (serviceState != null) {
                if (!(NetworkUtils.md5Hex(serviceState.toString())).contentEquals(computingThread.stateLogHash)) {
                    // Keyed by the current millisecond, so two changes within the same ms keep
                    // only the later string.
                    computingThread.stateLog.put(System.currentTimeMillis(), serviceState.toString());
                    computingThread.stateLogHash = NetworkUtils.md5Hex(serviceState.toString());
                }
            }
        } catch (Exception e) {
            EDebug.log(e);
        }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        try {
            // Every reading goes to the signal logger before deduplication, including repeats.
            computingThread.signalLogger.log(signalStrength);

            if (signalStrength != null) {
                if (!(NetworkUtils.md5Hex(signalStrength.toString())).contentEquals(computingThread.signalLogHash)) {
                    computingThread.signalLog.put(System.currentTimeMillis(), signalStrength.toString());
                    computingThread.signalLogHash = NetworkUtils.md5Hex(signalStrength.toString());

                }
            }
        } catch (Exception e) {
            EDebug.log(e);
        }
    }
}
