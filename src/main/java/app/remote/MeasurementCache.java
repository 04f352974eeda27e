/*
 * Caches earlier remote location responses keyed by the scanned Wi-Fi and cell set, together with
 * an expiring set of scans that drew a "location cannot be determined" answer. addLocation fills
 * both caches and lookupExact reads them. locateWithThresholds first tries an exact key hit, then
 * runs a fixed cascade of looser searches: exact and partial AP-plus-cell, AP-only, fuzzy AP,
 * timing-advance cell, plain and partial cell, and finally LAC. Each search narrows the entries
 * with composable predicates and picks one through a comparator-based chooser. The public entry
 * points are synchronized on the instance, which serializes all access to the two caches and to
 * the reused state inside the filters.
 */
package app.remote;

import app.config2.Address2;
import app.config2.Address3;
import app.config2.LocationFix;
import app.config2.WpsStatus;
import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.geo.CollectionUtils;
import app.geo.ComparablePair;
import app.geo.ExpiringCache;
import app.geo.KeyComparator;
import app.geo.Pair;
import app.geo.Predicate;
import app.geo.TimedCache;
import app.scan2.ScanSet;
import app.time.Timestamp;
import app.wifi.NetworkScanResult;
import app.wifi.ScanEntry;
import cell.CellHolder;
import cell.CellIdentity2;
import cell.CellMeasurement;
import cell.LteCellIdentity;
import cell.PlmnId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * MeasurementCache maintains the location cache of previous locator responses.
 */
final class MeasurementCache {
    
    private static final Logger2 LOG = Logger2.create("WPS.API.MeasurementCache");
    
    /**
     * Read once per instance from XpsConfig; the Jaccard ratio that a partial AP search needs, and
     * used as the default for locate.
     */
    private final float apThreshold = XpsConfig.getApMatchRatioThreshold();
    /**
     * Fuzzy AP fallback ratio; a value of zero or less turns the fuzzy stage of
     * locateWithThresholds off.
     */
    private final float fuzzyApThreshold = XpsConfig.getFuzzyApMatchFallbackProbability();
    
    private final float cellThreshold = XpsConfig.getCellMatchRatioThreshold();
    /**
     * Largest allowed difference between serving-cell timing advances in the "close TA" NMR
     * searches; zero or less skips those two searches.
     */
    private final int taTolerance = XpsConfig.getCellMatchTaDeltaThreshold ();
    /**
     * Only used as a floor: a partial cell match on an entry with APs gets an accuracy of at least
     * twice this value.
     */
    private final int lacRange = XpsConfig.getDefaultSingleCellHPE();
    /**
     * Floor for the horizontal accuracy of a LAC match.
     */
    private final int lacMinRange = XpsConfig.getDefaultLacHPE();
    
    private final boolean apOnlyEnabled = XpsConfig.isApOnlyMatchEnabled();
    private final boolean cellEnabled = XpsConfig.isCellMatchEnabled();
    private final boolean cellOnlyPartialEnabled = XpsConfig.isPartialCellMatchEnabled();
    private final boolean lacEnabled = XpsConfig.isLacMatchEnabled();
    /**
     * When false, an exact hit whose fix reports isWifiBased() is not returned directly, and
     * isBetterRemotePossible skips the subset check on such entries.
     */
    private final boolean lacBasedLocationEnabled = XpsConfig.isExactMatchForLacLocationEnabled();
    
    /**
     * Positive answers keyed by the scan that produced them; every search iterates this cache.
     */
    private final TimedCache<ScanSet,LocationFix> entries;
    /**
     * Scans answered with WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED; the value is only a presence
     * marker.
     */
    private final ExpiringCache<ScanSet,Boolean> noLocationScans;
    
    MeasurementCache() {
        this(XpsConfig.getRemoteCacheMaxSize());
    }
    
    MeasurementCache(final int maxSize) {
        entries = new TimedCache<>(maxSize);
        // Shares the size limit with entries but also expires items after the configured
        // no-location age.
        noLocationScans = new ExpiringCache<>(XpsConfig.getRemoteCacheNoLocationMaxAge(), maxSize);
    }
    
    /**
     * Keeps entries whose fix matchesAddress(target); locate(ScanSet) passes Address3.NO_ADDRESS
     * here.
     */
    private static Iterable<Map.Entry<ScanSet,LocationFix>> filterByRadio(final Iterable<Map.Entry<ScanSet,LocationFix>> in,
            final Address3 target) {
        return CollectionUtils.filtered(in, new RadioTypeFilter(target));
    }
    
