/*
 * Holds one pressure value with its uncertainty and timestamp. Ordering, equality and hashing all
 * use only the timestamp, so two readings taken at the same moment with different pressures count
 * as equal, and ScanSet.sameBaro treats them as the same reading.
 */
package app.baro;

import java.util.Locale;

import app.time.Durations;
import app.time.Timed;
import app.time.Timestamp;

public class BaroReading implements Comparable<BaroReading>, Timed {

    public final Timestamp timestamp;
    public final double pressure;
    public final double uncertainty;

    public BaroReading(double pressure, double uncertainty, Timestamp timestamp) {
        this.pressure = pressure;
        this.uncertainty = uncertainty;
        this.timestamp = timestamp;
    }

    @Override
    public int compareTo(BaroReading other) {
        return timestamp.compareTo(other.timestamp);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaroReading && compareTo((BaroReading) o) == 0;
    }

    @Override
    public Timestamp getTimestamp() {
        return timestamp;
    }

    @Override
    public int hashCode() {
        return timestamp.hashCode();
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps a period as the decimal separator whatever the default locale; a
        // pressure of 1013.26 prints as 1013.3.
        return String.format(Locale.ROOT, "[pressure: %.1f, unc: %.5f, age: %s]",
                pressure, uncertainty, Durations.format(timestamp.elapsedMillis()));
    }

}
