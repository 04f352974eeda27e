package app.neighbor;

import android.content.Context;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;

import app.subscription.SubscriptionState;

/**
 * The track of the interval: each new location as [latitude, longitude, accuracy, time] and the
 * distance between them in metres.
 */
public class LocationHistoryModule extends SubscriptionModule {

    public LocationHistoryModule(Context context) {
        super(context, "LocationHistory");
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws Exception {
        Location location = getLocation();
        if (location == null) return;

        JSONArray track = values.optJSONArray("Locations");
        if (track == null) {
            track = new JSONArray();
            values.put("Locations", track);
        }

        if (track.length() > 0) {
            JSONArray last = track.getJSONArray(track.length() - 1);
            if (last.getLong(3) == location.getTime()) return;

            float[] distance = new float[1];
            Location.distanceBetween(last.getDouble(0), last.getDouble(1),
                    location.getLatitude(), location.getLongitude(), distance);
            values.put("Distance", Math.round(values.optDouble("Distance", 0) + distance[0]));
        }

        track.put(new JSONArray()
                .put(location.getLatitude())
                .put(location.getLongitude())
                .put(location.getAccuracy())
                .put(location.getTime()));
    }
}
