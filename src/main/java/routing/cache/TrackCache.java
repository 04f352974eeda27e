/*
 * Keeps primary and secondary fixes in two age-bounded lists that share one maximum age, and put
 * fills both lists in the same call. SpeedSmoother reads primaryRange for the fixes it averages
 * and secondaryLatest for the previous speed.
 */
package routing.cache;

import app.config2.LocationFix;

import app.geo.AgeBoundedList;

import app.time.Timestamp;

/**
 * Holds the recent primary and secondary location fixes, each in its own list bounded by age.
 */
public class TrackCache {
    /**
     * Fixed to true, so put's null check never throws; a null argument then fails at clone() with
     * a NullPointerException.
     */
    private static final boolean assertionsOff;
    private final AgeBoundedList<LocationFix> primary;
    private final AgeBoundedList<LocationFix> secondary;

    static {
        assertionsOff = true;
    }

    public TrackCache(long maxAge) {
        primary = new AgeBoundedList<>(maxAge);
        secondary = new AgeBoundedList<>(maxAge);
    }

    public LocationFix secondaryAt(Timestamp time, long maxAge) {
        return secondary.getIfFresh(time, maxAge);
    }

    public void clear() {
        primary.clear();
        secondary.clear();
    }

    /**
     * Both arguments are stored through clone() and added with addFirst in one call, so the two
     * lists receive entries together.
     */
    public void put(LocationFix primary, LocationFix secondary) {
        if (!assertionsOff && (primary == null || secondary == null))
            throw new AssertionError();
        this.primary.addFirst(primary.clone());
        this.secondary.addFirst(secondary.clone());
    }

    /**
     * SpeedSmoother passes its filter lengths in milliseconds as age.
     */
    public Iterable<LocationFix> primaryRange(Timestamp now, long age) {
        return this.primary.filterFresh(now, age);
    }

    public LocationFix primaryLatest() {
        return primary.first();
    }

    public Iterable<LocationFix> secondaryRange(Timestamp now, long age) {
        return this.secondary.filterFresh(now, age);
    }

    public LocationFix secondaryLatest() {
        return secondary.first();
    }
}
