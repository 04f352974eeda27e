/*
 * Selects the access point samples that lie plausibly close to a given cell tower, using the
 * tower's D1 value as a distance bound. The static corroborate method filters samples through
 * DistanceFilter, first at D1 and then at eight times D1, and returns the first set that passes.
 * Callers get an empty list when neither set passes.
 */
package app.scan;

import positioning.CellTower;

import app.geo.CollectionUtils;
import app.geo.GeoMath;
import app.geo.Predicate;

import app.diagnostics.Logger2;

import java.util.Collections;
import java.util.List;

/**
 * Collection of cell tower scanning utilities.
 */
public abstract class CellCorroboration {

    private static final Logger2 LOG = Logger2.create("WPS.API.ApCellCorroboration");

    public static List<ApSample> corroborate(CellTower cell, List<ApSample> samples) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("starting cell corroboration for %d aps", samples.size());
        }
        int d1 = cell.getD1();

        // first accept any AP within D1, otherwise at least two APs within eight times D1
        List<ApSample> within_d1 = CollectionUtils.toList(CollectionUtils.filtered(samples, new DistanceFilter(cell, d1)));
        // A single AP inside D1 is enough.
        if (!within_d1.isEmpty()) {
            LOG.debug("%d aps found within D1", within_d1.size());
            return within_d1;
        }
        // For example, a D1 of 500 widens the bound to 4000, in the same units as D1.
        List<ApSample> within_d2 = CollectionUtils.toList(CollectionUtils.filtered(samples, new DistanceFilter(cell, d1 * 8)));
        // At the wider range one AP alone is rejected, so at least two must be found.
        if (within_d2.size() > 1) {
            LOG.debug("%d aps found within D2", within_d2.size());
            return within_d2;
        }

        LOG.debug("no aps were found within D1/D2");
        // Collections.emptyList is immutable, so callers must not add to this result.
        return Collections.emptyList();
    }

    // reusable predicate to only consider samples within sane distance from cell tower
    private static class DistanceFilter implements Predicate<ApSample> {
        private final CellTower scan;
        private final int maxDistance;

        public DistanceFilter(CellTower scan, int maxDistance) {
            this.scan = scan;
            this.maxDistance = maxDistance;
        }

        @Override
        public boolean test(ApSample sample) {
            // The strict comparison excludes a sample lying exactly at maxDistance.
            return GeoMath.distance(scan, sample) < maxDistance;
        }
    }
}
