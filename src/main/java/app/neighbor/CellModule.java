package app.neighbor;

import android.content.Context;

import org.json.JSONObject;

import app.subscription.SubscriptionState;
import app.util.NetworkUtils;

/**
 * Ticks each subscription spent on each network generation, e.g. "tim_4G", and the last network
 * type name.
 */
public class CellModule extends SubscriptionModule {

    public CellModule(Context context) {
        super(context, "Cell");
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws Exception {
        if (state.networkType == 0) return; // NETWORK_TYPE_UNKNOWN

        count(values, "tim_" + NetworkUtils.getGeneration(state.networkType));
        values.put("NetworkTypeName", NetworkUtils.networkTypeName(state.networkType));
    }
}