    /**
     * Keeps only entries whose fix reports isWifiBased() true; hasLacSubsetMatch is the only
     * caller.
     */
    private static Iterable<Map.Entry<ScanSet,LocationFix>> withLocation(
            final Iterable<Map.Entry<ScanSet,LocationFix >> in) {
        return CollectionUtils.filtered(in, new HasLocationFilter());
    }
    
    /**
     * The complement of withLocation: keeps entries whose fix reports isWifiBased() false. Every
     * search except findLac starts from this set.
     */
    private static Iterable<Map.Entry<ScanSet,LocationFix>> withLocationCached(
            final Iterable<Map.Entry<ScanSet,LocationFix>> in) {
        return CollectionUtils.filtered(in, CollectionUtils.NegatedPredicate.negate(new HasLocationFilter()));
    }
    
    private static class ApCountDescOrder extends KeyComparator<Map.Entry<ScanSet,LocationFix>,ComparablePair<Integer,Integer>> {
        @Override
        public ComparablePair<Integer,Integer> extractKey(final Map.Entry<ScanSet,LocationFix> a) {
            // The key is (LAC count, negated AP count), so with max the highest LAC count wins,
            // and a tie goes to the entry with fewer APs.
            return ComparablePair.of(a.getValue().getLacCount(), -a.getValue().getApCount());
        }
    }
    
    private static class CellCountDescOrder extends KeyComparator<Map.Entry<ScanSet,LocationFix>,ComparablePair<Integer,Integer>> {
        @Override
        public ComparablePair<Integer,Integer> extractKey(final Map.Entry<ScanSet,LocationFix> a) {
            // The key is (cell count, negated AP count): max picks the most cells and, among equal
            // counts, the fewest APs.
            return ComparablePair.of(a.getValue().getCellCount(), -a.getValue().getApCount());
        }
    }
    
    private static class RadioTypeFilter implements Predicate<Map.Entry<ScanSet,LocationFix>> {
        private final Address3 address;
        
        RadioTypeFilter(final Address3 a) {
            address = a;
        }
        
        @Override
        public boolean test(final Map.Entry<ScanSet,LocationFix> a) {
            return a.getValue().matchesAddress(address);
        }
    }
    
    private static class HasLocationFilter implements Predicate<Map.Entry<ScanSet,LocationFix>> {
        @Override
        public boolean test(final Map.Entry<ScanSet,LocationFix> a) {
            return a.getValue().isWifiBased();
        }
    }
    
    private static class CellCountOrder extends KeyComparator<Map.Entry<ScanSet,LocationFix>,ComparablePair<Integer,Integer>>{
        @Override
        public ComparablePair<Integer,Integer> extractKey(final Map.Entry<ScanSet,LocationFix> a) {
            // The key is (cell count, AP count): max picks the most cells and, among equal counts,
            // the most APs.
            return ComparablePair.of(a.getValue().getCellCount(), a.getValue().getApCount());
        }
    }
    
    /**
     * Accepts an entry whose set of packed cell keys equals the scan's set. The scan's keys are
     * built once and the entry's keys are rebuilt on each test.
     */
    private static class CellKeyFilter implements Predicate<Map.Entry<ScanSet,LocationFix>> {
        private final List<Integer> scanKeys = new ArrayList<>();
        /**
         * Scratch list reused by every test call, so one instance must not be tested from two
         * threads; here it runs only under the synchronized locate path.
         */
        private final List<Integer> entryKeys = new ArrayList<>();
        
        CellKeyFilter(final ScanSet a) {
            collectCellKeys(a.getCells(), scanKeys);
        }
        
        /**
         * Packs the PLMN and an area or cell number into one int. Example: mcc 1, mnc 2, rid 3
         * gives 67108864 | 131072 | 3 = 67239939.
         */
        private static int packKey(final PlmnId a, final int rid) {
            final int mccv = a.getMcc() << 26;
            final int mncv = a.getMnc() << 16;
            return mccv | mncv | rid;
        }
        
        private static void collectCellKeys(final List<CellMeasurement> cells,
                final List<Integer> keys) {
            for (final CellMeasurement cell : cells) {
                // A CellIdentity2 contributes its cid and an LteCellIdentity contributes its tac.
                // Cells of other types, or without that number, add no key.
                if (cell.getCellIdentity() instanceof CellIdentity2) {
                    final CellIdentity2 identity = (CellIdentity2)cell.getCellIdentity();
                    if (identity.hasCid())
                        keys.add(packKey(identity.getPlmn(), identity.getCid()));
                } else if (cell.getCellIdentity() instanceof LteCellIdentity) {
                    final LteCellIdentity identity = (LteCellIdentity)cell.getCellIdentity();
                    if (identity.hasTac())
                        keys.add(packKey(identity.getPlmn(), identity.getTac()));
                }
            }
            // Sorting and then removing duplicates turns the list into a canonical set, so a scan
            // repeating a cell still equals one that lists it once.
            Collections.sort(keys);
            CollectionUtils.removeDuplicatesNatural(keys);
        }
        
