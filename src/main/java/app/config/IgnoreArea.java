package app.config;

import json.Exposed;
import json.JsonKey;

/**
 * Circle read from a job's ignoreAreas. It has the same shape as TestArea.
 */
public class IgnoreArea {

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
