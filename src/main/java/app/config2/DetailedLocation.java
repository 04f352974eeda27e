/*
 * Extends GeoFix with optional accuracy, motion, counter, address, place and neighbour data
 * attached to a location result. Each optional value is a boxed field left null until its setter
 * runs; the has methods test for null and the getters return 0 for unset numbers, so a stored 0
 * and a missing value differ only through the has methods. toString combines the set values into
 * one line, and clone copies the address and neighbour objects while sharing the rest.
 */
package app.config2;

import app.geo.CollectionUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DetailedLocation extends GeoFix implements Cloneable
{
    public boolean hasAddress()
    {
        return address != null;
    }

    public boolean hasPlace()
    {
        return place != null;
    }

    public boolean hasVerticalAccuracy()
    {
        return verticalAccuracy != null;
    }

    public boolean hasNeighbour()
    {
        return neighbour != null;
    }

    /**
     * Missing latitude or longitude counts as a zero position, as does the exact point 0.0, 0.0.
     */
    public boolean isZeroPosition()
    {
        return !hasLatitude() || !hasLongitude() ||
                (getLatitude() == 0.0 && getLongitude() == 0.0);
    }

    public void setAgl(double agl)
    {
        this.agl = agl;
    }

    public void setAglAccuracy(double aglAccuracy)
    {
        this.aglAccuracy = aglAccuracy;
    }

    public void setHeading(double heading)
    {
        this.heading = heading;
    }

    public void setHeadingAccuracy(double headingAccuracy)
    {
        this.headingAccuracy = headingAccuracy;
    }

    public void setElevation(double elevation)
    {
        this.elevation = elevation;
    }

    /**
     * Stores a read-only view of the given map; later changes to that map still show through it,
     * and a null map throws NullPointerException.
     */
    public void setExtras(Map<String, ?> extras)
    {
        this.extras = Collections.unmodifiableMap(extras);
    }

    public void setHorizontalAccuracy(int horizontalAccuracy)
    {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    /**
     * The place Route and the extras map are shared between original and copy; only address and
     * neighbour get their own clones.
     */
    @Override
    public DetailedLocation clone()
    {
        try
        {
            DetailedLocation loc = (DetailedLocation) super.clone();

            if (address != null)
                loc.address = address.clone();

            // Neighbour's clone is shallow, so its Beacon stays shared with the original.
            if (neighbour != null)
                loc.neighbour = neighbour.clone();

            return loc;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void setHistoricalCount(int historicalCount)
    {
        this.historicalCount = historicalCount;
    }

    /**
     * Unset returns 0; check hasAgl to tell it apart from a stored zero.
     */
    public double getAgl()
    {
        return hasAgl() ? agl : 0;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public double getAglAccuracy()
    {
        return hasAglAccuracy() ? aglAccuracy : 0;
    }

    public void setApCount(int apCount)
    {
        this.apCount = apCount;
    }

    public double getHeading()
    {
        return hasHeading() ? heading : 0;
    }

    public void setCellCount(int cellCount)
    {
        this.cellCount = cellCount;
    }

    public double getHeadingAccuracy()
    {
        return hasHeadingAccuracy() ? headingAccuracy : 0;
    }

    public void setLacCount(int lacCount)
    {
        this.lacCount = lacCount;
    }

    public void setSatelliteCount(int satelliteCount)
    {
        this.satelliteCount = satelliteCount;
    }

    public void setScore(float score)
    {
        this.score = score;
    }

    public int getHorizontalAccuracy()
    {
        return hasHorizontalAccuracy() ? horizontalAccuracy : 0;
    }

    public void setAge(long age)
    {
        this.age = age;
    }

    public void setSpeed(double speed)
    {
        this.speed = speed;
    }

    public int getHistoricalCount()
    {
        return hasHistoricalCount() ? historicalCount : 0;
    }

    public void setSpeedAccuracy(double speedAccuracy)
    {
        this.speedAccuracy = speedAccuracy;
    }

    public int getApCount()
    {
        return hasApCount() ? apCount : 0;
    }

    public void setAddress(Address2 address)
    {
        this.address = address;
    }

    public void setPlace(Route place)
    {
        this.place = place;
    }

    public int getCellCount()
    {
        return hasCellCount() ? cellCount : 0;
    }

    public void setVerticalAccuracy(float verticalAccuracy)
    {
        this.verticalAccuracy = verticalAccuracy;
    }

    public void setNeighbour(Neighbour neighbour)
    {
        this.neighbour = neighbour;
    }

    public int getLacCount()
    {
        return hasLacCount() ? lacCount : 0;
    }

    public void setIp(boolean ip)
    {
        this.ip = ip;
    }

    public int getSatelliteCount()
    {
        return hasSatelliteCount() ? satelliteCount : 0;
    }

    public boolean isIp()
    {
        return ip;
    }

    public float getScore()
    {
        return hasScore() ? score : 0;
    }

    public long getAge()
    {
        return hasAge() ? age : 0;
    }

    public double getSpeed()
    {
        return hasSpeed() ? speed : 0;
    }

    public double getSpeedAccuracy()
    {
        return hasSpeedAccuracy() ? speedAccuracy : 0;
    }

    public Address2 getAddress()
    {
        return address;
    }

    public Route getPlace()
    {
        return place;
    }

    public float getVerticalAccuracy()
    {
        return hasVerticalAccuracy() ? verticalAccuracy : 0;
    }

    public Neighbour getNeighbour()
    {
        return neighbour;
    }

    public boolean hasAgl()
    {
        return agl != null;
    }

    public boolean hasAglAccuracy()
    {
        return aglAccuracy != null;
    }

    public boolean hasHeading()
    {
        return heading != null;
    }

    public boolean hasHeadingAccuracy()
    {
        return headingAccuracy != null;
    }

    public boolean hasElevation()
    {
        return elevation != null;
    }

    /**
     * An empty map counts as no extras, so toString prints nothing for it.
     */
    public boolean hasExtras()
    {
        return extras != null && !extras.isEmpty();
    }

    public boolean hasHorizontalAccuracy()
    {
        return horizontalAccuracy != null;
    }

    public boolean hasHistoricalCount()
    {
        return historicalCount != null;
    }

    public boolean hasApCount()
    {
        return apCount != null;
    }

    public boolean hasCellCount()
    {
        return cellCount != null;
    }

    public boolean hasLacCount()
    {
        return lacCount != null;
    }

    public boolean hasSatelliteCount()
    {
        return satelliteCount != null;
    }

    public boolean hasScore()
    {
        return score != null;
    }

    public boolean hasAge()
    {
        return age != null;
    }

    public boolean hasSpeed()
    {
        return speed != null;
    }

    public boolean hasSpeedAccuracy()
    {
        return speedAccuracy != null;
    }

    /**
     * Example: latitude 1.5, longitude 2.25, horizontal accuracy 30, apCount 4 and ip set gives
     * "1.5000000, 2.2500000 +/-30m (4 aps, +IP)".
     */
    @Override
    public String toString()
    {
        // Coordinates are always printed, as 0.0000000 when unset.
        List<Object> tokens = new ArrayList<>();

        tokens.add(format("%.7f, %.7f", getLatitude(), getLongitude()));

        if (hasHorizontalAccuracy())
        {
            tokens.add(format("+/-%dm", getHorizontalAccuracy()));
        }

        if (hasScore())
        {
            tokens.add(format(" %.1f/10.0", getScore()));
        }

        // Counters are gathered separately so they appear together in one parenthesised,
        // comma-separated group, and only if at least one is present.
        List<Object> counters = new ArrayList<>();
        if (hasApCount())
        {
            counters.add(format("%d aps", getApCount()));
        }
        if (hasSatelliteCount())
        {
            counters.add(format("%d sats", getSatelliteCount()));
        }
        if (hasCellCount())
        {
            counters.add(format("%d cells", getCellCount()));
        }
        if (hasLacCount())
        {
            counters.add(format("%d lac", getLacCount()));
        }
        if (hasHistoricalCount())
        {
            counters.add(format("%d historical", getHistoricalCount()));
        }
        if (isIp())
        {
            counters.add("+IP");
        }
        if (!counters.isEmpty())
        {
            tokens.add(format("(%s)", CollectionUtils.join(counters, ", ")));
        }

        if (hasAge())
        {
            tokens.add(format("%ds", getAge()));
        }

        // Speed accuracy is printed only beside a speed; an accuracy without a speed is left out,
        // and the same holds for heading, altitude and agl below.
        if (hasSpeed())
        {
            tokens.add(format("%.2fm/s", getSpeed()));

            if (hasSpeedAccuracy())
                tokens.add(format("(+/-%.2f)", getSpeedAccuracy()));
        }

        if (hasHeading())
        {
            tokens.add(format("%.1fdeg", getHeading()));

            if (hasHeadingAccuracy())
                tokens.add(format("(+/-%.1f)", getHeadingAccuracy()));
        }

        // Altitude comes from GeoFix, while its vertical accuracy is held in this class.
        if (hasAltitude())
        {
            tokens.add(format("alt %.1fm", getAltitude()));

            if (hasVerticalAccuracy())
                tokens.add(format("(+/-%.1f)", getVerticalAccuracy()));
        }

        if (hasAgl())
        {
            tokens.add(format("agl %.1fm", getAgl()));

            if (hasAglAccuracy())
                tokens.add(format("(+/-%.1f)", getAglAccuracy()));
        }

        if (hasElevation())
        {
            tokens.add(format("elevation %.1fm", getElevation()));
        }

        if (hasPlace())
            tokens.add(getPlace().toString());

        if (hasNeighbour())
            tokens.add(getNeighbour().toString());

        if (hasExtras())
            tokens.add("extras=" + getExtras());

        return CollectionUtils.join(tokens, " ");
    }

    public double getElevation()
    {
        return hasElevation() ? elevation : 0;
    }

    public Map<String, ?> getExtras()
    {
        return extras;
    }

    /**
     * Boxed types let null mean not set; every has method tests against null.
     */
    private Address2 address;
    private Integer historicalCount;
    private Route place;
    private Neighbour neighbour;
    private String source;
    private Float verticalAccuracy;
    private Double elevation;
    private Double aglAccuracy;
    private Double speed;
    private Integer cellCount;
    private Map<String, ?> extras;
    private Float score;
    private Double heading;
    private Integer satelliteCount;
    /**
     * Primitive flag, so it defaults to false and has no separate has method.
     */
    private boolean ip;
    private Integer lacCount;
    private Integer horizontalAccuracy;
    private Integer apCount;
    private Double headingAccuracy;
    private Long age;
    private Double speedAccuracy;
    private Double agl;
}