        @Override
        public boolean test(final Map.Entry<ScanSet,LocationFix> a) {
            entryKeys.clear();
            collectCellKeys(a.getKey().getCells(), entryKeys);
            // compareNaturalOrder of two sorted, duplicate-free lists returns zero only when the
            // key sets are the same.
            return CollectionUtils.compareNaturalOrder(entryKeys, scanKeys) == 0;
        }
    }
    
    private static class ApCountOrder extends KeyComparator<Map.Entry<ScanSet,LocationFix>,
    ComparablePair<Integer,Integer>> {
        @Override
        public ComparablePair<Integer,Integer> extractKey(
                final Map.Entry<ScanSet,LocationFix> a) {
            return ComparablePair.of(a.getValue().getApCount(), a.getValue().getCellCount());
        }
    }
    
    /**
     * Accepts an entry when the Jaccard similarity of its Wi-Fi list to the scan's Wi-Fi list,
     * comparing by BSSID, is at least the threshold. A threshold of 1.0 therefore needs the same
     * BSSID set.
     */
    private static class ApSimilarityFilter implements Predicate<Map.Entry<ScanSet,LocationFix>> {
        
        private final List<NetworkScanResult> apList;
        private final float threshold;
        
        private ApSimilarityFilter(final ScanSet a, final float b) {
            assert 0.0f < b && b <= 1.0f;
            apList = a.getWifis();
            threshold = b;
        }
        
        @Override
        public boolean test(final Map.Entry<ScanSet,LocationFix> a) {
            return CollectionUtils.jaccardSimilarity(apList, a.getKey().getWifis(),
                    ScanEntry.BSSID_ORDER) >= threshold;
        }
    }
    
    /**
     * Accepts an entry sharing at least one cell id with the scan. Both sides go through
     * normalizeCells with the same flag, so they are reduced the same way.
     */
    private static class CellSimilarityFilter implements Predicate<Map.Entry<ScanSet,LocationFix>> {
        
        private final List<CellMeasurement> cells;
        private final boolean normalize;
        
        private CellSimilarityFilter(final ScanSet a, final boolean rn) {
            cells = normalizeCells(a.getCells(), rn);
            normalize = rn;
        }
        
        @Override
        public boolean test(final Map.Entry<ScanSet,LocationFix> a) {
            return CollectionUtils.countCommon(cells, normalizeCells(a.getKey().getCells(),
                    normalize), CellHolder.BY_CELL_ID) > 0;
        }
    }
    
    /**
     * Matches only when both the scan and the entry have a serving cell with a timing advance.
     * Their advances must differ by at most maxTa, and their full-id cell lists must reach the
     * Jaccard threshold.
     */
    private static class TimingAdvanceFilter implements Predicate<Map.Entry<ScanSet,LocationFix>> {
        
        private final CellMeasurement servingCell;
        private final List<CellMeasurement> cells;
        private final float threshold;
        private final int maxTa;
        
        private TimingAdvanceFilter(final ScanSet a, final float b, final int ta) {
            assert 0.0f < b && b <= 1.0f;
            // firstCompleteCell returns null when no cell passes the serving filter; test then
            // rejects every entry.
            servingCell = firstCompleteCell(a.getCells());
            cells = keepValidCells(a.getCells());
            threshold = b;
            maxTa = ta;
        }
        
        @Override
        public boolean test(final Map.Entry<ScanSet,LocationFix> a) {
            if (servingCell != null && servingCell.hasTimingAdvance()) {
                final List<CellMeasurement> cells2 = a.getKey().getCells();
                final CellMeasurement sc = firstCompleteCell(cells2);
                if (sc != null && sc.hasTimingAdvance()) {
                    // Example: advances of 5 and 7 differ by 2, which fails with maxTa 0 but goes
                    // on to the similarity check with maxTa 2.
                    if (Math.abs(servingCell.getTimingAdvance() - sc.getTimingAdvance()) > maxTa)
                        return false;
                    return CollectionUtils.jaccardSimilarity(cells, keepValidCells(cells2),
                            CellHolder.BY_CELL_ID) >= threshold;
                }
            }
            // Also reached when the entry lacks a serving cell or a timing advance, so such
            // entries never match.
            return false;
        }
    }
    
    
    /**
     * Chooses by AP count first. If the winner has fewer than three APs and no cells, it chooses
     * again by cell count. Example: A with 2 APs and 0 cells beats B with 1 AP and 1 cell on APs,
     * so the second pass returns B. An empty input gives null.
     */
    private Map.Entry<ScanSet,LocationFix> bestByApCount(
            final Iterable<Map.Entry <ScanSet,LocationFix>> matches) {
        final List<Map.Entry<ScanSet,LocationFix>> list = CollectionUtils.toList(matches);
        if (list.isEmpty())
            return null;
        final Map.Entry<ScanSet,LocationFix> best = CollectionUtils.max(list, new ApCountOrder());
        if (best.getValue().getApCount() >= 3 || best.getValue().getCellCount() > 0)
            return best;
        
        return CollectionUtils.max(list, new CellCountOrder());
    }
    
