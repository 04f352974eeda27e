package app.time;

import android.os.SystemClock;

/**
 * A point on the monotonic clock (SystemClock.elapsedRealtime, milliseconds). An "age" is how long
 * before a reference point (now, unless one is given) it lies.
 */
public final class Timestamp implements Comparable<Timestamp> {

    private final long millis;

    private Timestamp(long millis) {
        this.millis = millis;
    }

    public static Timestamp now() {
        return new Timestamp(SystemClock.elapsedRealtime());
    }

    /** The point ageMillis before reference. */
    public static Timestamp fromAge(long ageMillis, Timestamp reference) {
        return new Timestamp(reference.millis - ageMillis);
    }

    /** The point ageMillis before now. */
    public static Timestamp ago(long ageMillis) {
        return fromAge(ageMillis, now());
    }

    /** Milliseconds from this point to now: its age. */
    public long elapsedMillis() {
        return now().millis - millis;
    }

    /** Milliseconds from this point to reference: its age at reference. */
    public long ageMillisFrom(Timestamp reference) {
        return reference.millis - millis;
    }

    @Override
    public int compareTo(Timestamp other) {
        return Long.compare(millis, other.millis);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Timestamp && ((Timestamp) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        return "Timestamp[" + millis + "]";
    }
}
