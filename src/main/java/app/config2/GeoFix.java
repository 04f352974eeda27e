/*
 * Base location value holding optional latitude, longitude, altitude and fix time in boxed fields;
 * has methods test for presence, getters return 0 when absent, and toString prints the set parts
 * in a locale-independent form.
 */
package app.config2;

import app.geo.CollectionUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoFix implements Serializable
{
    protected GeoFix() {}

    /**
     * Formats with Locale.ROOT so decimal separators stay a point whatever the device locale;
     * DetailedLocation uses it for all its tokens.
     */
    protected static String format(String fmt, Object... args)
    {
        return String.format(Locale.ROOT, fmt, args);
    }

    public double getLongitude()
    {
        return hasLongitude() ? longitude : 0;
    }

    /**
     * Returns 0 both when the time is unset and when it is not positive, matching hasFixTime.
     */
    public long getFixTime()
    {
        return hasFixTime() ? fixTime : 0L;
    }

    public boolean hasAltitude()
    {
        return altitude != null;
    }

    public boolean hasLatitude()
    {
        return latitude != null;
    }

    public boolean hasLongitude()
    {
        return longitude != null;
    }

    /**
     * Zero or negative times count as absent, so setFixTime(0) leaves hasFixTime false.
     */
    public boolean hasFixTime()
    {
        return fixTime != null && fixTime > 0;
    }

    public void setAltitude(double altitude)
    {
        this.altitude = altitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public void setFixTime(long fixTime)
    {
        this.fixTime = fixTime;
    }

    public double getAltitude()
    {
        return hasAltitude() ? altitude : 0;
    }

    public double getLatitude()
    {
        return hasLatitude() ? latitude : 0;
    }

    public GeoFix(double latitude, double longitude)
    {
        setLatitude(latitude);
        setLongitude(longitude);
    }

    @Override
    public String toString()
    {
        List<Object> tokens = new ArrayList<>();

        tokens.add(format("%.7f, %.7f", getLatitude(), getLongitude()));

        if (hasAltitude())
            tokens.add(format("%.1fm alt", getAltitude()));

        if (hasFixTime())
            tokens.add(format("%dms", getFixTime()));

        return CollectionUtils.join(tokens, " ");
    }

    /**
     * Null means the value was never set; setters box the primitive argument.
     */
    private Double latitude;
    private Double longitude;
    private Double altitude;
    private Long fixTime;
}
