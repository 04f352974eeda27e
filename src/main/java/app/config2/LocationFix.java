/*
 * Extends a detailed location with a provider name, source timestamp, requested address, region
 * and other reply metadata, and classifies the fix by provider string and by its AP, cell, LAC and
 * satellite counts. The source timestamp is set directly or taken from the minimum wifi or cell
 * entry of a scan set, and applyDistanceBoost later widens the accuracy according to its age. The
 * match methods test whether the stored address satisfies a requested Address3, and ORDER ranks
 * fixes by their position fields.
 */
package app.config2;

import app.geo.CollectionUtils;
import app.scan2.ScanSet;
import app.wifi.NetworkScanResult;
import cell.CellMeasurement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import app.time.Timed;
import app.time.Timestamp;

public class LocationFix extends DetailedLocation implements Timed {

    /**
     * Time to live; hasTtl treats null, zero and negative values as absent.
     */
    private Long ttl;

    private String provider;

    private boolean smoothed;

    private Timestamp source2;

    private Address3 address2;

    private String region;

    /** The client IP the server saw, from a score reply. */
    private String ipAddress;

    private Long dwell;

    private String providerVariant;

    /**
     * Marked transient, so default Java serialization skips it.
     */
    public transient ScanSet response;

    /**
     * Nulls sort first. Otherwise it compares source timestamp, latitude, longitude, satellite
     * count, then altitude and speed, where a fix lacking the value sorts before one that has it,
     * and finally horizontal accuracy. Both source timestamps must be non-null.
     */
    public static final Comparator<LocationFix> ORDER = new Comparator<LocationFix>() {
        @Override
        public int compare(LocationFix lhs, LocationFix rhs) {
            if (lhs == rhs)
                return 0;
            if (lhs == null)
                return -1;
            if (rhs == null)
                return +1;
            int c;
            if ((c = lhs.getSource().compareTo(rhs.getSource())) != 0)
                return c;
            if ((c = Double.compare(lhs.getLatitude(), rhs.getLatitude())) != 0)
                return c;
            if ((c = Double.compare(lhs.getLongitude(), rhs.getLongitude())) != 0)
                return c;
            if ((c = lhs.getSatelliteCount() - rhs.getSatelliteCount()) != 0)
                return c;
            if (lhs.hasAltitude() != rhs.hasAltitude())
                return lhs.hasAltitude() ? +1 : -1;
            if (lhs.hasAltitude() && (c = Double.compare(lhs.getAltitude(), rhs.getAltitude())) != 0)
                return c;
            if (lhs.hasSpeed() != rhs.hasSpeed())
                return lhs.hasSpeed() ? +1 : -1;
            if (lhs.hasSpeed() && (c = Double.compare(lhs.getSpeed(), rhs.getSpeed())) != 0)
                return c;
            return lhs.getHorizontalAccuracy() - rhs.getHorizontalAccuracy();
        }
    };

    /**
     * Treats values closer than 0.000001 as equal, so 1.0000005 and 1.0 give 0, while 1.00001 and
     * 1.0 fall through to Double.compare.
     */
    public static final Comparator<Double> APPROX_DOUBLE_ORDER = new Comparator<Double>() {
        @Override
        public int compare(Double lhs, Double rhs) {
            if (Math.abs(lhs - rhs) < 0.000001)
                return 0;
            return Double.compare(lhs, rhs);
        }
    };

    private void setSourceAndTime(Timestamp source, long timeMs) {
        setSource(source);
        setFixTime(timeMs);
    }

    public Long getTtl() {
        return ttl;
    }

    public boolean hasTtl() {
        return ttl != null && ttl > 0;
    }

    public String getProvider() {
        return provider;
    }

    public boolean hasProvider() {
        return provider != null;
    }

    public Address3 getAddress2() {
        return address2;
    }

    public boolean hasAddress2() {
        return address2 != null;
    }

    public boolean hasRegion() {
        return region != null;
    }

    public String getRegion() {
        return region;
    }

    /**
     * Validity here is just whether a speed value is present.
     */
    public boolean isValidFix() {
        return hasSpeed();
    }

    /**
     * True if any one condition holds, e.g. two APs alone, or a network fix reporting accuracy 80.
     */
    public boolean isLowQuality() {
        return getApCount() > 1 || getSatelliteCount() > 3 || isLowConfidenceNetwork() || isLowConfidenceGps() || isUserProvider();
    }

    public boolean isCellBased() {
        // && binds tighter than ||, which gives three cases: provider skyhook_cell; a skyhook
        // network or cached fix with cells but no APs; or a GPS or network fix with accuracy of
        // 500 or more, e.g. a gps fix at 600.
        return "skyhook_cell".equals(provider) || isSkyhookNetworkProvider() && getCellCount() > 0 && getApCount() == 0 || (isGpsBased() || isNetworkProvider()) && getHorizontalAccuracy() >= 500;
    }

    public boolean isCoarse() {
        return isCellBased() || isWifiBased();
    }

    public boolean isGpsBased() {
        return isSkyhookGpsProvider() || isGpsProvider();
    }

    public boolean isLowConfidenceNetwork() {
        return isNetworkProvider() && getHorizontalAccuracy() < 100;
    }

    public boolean isLowConfidenceGps() {
        return isGpsBased() && getHorizontalAccuracy() < 50;
    }

