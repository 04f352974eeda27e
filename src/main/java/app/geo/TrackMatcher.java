package app.geo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import cell.CellHolder;
import cell.CellMeasurement;
import cell.Registrable;
import positioning.CellTower;
import positioning.CellTowerEntry;

/**
 * Pairs live cell measurements with database towers by cell ID and picks one tower from those
 * pairs.
 */
public class TrackMatcher {

	/**
	 * Finds the best matching cell tower from live measurements and database records.
	 * Matches measurements to towers by cell ID, then selects the best pairing.
	 *
	 * @param measurements live cell measurements
	 * @param towers cell towers from database
	 * @return best matching cell tower, or null if no match
	 */
	public static CellTower findBestMatch(Collection<CellMeasurement> measurements, Collection<CellTower> towers) {
		List<CellTowerEntry> candidates = buildCandidates(measurements, towers);
		CellTowerEntry best = pickBest(candidates);
		// buildCandidates passes the tower as the second constructor argument of each entry, which
		// is read back here.
		return best == null ? null : (CellTower) best.second;
	}

	/**
	 * Filters a collection to only include elements with full identifiers.
	 * @param s collection to filter
	 * @return filtered list of elements with full IDs
	 */
	public static <T extends CellHolder> List<T> collectValid(Collection<T> s) {
		return CollectionUtils.toList(CollectionUtils.filtered(s, CellHolder.HAS_FULL_ID));
	}

	/**
	 * Builds a list of candidate pairings between measurements and towers by matching IDs.
	 * @param measurements collection of cell measurements
	 * @param towers collection of cell towers
	 * @return list of matching (measurement, tower) pairs
	 */
	public static List<CellTowerEntry> buildCandidates(Collection<CellMeasurement> measurements, Collection<CellTower> towers) {
		List<CellTowerEntry> candidates = new ArrayList<CellTowerEntry>();
		for (final CellTower tower : towers) {
			// Only the first measurement with an equal cell ID is paired with each tower, so later
			// duplicates are ignored and towers without a measurement are dropped. The result
			// holds at most one entry per tower, in tower order.
			CellMeasurement meas = CollectionUtils.<CellMeasurement>firstMatching(measurements, new Predicate<CellHolder>() {
				@Override
				public boolean test(CellHolder meas) {
					return CellHolder.BY_CELL_ID.compare(meas, tower) == 0;
				}
			});
			if (meas != null) {
				candidates.add(new CellTowerEntry(meas, tower));
			}
		}
		return candidates;
	}

	/**
	 * Selects the best candidate, preferring registered cells ({@link #pickMin})
	 * and falling back to {@link #pickMax}.
	 * @param candidates list of candidate tower pairings
	 * @return the best matching candidate, or null if none qualifies
	 */
	public static CellTowerEntry pickBest(Collection<CellTowerEntry> candidates) {
		// If any candidate is registered, the registered choice wins, even when pickMax would
		// choose a different entry.
		CellTowerEntry best = pickMin(candidates);
		if (best == null) {
			best = pickMax(candidates);
		}
		return best;
	}

	public static CellTowerEntry pickMax(Collection<CellTowerEntry> candidates) {
		// Unlike pickMin, only entries with a full identifier are considered here.
		List<CellTowerEntry> valid = collectValid(candidates);
		if (valid.isEmpty())
			return null;
		CellTowerEntry best = Collections.max(valid, CellTowerEntry.BY_PRIORITY);
		return best;
	}

	/**
	 * Selects the minimal candidate by signal ordering.
	 * Only considers candidates with registered cell measurements.
	 * @param candidates collection of candidate tower pairings
	 * @return minimal candidate, or null if none match
	 */
	public static CellTowerEntry pickMin(Collection<CellTowerEntry> candidates) {
		// Registered entries are selected without the full-identifier filter that pickMax applies.
		List<CellTowerEntry> valid = CollectionUtils.toList(CollectionUtils.filtered(candidates, Registrable.REGISTERED_FILTER));
		if (valid.isEmpty())
			return null;
		// Returns the minimum under BY_SIGNAL among the registered entries.
		CellTowerEntry minimalSignalStrength = Collections.min(valid, CellTowerEntry.BY_SIGNAL);
		return minimalSignalStrength;
	}

}
