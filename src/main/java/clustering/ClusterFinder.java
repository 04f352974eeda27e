package clustering;

import app.scan.ApSample;

import java.util.List;
import java.util.Map;

/**
 * Finds the one venue or floor that dominates the located APs, grouped by its id. No result when
 * more groups are seen than allowed, when two groups tie for the most APs, or when the largest
 * group has too few APs or too few of them in line of sight (above the signal threshold).
 */
public final class ClusterFinder {

    public enum Level {VENUE, FLOOR}

    public static final class Params {
        final int minBeacons;
        final int minBeaconsInSingle;
        final int minLosBeacons;
        final int max;

        /**
         * @param minBeacons APs the dominant group needs when other groups are seen
         * @param minBeaconsInSingle APs the group needs when it is the only one
         * @param minLosBeacons APs above the signal threshold the group needs
         * @param max the most groups the APs may fall in
         */
        public Params(int minBeacons, int minBeaconsInSingle, int minLosBeacons, int max) {
            this.minBeacons = minBeacons;
            this.minBeaconsInSingle = minBeaconsInSingle;
            this.minLosBeacons = minLosBeacons;
            this.max = max;
        }
    }

    public static final class Result {
        public final int id;
        /** The group's share of the grouped APs, 0..1. */
        public final float score;

        Result(int id, float score) {
            this.id = id;
            this.score = score;
        }
    }

    private ClusterFinder() {
    }

    /**
     * The level names what the groups are; both levels follow the same rules with their own
     * parameters.
     */
    public static Result detect(Params params, Map<Long, List<ApSample>> groups, Level level) {
        if (groups.isEmpty() || groups.size() > params.max) {
            return null;
        }
        long bestId = 0;
        int bestSize = 0;
        int total = 0;
        boolean tie = false;
        for (Map.Entry<Long, List<ApSample>> group : groups.entrySet()) {
            int size = group.getValue().size();
            total += size;
            if (size > bestSize) {
                bestId = group.getKey();
                bestSize = size;
                tie = false;
            } else if (size == bestSize) {
                tie = true;
            }
        }
        int needed = groups.size() == 1 ? params.minBeaconsInSingle : params.minBeacons;
        if (tie || bestSize < needed) {
            return null;
        }
        int los = 0;
        for (ApSample ap : groups.get(bestId)) {
            if (ap.isAboveThreshold()) {
                los++;
            }
        }
        if (los < params.minLosBeacons) {
            return null;
        }
        return new Result((int) bestId, (float) bestSize / total);
    }
}