    public boolean isNetworkProvider() {
        return "fused".equals(provider) || "network".equals(provider);
    }

    public boolean isWifiBased() {
        // True only when the LAC count is positive and the cell, AP and satellite counts are all
        // zero.
        return getLacCount() > 0 && getCellCount() == 0 && getApCount() == 0 && getSatelliteCount() == 0;
    }

    public boolean isGpsProvider() {
        return "gps".equals(provider);
    }

    public boolean isSkyhookGpsProvider() {
        return "skyhook_gps".equals(provider);
    }

    public boolean isSkyhookNetworkProvider() {
        return "skyhook_network".equals(provider) || "skyhook_cached".equals(provider);
    }

    public boolean isSmoothed() {
        return smoothed;
    }

    public Timestamp getSource() {
        return source2;
    }

    /** The source time, as Timed. */
    @Override
    public Timestamp getTimestamp() {
        return source2;
    }

    public boolean isExact() {
        // Requires a speed that is present and exactly 0.0, so a fix with no speed is never exact.
        return hasSpeed() && getSpeed() == 0.0;
    }

    public boolean isUserProvider() {
        return "user".equals(provider);
    }

    public boolean isWpsBased() {
        // Skyhook network or cached fixes count only when at least one AP contributed.
        return "skyhook_wps".equals(provider) || isSkyhookNetworkProvider() && getApCount() > 0;
    }

    public boolean isXpsProvider() {
        return "skyhook_xps".equals(provider);
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Uses the minimum wifi entry only when the scan has wifis and this fix counted APs, and
     * otherwise the minimum cell. With neither, the source and fix time stay as they were.
     */
    public void applyLocationResponse(ScanSet scanSet) {
        // sets source & recency from ScanSet
        if (!scanSet.getWifis().isEmpty() && getApCount() > 0) {
            NetworkScanResult nsr = CollectionUtils.min(scanSet.getWifis());
            setSourceAndTime(nsr.getTimestamp(), nsr.getTimeMillis());
        } else if (!scanSet.getCells().isEmpty()) {
            CellMeasurement cell = CollectionUtils.min(scanSet.getCells());
            setSourceAndTime(cell.getTimestamp(), cell.getTimeMillis());
        }
    }

    public void setSource(Timestamp source2) {
        this.source2 = source2;
    }

    /**
     * The no-lookup request is always satisfied, even without a stored address. Otherwise a stored
     * address is needed whose lookup equals the request, or is the full lookup when the limited
     * one is asked.
     */
    public boolean matchesLookup(StreetAddressLookup lookup) {
        if (lookup == StreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP)
            return true;
        if (!hasAddress2())
            return false;
        StreetAddressLookup address2Lookup = address2.lookup;
        if (address2Lookup == lookup)
            return true;
        // a limited lookup is also satisfied by a full one
        return lookup == StreetAddressLookup.WPS_LIMITED_STREET_ADDRESS_LOOKUP && address2Lookup == StreetAddressLookup.WPS_FULL_STREET_ADDRESS_LOOKUP;
    }

    public boolean matchesAddress(Address3 address2) {
        return matchesLookup(address2.lookup) && matchesTimeZone(address2.timeZone);
    }

    /**
     * Only a requested time zone adds a constraint; the stored address must then exist and carry
     * the time-zone flag.
     */
    public boolean matchesTimeZone(boolean requireTimeZone) {
        if (!requireTimeZone)
            return true;
        if (!hasAddress2())
            return false;
        return address2.timeZone == requireTimeZone;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    // widens the accuracy radius with the time elapsed since the fix, capped at the maximum HPE
    public void applyDistanceBoost(Timestamp now) {
        // Ages in the future count as zero. Example: accuracy 100 with 30000 ms elapsed adds 0.002
        // × 30000 = 60, giving 160 unless XpsConfig.getMaxHPE() is lower. Requires a source
        // timestamp.
        long elapsedTimeSinceLastFix = Math.max(source2.ageMillisFrom(now), 0L);
        double hpeFixBoostPerMs = 0.002;
        double maxHpeBoost = hpeFixBoostPerMs * elapsedTimeSinceLastFix;
        int hpe = getHorizontalAccuracy();
        hpe = (int)Math.round(Math.min(hpe + maxHpeBoost, XpsConfig.getMaxHPE()));
        setHorizontalAccuracy(hpe);
    }

    public void setAddress(Address3 address2) {
        this.address2 = address2;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public boolean hasDwell() {
        return dwell != null;
    }

    public Long getDwell() {
        return dwell;
    }

    public boolean hasProviderVariant() {
        return providerVariant != null;
    }

    public String getProviderVariant() {
        return providerVariant;
    }

    public void setSmoothed(boolean smoothed) {
        this.smoothed = smoothed;
    }

    @Override
    public String toString() {
        // Appends smoothed and the source's elapsed milliseconds after the base text, joined with
        // spaces.
        List<String> tokens = new ArrayList<String>();
        tokens.add(super.toString());
        if (isSmoothed())
            tokens.add("smoothed");
        if (hasSource())
            tokens.add(getSource().elapsedMillis() + "ms");
        return CollectionUtils.join(tokens, " ");
    }

    public boolean hasSource() {
        return source2 != null;
    }

    @Override
    public LocationFix clone() {
        return (LocationFix)super.clone();
    }

}
