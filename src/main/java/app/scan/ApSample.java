/*
 * Holds one access point observation: a position inherited from GeoFix, the BSSID, signal values,
 * a distance, channel, frequency, an optional neighbour quality record and a timestamp.
 * Package-private setters let code in this package revise distance, rssi, channel and strength
 * after construction, while source, quality and timestamp stay fixed. The threshold check compares
 * strength, not rssi, against per-band minimums that are read from configuration when the class
 * loads. The fraction getters fall back to zero when quality data is missing.
 */
package app.scan;

import app.config2.GeoFix;
import app.config2.Neighbour;
import app.config2.XpsConfig;
import app.wifi.MacAddress2;
import app.wifi.ScanEntry;
import app.signal.Measured;
import app.time.Timed;
import app.time.Timestamp;

import java.util.Locale;

/**
 * Represents a <b>WiFi</b> access point scan entry.
 */
public class ApSample extends GeoFix implements ScanEntry, Timed, Measured {

    // minimum signal strengths per band, read once from configuration
    public static final int threshold24 = XpsConfig.getMinRssi24g();
    public static final int threshold5 = XpsConfig.getMinRssi5g();

    private final MacAddress2 source;
    private int rssi, channel;
    private double distance;
    private final Neighbour quality;
    private int frequency, strength;
    private final Timestamp timestamp;

    public ApSample(MacAddress2 source, double latitude, double longitude, int rssi,
                    double distance, Integer channel, Neighbour quality, int frequency, int strength,
                    Timestamp timestamp) {

        super(latitude, longitude);
        this.source = source;
        this.rssi = rssi;
        this.distance = distance;
        // A null channel is stored as 0.
        this.channel = channel == null ? 0 : channel;
        this.quality = quality;
        this.frequency = frequency;
        this.strength = strength;
        this.timestamp = timestamp;
    }

    void setDistance(double distance) {
        this.distance = distance;
    }

    void setRssi(int rssi) {
        this.rssi = rssi;
    }

    void setChannel(int channel) {
        this.channel = channel;
    }

    void setStrength(int strength) {
        this.strength = strength;
    }

    public double getDistance() {
        return distance;
    }

    public Neighbour getQuality() {
        return quality;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean hasQuality() {
        return quality != null;
    }

    public int getChannel() {
        return channel;
    }

    public int getStrength() {
        return strength;
    }

    @Override
    public float getFraction() {
        return hasQuality() ? quality.getFraction() : 0;
    }

    /**
     * For example, a frequency of 2437 falls in 2400 to 2499 and is checked against threshold24,
     * while 5180 falls in 5000 to 5899 and is checked against threshold5. Both upper bounds are
     * exclusive.
     */
    @Override
    public boolean isAboveThreshold() {
        // frequencies outside the 2.4 GHz and 5 GHz bands are never above threshold
        if (this.frequency >= 2400 && frequency < 2500)
            return this.strength >= threshold24;
        else if (this.frequency >= 5000 && frequency < 5900)
            return this.strength >= threshold5;
        else
            return false;
    }

    @Override
    public Timestamp getTimestamp() {
        return timestamp;
    }

    @Override
    public float getBeaconFraction() {
        // Zero unless both a quality record and its beacon are present.
        return hasQuality() && quality.hasBeacon() ? quality.getBeacon().getFraction() : 0;
    }

    @Override
    public MacAddress2 getBssid() {
        return source;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps a dot as the decimal separator of the one-decimal distance, whatever
        // the default locale is.
        return String.format(Locale.ROOT, "(%s,%s,%d,%.1f,%d,%s,%d,%d)",
                this.source, super.toString(), this.rssi, this.distance, this.channel, this.quality, this.frequency, this.strength);
    }

}
