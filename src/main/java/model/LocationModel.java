package model;

import android.location.Location;

/**
 * A location in a form Gson can store: coordinates, accuracy, time and provider.
 */
public class LocationModel {

    public double lat;
    public double lon;
    public float acc;
    public long time;
    public String provider;

    public static LocationModel fromLocation(Location location) {
        LocationModel model = new LocationModel();
        model.lat = location.getLatitude();
        model.lon = location.getLongitude();
        model.acc = location.getAccuracy();
        model.time = location.getTime();
        model.provider = location.getProvider();
        return model;
    }

    public Location toLocation() {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(acc);
        location.setTime(time);
        return location;
    }
}
