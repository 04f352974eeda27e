/*
 * Plain value type for a circular area given by id, latitude, longitude and radius. It has no Gson
 * annotations, and TypedGeofence extends it.
 */
package app.config;

public class Geofence {

    private String id;
    private double latitude;
    private double longitude;
    private long radius;

    /**
     * Leaves id null and the numbers at zero.
     */
    public Geofence() {
    }


    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getRadius() {
        return radius;
    }

    /**
     * The printed label is "ExGeofence", not the class name.
     */
    @Override
    public String toString() {
        return "ExGeofence{" +
                "id='" + id + '\'' +
                ", lat=" + latitude +
                ", lon=" + longitude +
                ", radius=" + radius +
                '}';
    }


    /**
     * Stores the values exactly as given, with no range checks.
     */
    public Geofence(String id, double latitude, double longitude, long radius) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }
}
