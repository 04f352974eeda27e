/*
 * Adds a type string to Geofence; its only constructor requires all five values.
 */
package app.config;

public class TypedGeofence extends Geofence{
    private String type;

    public TypedGeofence(String id, double latitude, double longitude, long radius, String type) {
        super(id, latitude, longitude, radius);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
