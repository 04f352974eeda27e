package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.bradania.android.sdk.recognition.ActivityTypeNames;
import com.bradania.android.sdk.utils.Logger;
import app.util.NetworkUtils;

/**
 * Receives updates about activity transitions
 */
public class ActivityTransitionReceiver extends BroadcastReceiver {

    /**
     * Each transition event is sent as its own "ARE" state bundle. Exceptions are logged and
     * swallowed, so a bad intent cannot crash the receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Broadcasts that carry no transition data are ignored.
            if (ActivityTransitionResult.hasResult(intent)) {
                ActivityTransitionResult transitionResult =
                        ActivityTransitionResult.extractResult(intent);
                for (ActivityTransitionEvent event : transitionResult.getTransitionEvents()) {
                    Logger.debug("ActivityTransitionReceiver::onReceive(): " + ActivityTypeNames.nameOf(event.getActivityType()) + " | " + event.toString());

                    Bundle extras = new Bundle();
                    extras.putString("state", "ARE");
                    extras.putInt("at", event.getActivityType()); // Activity type
                    extras.putInt("tt", event.getTransitionType()); // Transition type
                    // This is time since boot, not wall-clock time, so it can only be compared
                    // with other elapsed-realtime values.
                    extras.putLong("ertn", event.getElapsedRealTimeNanos()); // Elapsed time in nanos

                    NetworkUtils.sendStateBroadcast(context.getApplicationContext(), extras);

                }
            }
        } catch (Exception e) { Logger.error(e); }
    }
}