    /**
     * Takes the entry with the most cells and the fewest APs and returns it if it has no APs.
     * Otherwise every top-cell entry has APs, and the second pass returns the one among them with
     * the most APs. An empty input gives null.
     */
    private Map.Entry<ScanSet,LocationFix> bestByCellCount(
            final Iterable<Map.Entry<ScanSet,LocationFix> > matches) {
        final List<Map.Entry<ScanSet,LocationFix>> list = CollectionUtils.toList(matches);
        if (list.isEmpty()) {
            return null;
        }
        else {
            final Map.Entry<ScanSet,LocationFix> best = CollectionUtils.max(list, new CellCountDescOrder());
            if (best.getValue().getApCount() == 0)
                return best;
            return CollectionUtils.max(list, new CellCountOrder());
        }
    }
    
    /**
     * Returns the top (LAC count, fewest APs) entry only when it has no APs and no cells.
     * Otherwise it returns the last match in the iteration order of entries. An empty input gives
     * null.
     */
    private Map.Entry<ScanSet,LocationFix> bestCellOrLast(
            final Iterable<Map.Entry<ScanSet,LocationFix>> matches) {
        final List<Map.Entry<ScanSet,LocationFix>> list = CollectionUtils.toList(matches);
        if (list.isEmpty()) {
            return null;
        }
        else {
            final Map.Entry<ScanSet,LocationFix> best = CollectionUtils.max(list, new ApCountDescOrder());
            if (best.getValue().getApCount() == 0 && best.getValue().getCellCount() == 0)
                return best;
            return list.get(list.size()-1);
        }
    }
    
    /**
     * Only buildResult calls this, and only for fuzzy matches. It passes the timestamp of the
     * smallest Wi-Fi reading in the intersected set to applyDistanceBoost, and does nothing when
     * the fix has no APs.
     */
    private static void setApPosition(final LocationFix a, final ScanSet b) {
        if (a.getApCount() > 0)
            a.applyDistanceBoost(CollectionUtils.min(b.getWifis()).getTimestamp());
    }
    
    /**
     * Looks for an entry whose fix reports isWifiBased() true and whose key has the same Wi-Fis
     * and cells as the scan, as judged by hasSameWifis and hasSameCells.
     */
    private boolean hasLacSubsetMatch(final ScanSet a) {
        assert a.hasReadings();
        final boolean found = CollectionUtils.firstMatching(
                                  withLocation(entries), new SubsetFilter<LocationFix>(a)) != null;
        if (found)
            LOG.debug("measurement cache contains a lac location subset match");
        return found;
    }
    
    /**
     * Same comparison as hasLacSubsetMatch, but against the no-location scans.
     */
    private boolean hasNoLocationMatch(final ScanSet a) {
        assert a.hasReadings();
        return CollectionUtils.firstMatching(noLocationScans,
                new SubsetFilter<Boolean>(a)) != null;
    }
    
    /**
     * Entry must pass the AP ratio and share at least one full-id cell with the scan. A scale of
     * 1.0 makes this the exact AP, partial cell search.
     */
    private Map.Entry<ScanSet,LocationFix> findPartialApCell(final ScanSet a, final float scale,
            final Address3 address) {
        assert a.hasReadings();
        return bestByApCount(CollectionUtils.filtered(CollectionUtils.filtered(withLocationCached(
                filterByRadio(entries, address)), new ApSimilarityFilter(a, scale)),
                new CellSimilarityFilter(a, true)));
    }
    
    /**
     * Entry candidates pass TimingAdvanceFilter; scale is the cell Jaccard threshold and tdelta
     * the allowed timing-advance gap.
     */
    private Map.Entry<ScanSet,LocationFix> findCellNmr(final ScanSet a, final float scale,
            final int tdelta, final Address3 address) {
        assert !a.getCells().isEmpty();
        return bestByCellCount(CollectionUtils.filtered(withLocationCached(
                filterByRadio(entries, address)), new TimingAdvanceFilter(a,
                scale, tdelta)));
    }
    
