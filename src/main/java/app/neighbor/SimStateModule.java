package app.neighbor;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import app.subscription.SubscriptionState;

/**
 * SIM card state of each subscription: the last state read, its operator and country, and the
 * ticks the SIM was not ready.
 */
public class SimStateModule extends SubscriptionModule {

    public SimStateModule(Context context) {
        super(context, "SimState");
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws Exception {
        TelephonyManager tm = telephony(state);
        if (tm == null) return;

        int simState = tm.getSimState();
        values.put("SimState", simState);
        values.put("SimOperator", tm.getSimOperator());
        values.put("SimCountryIso", tm.getSimCountryIso());
        if (simState != TelephonyManager.SIM_STATE_READY)
            count(values, "sim_not_ready_tim");
    }
}
