/*
 * Runs SpeedProbe's launch test whenever this receiver fires, and logs any exception through
 * EDebug instead of letting it leave onReceive.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.speedcheck.SpeedProbe;

import com.bradania.android.sdk.Public.EDebug;

/**
 * Initialises the SDK when the update broadcast is received.
 */

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The catch keeps an SDK failure from escaping into the broadcast delivery of the app's
        // process.
        try {
            EDebug.l("UpdateReceiver:onReceive(): init SDK");
            SpeedProbe.runLaunchTest(context);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }
}