    private Map.Entry<ScanSet,LocationFix> findApOnly(final ScanSet a, final float scale,
            final Address3 address) {
        assert !a.getWifis().isEmpty();
        return bestByApCount(CollectionUtils.filtered(withLocationCached(
                filterByRadio(entries, address)), new ApSimilarityFilter(a, scale)));
    }
    
    /**
     * Requires the entry's cell list to equal the scan's, after normalizeCells(false). locate
     * calls this only when the scan has no full-id cell, so the scan's list is compared unreduced.
     */
    private Map.Entry<ScanSet,LocationFix> findCellOnly(final ScanSet a, final Address3 address) {
        assert !a.getCells().isEmpty();
        return bestByCellCount(CollectionUtils.filtered(withLocationCached(
                filterByRadio(entries, address)), new CellContainedFilter(a)));
    }
    
    /**
     * Requires just one shared cell, using the same normalizeCells(false) reduction as
     * findCellOnly.
     */
    private Map.Entry<ScanSet,LocationFix> findPartialCell(final ScanSet a, final Address3 address) {
        assert !a.getCells().isEmpty();
        return bestByCellCount(CollectionUtils.filtered(withLocationCached(
                filterByRadio(entries, address)), new CellSimilarityFilter(a, false)));
    }
    
    /**
     * Unlike the other searches, this one also considers entries whose fix reports isWifiBased()
     * true; only the address filter and the packed cell-key set are applied.
     */
    private Map.Entry<ScanSet,LocationFix> findLac(final ScanSet a, final Address3 address) {
        assert !a.getCells().isEmpty();
        return bestCellOrLast(CollectionUtils.filtered(filterByRadio(entries,
                address), new CellKeyFilter(a)));
    }
    
    private Pair<WpsStatus,LocationFix> buildResultFromEntry(final Map.Entry<ScanSet, LocationFix> en, final ScanSet a) {
        return buildResult(en.getValue(), a, en.getKey(), false);
    }
    
    /**
     * Fuzzy matches go through buildResult with keepPosition set, which applies the distance boost
     * and clears the address.
     */
    private Pair<WpsStatus,LocationFix> buildFuzzyResult(final Map.Entry<ScanSet, LocationFix> en, final ScanSet a) {
        return buildResult(en.getValue(), a, en.getKey(), true);
    }
    
    private Pair<WpsStatus,LocationFix> buildPartialResult(final LocationFix a, final ScanSet b,
                    final ScanSet c) {
        return buildResult(a, b, c, false);
    }
    
    /**
     * Builds a WPS_OK result from a clone of fix a. The clone is given the readings common to
     * query b and matched key c: Wi-Fis are intersected by BSSID and cells by cell id, both with
     * intersectSorted. The matched key is stored as response and touched in entries.
     */
    private Pair<WpsStatus,LocationFix> buildResult(final LocationFix a, final ScanSet b,
            final ScanSet c, final boolean keepPosition) {
        final Pair<WpsStatus,LocationFix> res = Pair.of(WpsStatus.WPS_OK, a.clone());
        final ScanSet rc = new ScanSet(CollectionUtils.intersectSorted(b.getWifis(),
                                           c.getWifis(), ScanEntry.BSSID_ORDER), CollectionUtils.intersectSorted(b.getCells(),
                                                           c.getCells(), CellHolder.BY_CELL_ID));
        
        if (keepPosition) {
            setApPosition(res.second, rc);
            res.second.setAddress((Address2) null);
        }
        
        res.second.applyLocationResponse(rc);
        res.second.response = c;
        // Called with the matched key, so the hit is reported back to the cache that owns the
        // entry.
        entries.touch(c);
        LOG.debug("%d-AP/%d-cell/%d-lac location found in cache", res.second.getApCount(),
                  res.second.getCellCount(), res.second.getLacCount());
        return res;
    }
    
    /**
     * With b true, it keeps only cells that have a full id. With b false, it returns an empty list
     * when any cell passes FULL_ID_SELECTOR, and otherwise the list as given.
     */
    private static List<CellMeasurement> normalizeCells(final List<CellMeasurement> a, final boolean b) {
        return b ? CollectionUtils.toList(CollectionUtils.filtered(a, CellHolder.HAS_FULL_ID)) :
               (containsValidCell(a) ? Collections.<CellMeasurement>emptyList() : a);
    }
    
