/*
 * Represents one located access point, keyed by its cellId address, on top of the location fields
 * of Location2, with an optional second altitude and an optional Neighbour extent. The two short
 * constructors leave altitude, datum and extent unset and mark the altitude type UNKNOWN, while
 * the long one sets them all. Ordering, equality and hashing all start from cellId, so records for
 * the same address group together when sorted.
 */
package positioning;

import app.config2.GeoFix;
import app.config2.Neighbour;
import app.wifi.MacAddress2;
import app.wifi.ScanEntry;

import java.util.Locale;

public final class CellLocation2 extends Location2 implements Comparable<CellLocation2>, ScanEntry {

    private final MacAddress2 cellId;
    private final boolean hasAltitude;
    private final double altitude2;
    private final Neighbour extent;

    public CellLocation2(MacAddress2 cellId, double latitude, double longitude, int radius, double gfc, Integer heading, Source source) {
        super(latitude, longitude, null, null, null, radius, gfc, heading, source, AltitudeType.UNKNOWN);
        this.cellId = cellId;
        this.hasAltitude = false;
        this.altitude2 = 0.0;
        this.extent = null;
    }

    public CellLocation2(MacAddress2 cellId, GeoFix fix, int radius, double gfc, Integer heading, Source source) {
        this(cellId, fix.getLatitude(), fix.getLongitude(), radius, gfc, heading, source);
    }

    public CellLocation2(MacAddress2 cellId, double latitude, double longitude, Double altitude, Datum datum,
                         int radius, double gfc, int heading, boolean hasAltitude, double altitude2, Neighbour extent,
                         Source source, AltitudeType altitudeType) {
        super(latitude, longitude, altitude, datum, null, radius, gfc, heading, source, altitudeType);
        this.cellId = cellId;
        this.hasAltitude = hasAltitude;
        this.altitude2 = altitude2;
        this.extent = extent;
    }

    @Override
    public int compareTo(CellLocation2 o) {
        if (o == null) {
            return -1;
        }
        int result = cellId.compareTo(o.cellId);
        if (result != 0) {
            return result;
        }
        if (this.hasCellRadius() && o.hasCellRadius()) {
            result = this.getCellRadius() - o.getCellRadius();
            if (result != 0) {
                return result;
            }
        }
        if (this.hasSpeed() && o.hasSpeed()) {
            return this.getSpeed() < o.getSpeed() ? -1 : (this.getSpeed()
                    > o.getSpeed() ? 1 : 0);
        }
        return 0;
    }

    public Neighbour getBounds() {
        return extent;
    }

    public double getAltitude2() {
        return altitude2;
    }

    public boolean hasAltitudeValue() {
        return hasAltitude;
    }

    @Override
    public boolean equals(Object o) {
        // Equality means compareTo returns 0, so same-address records that lack radius or speed on
        // either side count as equal.
        return o instanceof CellLocation2 && compareTo((CellLocation2) o) == 0;

    }

    @Override
    public int hashCode() {
        // Hashes on cellId alone, the first key that compareTo checks.
        return (int) cellId.getValue();
    }

    @Override
    public MacAddress2 getBssid() {
        return cellId;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the decimal point a dot whatever the device locale is.
        return String.format(Locale.ROOT, "(%s,[%s],%s,%s,cfn=%d,cfc=%f,extent=%d,altRef=%s,rtt=%s,bias=%.1f)",
                cellId, super.toString(), getSourceType(), getAltitudeType(), getCellRadius(),
                getSpeed(), getHeading(), getSource(), hasAltitudeValue(), getAltitude2());
    }

}
