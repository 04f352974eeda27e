/*
 * On device boot, reschedules the SDK alarm through AlarmReceiver.setAlarm2 and then runs
 * SpeedProbe's launch test. Each step has its own try, so a failure in the first does not stop the
 * second.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.speedcheck.SpeedProbe;

import com.bradania.android.sdk.Workers.AlarmReceiver;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            AlarmReceiver.setAlarm2(context);
        } catch (Exception e) {
            // nothing to do here
        }

        try {
            SpeedProbe.runLaunchTest(context);
        } catch (Exception e) {
            // nothing to do here
        }

    }

}