    public static List<CellMeasurement> keepCompleteCells(final List<CellMeasurement> in) {
        return CollectionUtils.toList(CollectionUtils.filtered(in, CellMeasurement.servingFilter));
    }
    
    public static List<CellMeasurement> keepValidCells(final List<CellMeasurement> in) {
        return CollectionUtils.toList(CollectionUtils.filtered(in, CellHolder.FULL_ID_SELECTOR));
    }
    
    public static boolean containsValidCell(final List<CellMeasurement> in) {
        return CollectionUtils.firstMatching(in, CellHolder.FULL_ID_SELECTOR) != null;
    }
    
    /**
     * Returns the smallest cell, in natural order, among those passing the serving filter, or null
     * when none pass.
     */
    public static CellMeasurement firstCompleteCell(final List<CellMeasurement> in) {
        final List<CellMeasurement> filtered = keepCompleteCells(in);
        return filtered.isEmpty() ? null : CollectionUtils.min(filtered);
    }
    
    /**
     * Accepts an entry whose normalized cell list has the same elements, by cell id, as the
     * scan's.
     */
    private static class CellContainedFilter implements Predicate<Map.Entry<ScanSet,LocationFix>> {
        
        private final List<CellMeasurement> cells;
        
        private CellContainedFilter(final ScanSet a) {
            cells = normalizeCells(a.getCells(), false);
        }
        
        @Override
        public boolean test(final Map.Entry<ScanSet,LocationFix> a) {
            return CollectionUtils.sameElementsSorted(normalizeCells(a.getKey().getCells(), false), cells, CellHolder.BY_CELL_ID);
        }
    }
    
    /**
     * Uses the configured AP, cell and fuzzy thresholds and no address constraint.
     */
    synchronized Pair<WpsStatus,LocationFix> locate(final ScanSet match) {
        return locate(match, Address3.NO_ADDRESS);
    }
    
    synchronized Pair<WpsStatus,LocationFix> locate(final ScanSet match, final Address3 address) {
        return locateWithThresholds(match, address, apThreshold, cellThreshold, fuzzyApThreshold);
    }
    
