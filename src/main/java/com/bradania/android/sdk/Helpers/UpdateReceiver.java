package com.bradania.android.sdk.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.utils.Logger;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Re-initializes the SDK on every broadcast received. A failure is logged and
            // reported, never thrown.
            BradaniaSDK.init(context);
        } catch (Exception e) {
            Logger.error(e);
            Logger.report(e, context);
        }
    }
}
