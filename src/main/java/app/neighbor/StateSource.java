package app.neighbor;

/**
 * The "has data" test of one subscription's group in a passive source. CoverageModule's counters
 * answer hasCounts, NeighborVisibilityModule's cell groups answer isEnabled; each defaults to the
 * other.
 */
public interface StateSource {

    default boolean hasCounts() {
        return isEnabled();
    }

    default boolean isEnabled() {
        return hasCounts();
    }
}
