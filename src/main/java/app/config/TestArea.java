package app.config;

import json.Exposed;
import json.JsonKey;

/**
 * Circle read from a job's testAreas. It has the same fields as IgnoreArea but is a separate type.
 */
public class TestArea {

    @JsonKey("latitude")
    @Exposed
    private double latitude;

    @JsonKey("longitude")
    @Exposed
    private double longitude;

    @JsonKey("radius")
    @Exposed
    private long radius;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getRadius() {
        return radius;
    }
}