    /**
     * Runs the search stages in a fixed order and returns the first hit. Tighter matches come
     * before looser ones, so a looser stage cannot replace an exact or close match. It returns
     * (WPS_ERROR, null) when every stage misses.
     */
    synchronized Pair<WpsStatus,LocationFix> locateWithThresholds(final ScanSet rc, final Address3 address,
            final float apThreshold, final float cellThreshold, final float fuzzyapThreshold) {
        LOG.debug("searching...");
        Map.Entry<ScanSet,LocationFix> en;
        
        final Pair<WpsStatus,LocationFix> exact = lookupExact(rc, address);
        // Any status other than WPS_ERROR ends the search here. This includes the null results for
        // a scan with no readings and for a known no-location scan.
        if (exact.first != WpsStatus.WPS_ERROR) {
            if (exact.second == null) {
                LOG.debug("using result from exact lookup (no location)");
                return exact;
            }
            else if (!exact.second.isWifiBased()) {
                LOG.debug("using result from exact lookup (location)");
                return exact;
            }
            else if (lacBasedLocationEnabled) {
                LOG.debug("using result from exact lookup (LAC-based location)");
                return exact;
            }
            else
                LOG.warn("not using LAC-based location from exact match");
        }
        
        final int apCount = rc.getWifis().size();
        final int cellCount = rc.getCells().size();
        
        // With scale 1.0 the AP sets must be the same; at least one full-id cell must also be
        // shared.
        if (apCount > 0 && cellCount > 0) {
            LOG.debug("trying exact AP/partial cell lookup");
            en = findPartialApCell(rc, 1.0f, address);
            if (en != null)
                return buildResultFromEntry(en, rc);
        }
        
        // The partial AP ratio is tried only when the scan has more than three APs.
        if (apCount > 3 && cellCount > 0) {
            LOG.debug("trying partial lookup");
            en = findPartialApCell(rc, apThreshold, address);
            if (en != null)
                return buildResultFromEntry(en, rc);
        }
        
        if (apOnlyEnabled) {
            if (apCount > 0) {
                LOG.debug("trying exact AP-only lookup");
                en = findApOnly(rc, 1.0f, address);
                if (en != null)
                    return buildResultFromEntry(en, rc);
            }
            
            // Same rule as the partial AP-plus-cell search: more than three APs are needed before
            // the threshold is relaxed.
            if (apCount > 3) {
                LOG.debug("trying partial AP-only lookup");
                en = findApOnly(rc, apThreshold, address);
                if (en != null)
                    return buildResultFromEntry(en, rc);
            }
        }
        
        // Fuzzy results keep the AP-derived position via applyDistanceBoost but drop the address.
        if (fuzzyapThreshold > 0.0f) {
            LOG.debug("fuzzy ap fallback configured, looking for match");
            
            if (apCount > 0 && cellCount > 0) {
                en = findPartialApCell(rc, fuzzyapThreshold, address);
                if (en != null) {
                    LOG.debug("got fuzzy fallback partial ap and cell intersect match");
                    return buildFuzzyResult(en, rc);
                }
            }
            
            if (apCount > 0 && apOnlyEnabled) {
                en = findApOnly(rc, fuzzyapThreshold, address);
                if (en != null) {
                    LOG.debug("got fuzzy fallback partial ap only match");
                    return buildFuzzyResult(en, rc);
                }
            }
        }
        
        if (cellCount > 0 && cellEnabled) {
            
            // A scan with a full-id cell uses the timing-advance searches. Otherwise the cell-list
            // searches run, since normalizeCells(false) would reduce such a scan to an empty list.
            if (MeasurementCache.containsValidCell (rc.getCells())) {
                final int taDelta = taTolerance;
                
                LOG.debug("trying exact cell-only NMR lookup with same TA");
                // Each of the four NMR attempts discards a candidate that has APs and moves on to
                // the next attempt; it does not look for another candidate.
                en = findCellNmr(rc, 1.0f, 0, address);
                if (en != null && en.getValue().getApCount() == 0)
                    return buildResultFromEntry(en, rc);
                
                if (taDelta > 0) {
                    LOG.debug("trying exact cell-only NMR lookup with close TA");
                    en = findCellNmr(rc, 1.0f, taDelta, address);
                    if (en != null && en.getValue().getApCount() == 0)
                        return buildResultFromEntry(en, rc);
                }
                
                LOG.debug("trying partial cell-only NMR lookup with same TA");
                en = findCellNmr(rc, cellThreshold, 0, address);
                if (en != null && en.getValue().getApCount() == 0)
                    return buildResultFromEntry(en, rc);
                
                if (taDelta > 0) {
                    LOG.debug("trying partial cell-only NMR lookup with close TA");
                    en = findCellNmr(rc, cellThreshold, taDelta, address);
                    if (en != null && en.getValue().getApCount() == 0)
                        return buildResultFromEntry(en, rc);
                }
                
                // fall through to LAC check below
            }
            else {
                // Exact cell-only needs the entry's whole cell list to equal the scan's, and the
                // entry must have no APs.
                LOG.debug("trying exact cell-only lookup");
                en = findCellOnly(rc, address);
                if (en != null && en.getValue().getApCount() == 0)
                    return buildResultFromEntry(en, rc);
                
                if (cellOnlyPartialEnabled) {
                    LOG.debug("trying partial cell-only lookup");
                    en = findPartialCell(rc, address);
                    if (en != null) {
                        final LocationFix res = en.getValue().clone();
                        // A cell match on an entry that also had APs is downgraded. Its AP count
                        // is cleared and its accuracy is raised to at least twice lacRange; for
                        // example, lacRange 500 and accuracy 300 give 1000.
                        if (res.getApCount() > 0) {
                            LOG.debug("partial cell match on ap and cell location");
                            // make cell lookup weaker
                            res.setApCount(0);
                            res.setHorizontalAccuracy(Math.max(lacRange * 2, res.getHorizontalAccuracy()));
                            res.setAddress((Address2) null);
                        }
                        else {
                            assert res.getCellCount() > 0;
                            LOG.debug("partial cell match on a cell location");
                            // A cell-only entry just has its accuracy doubled, for example 200
                            // becomes 400.
                            res.setHorizontalAccuracy(res.getHorizontalAccuracy() * 2);
                            res.setAddress((Address2) null);
                        }
                        return buildPartialResult(res, rc, en.getKey());
                    }
                }
                
                // fall through to LAC check below
            }
            
            // Reached whenever the cell stages above found nothing, in either branch.
            if (lacEnabled) {
                LOG.debug("trying lac look-up");
                en = findLac(rc, address);
                if (en != null) {
                    // The LAC fix loses its AP and cell counts, gets an accuracy no smaller than
                    // lacMinRange, and has its address cleared.
                    final LocationFix res = en.getValue().clone();
                    if (res.hasApCount())
                        res.setApCount(0);
                    if (res.hasCellCount())
                        res.setCellCount(0);
                    res.setHorizontalAccuracy(Math.max(lacMinRange, res.getHorizontalAccuracy()));
                    res.setAddress((Address2) null);
                    return buildPartialResult(res, rc, en.getKey());
                }
            }
        }
        
        LOG.debug("search failed");
        return Pair.of(WpsStatus.WPS_ERROR,null);
    }
    
