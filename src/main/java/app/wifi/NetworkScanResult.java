package app.wifi;

import app.geo.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import app.time.Durations;
import app.time.Timed;
import app.time.Timestamp;

/**
 * Describes a Wi-Fi network.
 *
 * <p>Note that {@link #compareTo} and <code>equals</code> consider only the
 * {@link #getBssid() BSSID} and the {@link #getTimestamp() identity}.
 */
public class NetworkScanResult implements Comparable<NetworkScanResult>, ScanEntry, Timed
{
    private final MacAddress2 bssid;
    private final Timestamp identity;
    private final int primaryChannel;
    private final int centerChannel;
    private final int secondaryChannel;
    private final long timestamp;
    private final String ssid;
    private final boolean connected;
    private final boolean rttSupported;

    /**
     * Constructs the object, converting the SSID to null if it is longer than 32 characters.
     */
    public NetworkScanResult(MacAddress2 bssid, int primaryChannel, long timestamp,
                             Timestamp identity, String ssid, int centerChannel, int secondaryChannel,
                             boolean connected)
    {
        // rttSupported defaults to false.
        this(bssid, primaryChannel, timestamp, identity, ssid, centerChannel, secondaryChannel,
                connected, false);
    }

    /**
     * Constructs the object, converting the SSID to null if it is longer than 32 characters.
     */
    public NetworkScanResult(MacAddress2 bssid, int primaryChannel, long timestamp,
                             Timestamp identity, String ssid, int centerChannel, int secondaryChannel,
                             boolean connected, boolean rttSupported)
    {
        this.bssid = bssid;
        this.primaryChannel = primaryChannel;
        this.timestamp = timestamp;
        this.identity = identity;
        // SSIDs longer than 32 characters become null; an empty SSID is kept here but omitted by
        // toString.
        this.ssid = (ssid == null || ssid.length() > 32) ? null : ssid;
        this.centerChannel = centerChannel;
        this.secondaryChannel = secondaryChannel;
        this.connected = connected;
        this.rttSupported = rttSupported;
    }

    /**
     * Compares first on bssid, then on identity.
     */
    @Override
    public int compareTo(NetworkScanResult other)
    {
        // bssid must be non-null here and in hashCode.
        int cmp = bssid.compareTo(other.bssid);

        // When either identity is null, results with the same BSSID compare equal whatever the
        // other identity is.
        if (cmp != 0)
        {
            return cmp;
        }
        else if (identity != null && other.identity != null)
        {
            cmp = identity.compareTo(other.identity);
            if (cmp != 0)
            {
                return cmp;
            }
        }

        return 0;
    }

    /**
     * Compares bssid and identity. The rest of the fields are not used.
     */
    @Override
    public boolean equals(Object other)
    {
        // Delegates to compareTo, so SSID, channels, timestamp and flags never affect equality.
        return other instanceof NetworkScanResult && compareTo((NetworkScanResult)other) == 0;
    }

    // From Timed
    @Override
    public Timestamp getTimestamp()
    {
        return identity;
    }

    @Override
    public int hashCode()
    {
        // Uses the usual 17 seed and 37 multiplier. Identity is left out: equals ignores it when
        // either side has none.
        int hash = 37 * 17 + bssid.hashCode();

        return hash;
    }

    // From ScanEntry
    @Override
    public MacAddress2 getBssid()
    {
        return bssid;
    }

    public int getPrimaryChannel()
    {
        return primaryChannel;
    }

    public String getSsid()
    {
        return ssid;
    }

    /**
     * Returns the time at which this result was obtained.
     */
    public long getTimeMillis()
    {
        return timestamp;
    }

    /**
     * Returns true if there is a secondary channel defined.
     */
    public boolean hasSecondaryChannel()
    {
        // A value of zero or below means no secondary channel; the center channel uses the same
        // rule.
        return secondaryChannel > 0;
    }

    /**
     * Returns the secondary channel associated with this entry.
     *
     * @see #hasSecondaryChannel()
     */
    public int getSecondaryChannel()
    {
        return secondaryChannel;
    }

    /**
     * Returns true if there is a center channel associated with this entry.
     */
    public boolean hasCenterChannel()
    {
        return centerChannel > 0;
    }

    /**
     * Returns the center channel associated with this entry.
     *
     * @see #hasCenterChannel()
     */
    public int getCenterChannel()
    {
        return centerChannel;
    }

    /**
     * Returns whether the scanning device is connected to this AP.
     */
    public boolean isConnected()
    {
        return connected;
    }

    public boolean isRttSupported()
    {
        return rttSupported;
    }

    @Override
    public String toString()
    {
        // BSSID and primary channel always appear; every other part is added only when set, so
        // positions in the output vary.
        List<String> components = new ArrayList<>();
        components.add(getBssid().toString());
        if (ssid != null && !ssid.isEmpty())
        {
            components.add(ssid);
        }
        components.add(Integer.toString(getPrimaryChannel()));

        if (hasCenterChannel())
        {
            components.add(Integer.toString(getCenterChannel()));
        }

        if (hasSecondaryChannel())
        {
            components.add(Integer.toString(getSecondaryChannel()));
        }

        long timestamp = getTimeMillis();
        // A zero or negative timestamp is treated as unset and left out.
        if (timestamp > 0)
        {
            components.add(Long.toString(timestamp));
        }

        Timestamp identity = getTimestamp();
        if (identity != null) {
            components.add(Durations.format(identity.elapsedMillis()));
        }

        if (isConnected()) {
            components.add("connected");
        }

        if (isRttSupported()) {
            components.add("rtt");
        }

        return String.format("[%s]", CollectionUtils.join(components, " "));
    }
}
