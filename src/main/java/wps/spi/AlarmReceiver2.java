package wps.spi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.diagnostics.Logger2;
import app.platform.BroadcastRegistry;

/**
 * An alarm receiver that relays received alarm broadcasts through the
 * {@code BroadcastRegistry}.
 *
 */
public class AlarmReceiver2 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The BroadcastRegistry is where ProtectedAlarmScheduler registers its receiver for the
        // alarm action.
        BroadcastRegistry.getInstance(context).dispatch(intent);
        Logger2.create("WPS.SPI.AlarmReceiver").debug("relaying alarm for: " + intent.getAction());
    }
}
