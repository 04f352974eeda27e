package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradania.android.sdk.utils.Logger;
import com.bradania.android.sdk.utils.PreferencesStorage;

public class GlobalSDKStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Only the STATE action whose "state" extra equals "CW_START" is handled; anything
            // else is ignored. The null checks come first because getAction and getString may
            // return null.
            if (
                    intent != null && intent.getAction() != null &&
                    intent.getAction().contentEquals("com.bradania.android.sdk.STATE") &&
                    intent.getExtras() != null && intent.getExtras().getString("state", null) != null &&
                    intent.getExtras().getString("state", "").contentEquals("CW_START")
                    )
            {
                // Wall-clock time is stored, so any later comparison must also use
                // System.currentTimeMillis.
                long timestamp = System.currentTimeMillis();

                Logger.debug("GlobalSDKStateReceiver::onReceive(): CW_START"
                    + " | " + context.getPackageName()
                    + " | set: " + timestamp);

                PreferencesStorage
                    .getInstance(context.getApplicationContext())
                    .setWifiCareCollectStartTime(timestamp);
            }

        } catch (Exception e) {
            Logger.error(e);
            Logger.report(e, context);
        }
    }
}
