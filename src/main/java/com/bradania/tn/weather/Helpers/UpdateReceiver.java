/*
 * On any broadcast it receives, re-arms the hourly AlarmReceiver schedule and then initializes
 * BradaniaSDK; the alarm comes first so it is set even if init throws, and exceptions are only
 * reported.
 */
package com.bradania.tn.weather.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.tn.weather.utils.Logger;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AlarmReceiver.setAlarm(context);
            BradaniaSDK.init(context);
        } catch (Exception e) {
            Logger.reportError(e, context);
        }
    }
}
