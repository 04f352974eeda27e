package app.neighbor;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import app.subscription.SubscriptionState;

/**
 * Ticks each subscription had mobile data connected, and ticks with data moving on it.
 */
public class DataUsageModule extends SubscriptionModule {

    public DataUsageModule(Context context) {
        super(context, "DataUsage");
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws Exception {
        TelephonyManager tm = telephony(state);
        if (tm == null) return;

        if (tm.getDataState() == TelephonyManager.DATA_CONNECTED)
            count(values, "data_conn_tim");

        int activity = tm.getDataActivity();
        if (activity != TelephonyManager.DATA_ACTIVITY_NONE && activity != TelephonyManager.DATA_ACTIVITY_DORMANT)
            count(values, "data_act_tim");
    }
}
