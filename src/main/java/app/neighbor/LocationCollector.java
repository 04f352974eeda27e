package app.neighbor;

import android.content.Context;
import android.location.Location;

import java.util.HashMap;

import org.json.JSONObject;

import app.subscription.SubscriptionState;
import app.util.LocationUtils;

/**
 * Where and when a subscription's state changed. PassiveMeasurementThread hands each change in
 * through update(Location, SubscriptionState); the regular ticks only keep the location.
 */
public class LocationCollector extends SubscriptionModule {

    private final HashMap<Integer, SubscriptionState> changes = new HashMap<>();

    public LocationCollector(Context context) {
        super(context, "LocationCollector");
    }

    public void update(Location location, SubscriptionState changed) {
        if (changed == null) return;
        synchronized (changes) {
            changes.put(changed.subscriptionId, new SubscriptionState(changed));
        }
        update(location, new SubscriptionState[]{changed});
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws Exception {
        SubscriptionState changed;
        synchronized (changes) {
            changed = changes.remove(state.subscriptionId);
        }
        if (changed == null) return;

        count(values, "state_changes");
        values.put("ChangeTimestamp", System.currentTimeMillis());
        values.put("ChangeState", changed.state);
        values.put("ChangeNetworkType", changed.networkType);
        values.put("ChangeLocation", LocationUtils.convertLocationToJson(getLocation()));
    }
}
