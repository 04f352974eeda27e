/*
 * Immutable record of one ranging measurement to a single BSSID. Because it implements ScanEntry
 * and Timed, ScanEntry.BSSID_ORDER can sort it alongside NetworkScanResult entries.
 */
package app.wifi;

import java.util.Locale;

import app.time.Timed;
import app.time.Timestamp;

/**
 * Results of range to a Wi-Fi device. Distances are in millimeters.
 */
public class RangingResult2 implements ScanEntry, Timed
{
    private final MacAddress2 bssid;
    /**
     * Two separate times are kept: this millisecond value is returned by getTimeMillis and printed
     * by toString, while identity is the Timestamp that getTimestamp returns for Timed.
     */
    private final long timestamp;
    private final Timestamp identity;

    private final int rssi;
    private final int distanceMm;
    private final int stdDevMm;
    /**
     * The count of successes is out of this many attempts; toString prints them as
     * successes/attempts, for example 7/8.
     */
    private final int attempts;
    private final int successes;

    public RangingResult2(MacAddress2 bssid, long timestamp, Timestamp identity,
                           int rssi, int distanceMm, int stdDevMm, int attempts, int successes)
    {
        this.bssid = bssid;
        this.timestamp = timestamp;
        this.identity = identity;
        this.rssi = rssi;
        this.distanceMm = distanceMm;
        this.stdDevMm = stdDevMm;
        this.attempts = attempts;
        this.successes = successes;
    }

    public int getRssi()
    {
        return rssi;
    }

    public int getDistanceMm()
    {
        return distanceMm;
    }

    public int getStdDevMm()
    {
        return stdDevMm;
    }

    public int getAttempts()
    {
        return attempts;
    }

    public int getSuccesses()
    {
        return successes;
    }

    // From Timed
    @Override
    public Timestamp getTimestamp()
    {
        return identity;
    }

    public long getTimeMillis()
    {
        return timestamp;
    }

    // From ScanEntry
    @Override
    public MacAddress2 getBssid()
    {
        return bssid;
    }

    @Override
    public String toString()
    {
        // Locale.ROOT keeps the numbers independent of the device locale; bssid prints through
        // MacAddress2.toString as twelve uppercase hex digits.
        return String.format(Locale.ROOT, "[%s %ddBm %d/%d %dmm (std dev %dmm) %d]",
                bssid, rssi, successes, attempts, distanceMm, stdDevMm, timestamp);
    }

}