    public synchronized Timestamp getCacheEntry(final ScanSet rc) {
        return entries.getTimestamp(rc);
    }
    
    /**
     * Only a WPS_OK answer, or a "cannot be determined" answer, for a scan with readings is
     * stored. The second kind goes to the no-location cache. Cell-only scans are dropped while
     * cell matching is disabled.
     */
    synchronized void addLocation(final ScanSet rc, final Pair<WpsStatus,LocationFix> location) {
        if (LOG.isDebugEnabled())
            LOG.debug("trying to add location with scanned %d-AP/%d-cell", rc.getWifis().size(),
                rc.getCells().size());
            
        if (!rc.hasReadings()) {
            LOG.debug("not adding location because no beacons scanned");
            return;
        }
        else if (location.first == WpsStatus.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED) {
            LOG.debug("adding scan to no-location set");
            noLocationScans.put(rc, Boolean.TRUE);
            return;
        }
        else if (location.first != WpsStatus.WPS_OK) {
            if (LOG.isDebugEnabled())
                LOG.debug("not adding location because of error: "+location.first);
            return;
        }
        
        if (rc.getWifis().isEmpty() && !cellEnabled) {
            LOG.debug("not adding cell-only location because cell match is disabled");
            return;
        }
        
        // Stores location.second under the scan key.
        entries.put(rc, location.second);
    }
    
    /**
     * Returns false when the scan already has a no-location answer. It also returns false when
     * LAC-based locations are enabled and an entry reporting isWifiBased() has the same readings.
     * Otherwise it returns true.
     */
    synchronized boolean isBetterRemotePossible(final ScanSet a) {
        if (hasNoLocationMatch(a)) {
            LOG.debug("better remote is not possible (no-location matched)");
            return false;
        }
        
        if (lacBasedLocationEnabled && hasLacSubsetMatch(a)) {
            LOG.debug("better remote is not possible (lac location set matched)");
            return false;
        }
        
        LOG.debug("better remote is possible");
        return true;
    }
    
    /**
     * Looks up the scan as an exact key. Scans without readings, and cell-only scans that have
     * cell matching disabled or no serving cell, are rejected before the lookup.
     */
    synchronized Pair<WpsStatus,LocationFix> lookupExact(final ScanSet rc, final Address3 address) {
        LOG.debug("trying exact lookup...");
        
        if (!rc.hasReadings()) {
            LOG.debug("skipping lookup because no beacons scanned");
            return Pair.of(WpsStatus.WPS_ERROR_NO_WIFI_IN_RANGE, null);
        }
        else if (rc.getWifis().isEmpty()) {
            if (!cellEnabled) {
                LOG.debug("skipping lookup because cell match is disabled");
                return Pair.of(WpsStatus.WPS_ERROR, null);
            }
            else if (CollectionUtils.firstMatching(rc.getCells(), CellMeasurement.servingFilter) == null) {
                LOG.debug("skipping lookup because of bad cell-only scan");
                return Pair.of(WpsStatus.WPS_ERROR, null);
            }
        }
        
        // The no-location cache is consulted only when entries has no fix for this key. A fix
        // whose address does not match therefore gives WPS_ERROR, not the no-location status.
        final LocationFix location = entries.get(rc);
        if (location != null) {
            if (location.matchesAddress(address)) {
                final LocationFix fix = location.clone();
                fix.applyLocationResponse(rc);
                LOG.debug("exact match found");
                // Passes rc as both query and key, so the intersection step in buildResult keeps
                // every reading of the scan.
                return buildPartialResult(fix, rc, rc);
            }
        }
        else if (noLocationScans.get(rc) != null) {
            LOG.debug("no-location found");
            return Pair.of(WpsStatus.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
        }
        LOG.debug("exact match lookup failed");
        return Pair.of(WpsStatus.WPS_ERROR, null);
    }
    
    /**
     * Despite the name, an entry passes only when hasSameWifis and hasSameCells both accept its
     * key's lists.
     */
    private static class SubsetFilter<T> implements Predicate<Map.Entry<ScanSet,T>> {
        private final ScanSet target;
        
        private SubsetFilter(final ScanSet a) {
            target = a;
        }
        
        @Override
        public boolean test(final Map.Entry<ScanSet,T> a) {
            return target.hasSameWifis(a.getKey().getWifis())
                   && target.hasSameCells(a.getKey().getCells());
        }
    }
}
