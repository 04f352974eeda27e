/*
 * Contract for one measurement module: it is fed location and subscription states, and callers
 * read getData(0) as a JSON string before appending into a record.
 */
package app.module;

import android.location.Location;

import org.json.JSONObject;

import app.subscription.SubscriptionState;

public interface MeasurementSource {

    Object getData(int type);

    void release();

    String getName();

    Location getLocation();

    void update(Location location, SubscriptionState... subscriptionStates);

    boolean isEnabled();

    void appendTo(JSONObject destination, boolean firstFlag, boolean secondFlag);

    void finish();
}
