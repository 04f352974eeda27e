/*
 * Base for located records: a GeoFix position plus optional source, altitude type, cell radius,
 * speed, heading, datum and accuracy, each null when not supplied. Numeric inputs are bounded when
 * the object is built, and the has methods report which optional values exist.
 */
package positioning;

import app.config2.GeoFix;
import app.geo.MathUtils;

public abstract class Location2 extends GeoFix {

    private final Source source;
    private final AltitudeType altitudeType;
    private final Integer cellRadius;
    private final Double speed;
    private final Integer heading;
    private final Datum bearing;
    private final Integer accuracy;

    public Location2(double latitude, double longitude, Double altitude, Datum bearing, Integer accuracy,
                     Integer radius, Double gfc, Integer heading, Source source, AltitudeType altitudeType) {
        super(latitude, longitude);

        this.source = source;
        this.altitudeType = altitudeType;
        this.accuracy = accuracy;
        // Radius, speed and heading pass through MathUtils with bounds 18 to 49, 1/6 to 0.5 and 0
        // to 450; a null input stays null rather than becoming a bound.
        this.cellRadius = (radius != null) ? MathUtils.clampInt(radius, 18, 49) : null;
        this.speed = (gfc != null) ? MathUtils.clamp(gfc, 0.16666666666666666, 0.5) : null;
        this.heading = (heading != null) ? MathUtils.clampInt(heading, 0, 450) : null;

        // A datum is kept only together with an altitude; when altitude is null the datum passed
        // in is dropped.
        if (altitude != null) {
            setAltitude(altitude);
            this.bearing = bearing;
        } else {
            this.bearing = null;
        }
    }

    /**
     * Returns the Datum field; the Source enum comes from getSourceType instead.
     */
    public Datum getSource() {
        return bearing;
    }

    public Double getSpeed() {
        return speed;
    }

    public Integer getCellRadius() {
        return cellRadius;
    }

    public Integer getAccuracy() {
        return accuracy;
    }

    public Integer getHeading() {
        return heading;
    }

    public Source getSourceType() {
        return source;
    }

    public AltitudeType getAltitudeType() {
        return altitudeType;
    }

    public boolean hasSpeed() {
        return this.speed != null;
    }

    public boolean hasCellRadius() {
        return this.cellRadius != null;
    }

    public boolean hasAccuracy() {
        return this.accuracy != null;
    }

    public boolean hasHeading() {
        return this.heading != null;
    }

    public static enum Source {
        UNKNOWN,
        HQ,
        LQ,
        VLQ,
        USER,
        VENUE
    }

    public static enum AltitudeType {
        UNKNOWN,
        HQ,
        MQ,
        LQ
    }

    public static enum Datum {
        WGS84,
        MSL,
        AGL,
        FLOOR
    }

}
