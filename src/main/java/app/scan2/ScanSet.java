/*
 * Bundles one snapshot of scans: Wi-Fi results, cell measurements, GPS fixes, an optional
 * barometer reading and a separately kept latest GPS fix. Every construction sorts and
 * deduplicates the lists and records the first GPS fix as the primary fix. It then drops GPS fixes
 * that no Wi-Fi, cell or baro timestamp matched within the organic age limit, and wraps the lists
 * as unmodifiable. atTime and merge derive new sets through the private constructor and feed the
 * primary fix back into the GPS list. equals, isSameAs and the hasSame methods compare sets, and
 * matchClosest is the shared matcher that ScanSignature also uses.
 */
package app.scan2;

import cell.CellHolder;
import cell.CellMeasurement;

import app.geo.CollectionUtils;
import app.geo.GeoMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.baro.BaroReading;

import app.config2.LocationFix;
import app.config2.XpsConfig;

import app.wifi.NetworkScanResult;
import app.wifi.ScanEntry;

import app.diagnostics.Logger2;

import build.BuildConfig;

import app.time.Durations;
import app.time.Timed;
import app.time.Timestamp;

public final class ScanSet {

    /**
     * Keeps containsGps from checking that candidates are sorted; while this is true the
     * AssertionError branch is never taken.
     */
    private static final boolean assertionsOff = true;

    private final List<NetworkScanResult> wifis;
    private final List<CellMeasurement> cells;
    private final List<LocationFix> gps;
    /**
     * Taken before pruning, so it can be a fix that pruneUnused removed from gps; addGps re-adds
     * it whenever a set is derived.
     */
    private final LocationFix bestGps;
    private final BaroReading baro;
    /**
     * Never sorted, matched or pruned; it is only carried from set to set.
     */
    private final LocationFix latestGps;


    public ScanSet() {
        this(Collections.<NetworkScanResult>emptyList());
    }

    public ScanSet(List<NetworkScanResult> wifis) {
        this(wifis, Collections.<CellMeasurement>emptyList());
    }

    public ScanSet(List<NetworkScanResult> wifis, List<CellMeasurement> cells) {
        this(wifis, cells, (LocationFix) null, (LocationFix) null);
    }

    public ScanSet(List<NetworkScanResult> wifis, List<CellMeasurement> cells, LocationFix gps) {
        this(wifis, cells, gps, null);
    }

    public ScanSet(List<NetworkScanResult> wifis, List<CellMeasurement> cells, LocationFix gps, LocationFix latestGps) {
        // A null fix becomes an empty list rather than a list holding null.
        this(wifis,cells,gps==null ? Collections.<LocationFix>emptyList() : Arrays.asList(gps),latestGps);
    }

    public ScanSet(List<NetworkScanResult> wifis, List<CellMeasurement> cells, List<LocationFix> gps, BaroReading baro) {
        this(wifis, cells, gps, baro,null,true);
    }

    public ScanSet(List<NetworkScanResult> wifis, List<CellMeasurement> cells, List<LocationFix> gps, LocationFix latestGps) {
        this(wifis, cells, gps, null, latestGps, true);
    }

    private ScanSet(List<NetworkScanResult> wifis, List<CellMeasurement> cells, List<LocationFix> gps, BaroReading baro, LocationFix latestGps, boolean defensiveCopies) {

        // sortAll and pruneUnused reorder, remove from and clear these lists in place, so
        // caller-supplied lists are copied first. The private callers pass lists they built
        // themselves and skip the copy.
        if ( defensiveCopies ) {
            // defensive copies
            wifis = new ArrayList<>(wifis);
            cells = new ArrayList<>(cells);
            gps = new ArrayList<>(gps);
        }

        sortAll(wifis,cells,gps);
        // Read after sorting, so the primary fix is the first by TIMESTAMP_ORDER. It is also read
        // before pruning, so it is kept even when no scan matches it.
        bestGps = gps.isEmpty() ? null : gps.get(0);
        pruneUnused(wifis,cells,gps,baro);

        this.wifis = Collections.unmodifiableList(wifis);
        this.cells = Collections.unmodifiableList(cells);
        this.gps = Collections.unmodifiableList(gps);
        this.baro = baro;
        this.latestGps = latestGps==null? null : latestGps.clone();
    }

    private static String formatDelta(Timestamp t1, Timestamp t2) {
        // Right-aligns, in a 10-character column for the debug log, the age of t1 measured from
        // t2.
        return String.format("%1$10s", Durations.format(t1.ageMillisFrom(t2)));
    }

    /**
     * Returns a new mutable list of this set's GPS fixes plus the primary fix, which may repeat
     * one already present. The repeat is left for the receiving constructor's sortAll step.
     */
    private List<LocationFix> gatherGps() {
        return addGps( new ArrayList<LocationFix>(0), this);
    }

    /**
     * Anchors the window at the timestamp of CollectionUtils.min over the items rather than at the
     * current time; an empty input returns an immutable empty list.
     */
    private static <T extends Timed> List<T> filterByAge(Collection<T> items, long ageLimitMillis) {
        if ( items.isEmpty() ) {
            return Collections.emptyList();
        } else {
            T m = CollectionUtils.min(items);
            return CollectionUtils.filterFresh(items, ageLimitMillis, m.getTimestamp());
        }
    }

    private static List<LocationFix> addGps(List<LocationFix> working, ScanSet set) {
        working.addAll(set.gps);
        if(set.bestGps != null ) {
            working.add(set.bestGps);
        }
        return working;
    }

    /**
     * Read once at class initialization, so later config changes don't affect pruning.
     */
    private final static long maxAge = XpsConfig.getMaxOrganicGpsAgeDelta();

    /**
     * Calls the callback once per scan timestamp with the fix closest in time that has at least
     * the minimum satellite count and at most the maximum horizontal error. It also passes the
     * fix's position in the fixes iteration. A scan that repeats the timestamp of the scan just
     * before it is skipped, so only consecutive repeats collapse. A scan with no qualifying fix
     * within maxAgeMillis gets no callback.
     */
    static void matchClosest(Iterable<LocationFix> fixes, Iterable<? extends Timed> scans, ScanCallback callback, long maxAgeMillis) {
        int minGpsChannels = XpsConfig.getMinOrganicGpsNsat();
        int maxGpsError = XpsConfig.getMaxOrganicGpsHPE();
        Timed prev = null;
        for( Timed ts : scans ) {
            if ( prev == null || !ts.getTimestamp().equals(prev.getTimestamp()) ) {
                LocationFix best = null;
                int bestIndex = -1;
                int i = 0;
                // Starting at the limit means a fix farther than maxAgeMillis never matches.
                // Because the test is <=, a tie goes to the later fix: a scan at 10 s with fixes
                // at 8 s and 12 s, both 2000 ms away, picks the 12 s fix.
                long minsofar = maxAgeMillis;
                for (LocationFix gps : fixes) {
                    // abs makes fixes before and after the scan equally eligible.
                    long age = Math.abs(ts.getTimestamp().ageMillisFrom(gps.getTimestamp()));
                    if (age <= minsofar &&
                            gps.getSatelliteCount() >= minGpsChannels &&
                            gps.getHorizontalAccuracy() <= maxGpsError
                        ) {
                        best = gps;
                        bestIndex = i;
                        minsofar = age;
                    }
                    i += 1;
                }
                if ( best != null ) {
                    callback.onMatch(ts, best, bestIndex);
                }
                prev =  ts;
            }
        }
    }

    /**
     * Receives each match from matchClosest. index is the fix's position in the fixes iterable;
     * pruneUnused uses it to flag fixes and ScanSignature ignores it.
     */
    static abstract class ScanCallback {
        abstract void onMatch(Timed source, LocationFix test, int index);
    }


    /**
     * Each list is sorted, then deduplicated by its own identity order: BSSID for Wi-Fi, cell id
     * for cells, timestamp for GPS.
     */
    private static void sortAll(List<NetworkScanResult> wifis, List<CellMeasurement> cells, List<LocationFix> gps) {
        Collections.sort(wifis);
        CollectionUtils.removeDuplicates(wifis, ScanEntry.BSSID_ORDER);

        Collections.sort(cells);
        CollectionUtils.removeDuplicates(cells, CellHolder.BY_CELL_ID);

        Collections.sort(gps, Timed.TIMESTAMP_ORDER);
        CollectionUtils.removeDuplicates(gps, Timed.TIMESTAMP_ORDER);
    }

    private static void pruneUnused(List<NetworkScanResult> wifis, List<CellMeasurement> cells, List<LocationFix> gps, BaroReading baro) {

        if ( gps.isEmpty() )
            return;

        // With no other readings no fix can be matched, so all fixes are dropped; the constructor
        // has already recorded the primary fix.
        if ( wifis.isEmpty() && cells.isEmpty() && baro == null ) {
            gps.clear();
            return;
        }

        // inuse[i] becomes true when fix i is the closest match for any Wi-Fi, cell or baro
        // timestamp; a fix matched by several sources is simply flagged again.
        boolean[] inuse = new boolean[gps.size()];

        matchClosest(gps, wifis, new ScanCallback() {
            @Override
            void onMatch(Timed source, LocationFix test, int index) {
                inuse[index] = true;
            }
        }, maxAge);

        matchClosest(gps, cells, new ScanCallback() {
            @Override
            void onMatch(Timed source, LocationFix test, int index) {
                inuse[index] = true;
            }
        }, maxAge);

        matchClosest(gps, CollectionUtils.singletonOrEmpty(baro), new ScanCallback() {
            @Override
            void onMatch(Timed source, LocationFix test, int index) {
                inuse[index] = true;
            }
        }, maxAge);

        // Logged before retainFlagged so each inuse flag is printed next to the fix it was
        // computed for.
        logScan(wifis,cells,gps,baro,inuse);
        CollectionUtils.retainFlagged(gps, inuse);


    }

    private static void logScan(List<NetworkScanResult> wifis, List<CellMeasurement> cells, List<LocationFix> gps, BaroReading baro, boolean[] inuse) {
        // Returns at once in non-debug builds or when the scan trace logger has debug disabled, so
        // the grouping work below runs only when it will be printed.
        if ( !BuildConfig.DEBUG ) return;
        Logger2 scanTraceLogger = Logger2.create("WPS.API.Scan.Organic");
        if ( !scanTraceLogger.isDebugEnabled() ) return;

        Timestamp now = Timestamp.now();
        scanTraceLogger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        Map<Timestamp,List<NetworkScanResult>> wifiGroups = CollectionUtils.groupByTimestamp(wifis);
        Map<Timestamp,List<CellMeasurement>> cellGroups = CollectionUtils.groupByTimestamp(cells);
        TreeMap<Timestamp,List<BaroReading>> baroGroups = CollectionUtils.groupByTimestamp( CollectionUtils.singletonOrEmpty(baro));

        if ( !wifiGroups.isEmpty() ) {
            scanTraceLogger.debug("---------- Wi-Fi -----------");
            logGroup(wifiGroups, scanTraceLogger, now);
        }

        if ( !cellGroups.isEmpty() ) {
            scanTraceLogger.debug("---------- Cell ------------");
            logGroup(cellGroups, scanTraceLogger, now);
        }

        // Wi-Fi and cell sections print only when they have entries and the baro section only with
        // a reading, while the GPS section always prints; an X marks a flagged fix.
        if ( baro != null ) {
            scanTraceLogger.debug("---------- Baro ------------");
            logGroup(baroGroups, scanTraceLogger, now);
        }

        scanTraceLogger.debug("---------- GPS -------------");
        for ( int i=0;i<gps.size();i++) {
            LocationFix gps1 = gps.get(i);
            scanTraceLogger.debug("%s: [%s] %s", formatDelta(gps1.getTimestamp(), now), inuse[i] ? "X" : "-",gps1 );
        }
    }

    private static <T extends Timed> void logGroup(Map<Timestamp, List<T>> groups, Logger2 scanTraceLogger, Timestamp now) {
        for ( Map.Entry<Timestamp,List<T>> entry : groups.entrySet() ) {
            scanTraceLogger.debug("%s: %s", formatDelta(entry.getKey(), now), entry.getValue().toString());
        }
    }

    /**
     * True when some cell does not pass CellMeasurement.servingFilter.
     */
    private static boolean hasSpecialCell(List<CellMeasurement> cells) {
        return CollectionUtils.firstMatching(cells, CollectionUtils.NegatedPredicate.negate(CellMeasurement.servingFilter)) != null;
    }

    public boolean hasBaro() {
        return baro != null;
    }

    public boolean hasReadings() {
        return !wifis.isEmpty() || !cells.isEmpty();
    }

    /**
     * Counts GPS fixes left after pruning, but not the baro reading or a primary fix that pruning
     * removed.
     */
    public int size() {
        return wifis.size() + cells.size() + gps.size();
    }

    /**
     * Builds a new set holding only readings fresh relative to now. It carries over the baro
     * reading, the latest fix and all GPS fixes, including the primary one, and the GPS list is
     * then re-pruned against the windowed scans.
     */
    public ScanSet atTime(Timestamp now) {
        List<NetworkScanResult> wifis = Collections.emptyList();

        if ( !this.wifis.isEmpty() ) {
            long wifiSlidingWindow = XpsConfig.getWifiSlidingWindow();
            Timestamp wifiChoiceTs = CollectionUtils.min(this.wifis).getTimestamp();
            // Wi-Fi is kept only when the timestamp of CollectionUtils.min over the results lies
            // within the sliding window of now. The window is then anchored at that timestamp
            // rather than at now.
            if (wifiChoiceTs.ageMillisFrom(now) <= wifiSlidingWindow) {
                wifis = CollectionUtils.filterFresh(this.wifis, wifiSlidingWindow, wifiChoiceTs);
            }
        }

        List<CellMeasurement> cells = Collections.emptyList();

        // Without a special cell, the cell window starts at the min cell's timestamp when
        // last-cell caching is on and at now otherwise. With a special cell, the neighbour window
        // is anchored at the min cell, and nothing is kept if that cell is older than the window.
        if ( !hasSpecialCell(this.cells) ) {
            long cellSlidingWindow = XpsConfig.getCellSlidingWindow();
            if ( XpsConfig.isLastCellCachingEnabled()) {
                cells = filterByAge(this.cells,cellSlidingWindow);
            } else {
                cells = CollectionUtils.filterFresh(this.cells, cellSlidingWindow, now);
            }
        } else if ( !this.cells.isEmpty() ) {// special cell present
            long cellNeighbourSlidingWindow = XpsConfig.getNeighborCellSlidingWindow();
            Timestamp cellChoiceTs = CollectionUtils.min(this.cells).getTimestamp();
            if ( cellChoiceTs.ageMillisFrom(now) <= cellNeighbourSlidingWindow ) {
                cells = CollectionUtils.filterFresh(this.cells, cellNeighbourSlidingWindow, cellChoiceTs);
            }
        }

        // gatherGps re-adds the primary fix so the new set keeps it as a candidate.
        return new ScanSet(wifis, cells, gatherGps(), baro, latestGps, false);

    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ScanSet)) {
            return false;
        }
        ScanSet other = (ScanSet) o;
        // Equality looks only at cells and Wi-Fi, by their identity orders; GPS fixes, baro and
        // the latest fix are ignored.
        return CollectionUtils.sameElementsSorted(this.cells,other.cells, CellHolder.BY_CELL_ID) &&
               CollectionUtils.sameElementsSorted(this.wifis,other.wifis, ScanEntry.BSSID_ORDER);
    }

    @Override
    public int hashCode() {
        // The hash comes from the first Wi-Fi BSSID, else from the first cell identity, else it is
        // 0. Like equals, it ignores GPS and baro.
        if ( !wifis.isEmpty() ) {
            return wifis.get(0).getBssid().hashCode();
        } else if (!cells.isEmpty()) {
            return cells.get(0).getCellIdentity().hashCode();
        } else {
            return 0;
        }
    }

    public List<NetworkScanResult> getWifis() {
        return wifis;
    }

    public boolean hasSameWifis(List<NetworkScanResult> candidates) {
        return CollectionUtils.containsAll(wifis, candidates, ScanEntry.BSSID_ORDER);
    }

    public boolean hasSameGps(ScanSet oldOne) {
        return CollectionUtils.sameElementsSorted(gps, oldOne.gps, gpsOrder);
    }

    public boolean hasSameCells(List<CellMeasurement> candidates) {
        return CollectionUtils.containsAll(cells, candidates, CellHolder.BY_CELL_ID);
    }

    /**
     * Requires the Wi-Fi, cell and baro checks to pass. GPS is then accepted when oldOne's fixes
     * match the tail of this set's fixes under gpsOrder, or when all fixes of both sets share one
     * tile key and this set does not compare above oldOne.
     */
    public boolean isSameAs(ScanSet oldOne) {
        return hasSameWifis(oldOne.wifis) &&
                hasSameCells(oldOne.cells) &&
                sameBaro(oldOne.baro) &&
                (containsGps(oldOne.gps) ||
                 containsAllGps(oldOne.gps) && precedes(oldOne));
    }

    private boolean sameBaro(BaroReading old) {
        // Two missing readings match. Readings are compared by timestamp only, so a pressure
        // difference goes unnoticed.
        if ( this.baro == null && old == null) {
            return true;
        } else if ( this.baro == null || old == null) {
            return false;
        } else {
            return this.baro.equals(old);
        }
    }

    private boolean precedes(ScanSet older) {
        // The test is <= 0, so equally ranked sets count as preceding.
        return new ScanSetComparator().compare(this,older) <= 0;
    }

    private boolean containsAllGps(List<LocationFix> incoming) {
        // Pooling into a HashSet drops fixes equal under LocationFix.equals before the pooled
        // fixes are checked for a common tile at the configured level.
        Set<LocationFix> fixes = new HashSet<>(gps);
        fixes.addAll(incoming);
        return CollectionUtils.allEqual(fixes, new SpanComparator(XpsConfig.getGpsCollapsingTileIdLevel()) );
    }

    public List<CellMeasurement> getCells() {
        return cells;
    }

    public ScanSet merge(ScanSet newer) {
        List<NetworkScanResult> wifis = new ArrayList<>(this.wifis);
        wifis.addAll(newer.wifis);

        // cells are only carried over when the newer set has cells of its own
        List<CellMeasurement> cells = new ArrayList<>(0);
        if ( !newer.cells.isEmpty() ) {
            cells.addAll(this.cells);
            cells.addAll(newer.cells);
        }

        // Newer values win when present; otherwise this set's values are kept.
        LocationFix latest = newer.latestGps == null ? this.latestGps : newer.latestGps;
        BaroReading baroReading = newer.baro == null ? baro : newer.baro;
        // GPS fixes from both sets, primary fixes included, are pooled, then sorted, deduplicated
        // by timestamp and re-pruned against the merged scans. Merged Wi-Fi duplicates collapse by
        // BSSID in sortAll.
        return new ScanSet(wifis, cells, addGps(gatherGps(), newer), baroReading, latest, false);
    }

    /**
     * Compares fixes by position and quality only, ignoring timestamps: approximate latitude,
     * longitude and altitude, then horizontal error, then satellite count. The GPS tail and
     * same-GPS checks use it.
     */
    private final static Comparator<LocationFix> gpsOrder =
            new Comparator<LocationFix>() {
                @Override
                public int compare(LocationFix left, LocationFix right) {
                    int delta = LocationFix.APPROX_DOUBLE_ORDER.compare(left.getLatitude(),right.getLatitude());
                    if (delta != 0)
                        return delta;
                    delta = LocationFix.APPROX_DOUBLE_ORDER.compare(left.getLongitude(),right.getLongitude());
                    if (delta != 0)
                        return delta;
                    delta = LocationFix.APPROX_DOUBLE_ORDER.compare(left.getAltitude(),right.getAltitude());
                    if (delta != 0)
                        return delta;
                    delta = left.getHorizontalAccuracy()-right.getHorizontalAccuracy();
                    if (delta != 0)
                        return delta;
                    delta = left.getSatelliteCount()-right.getSatelliteCount();
                    if (delta != 0)
                        return delta;
                    return 0;
                }

            };

    /**
     * Orders fixes by GeoMath.tileKey at the level given to the constructor, so two fixes compare
     * as 0 exactly when their tile keys match.
     */
    private static class SpanComparator implements Comparator<LocationFix> {

        private final int windowMillis;

        public SpanComparator(int windowMillis) {
            this.windowMillis = windowMillis;
        }

        @Override
        public int compare(LocationFix left, LocationFix right) {
            return Long.compare(GeoMath.tileKey(left.getLatitude(), left.getLongitude(), windowMillis), GeoMath.tileKey(right.getLatitude(), right.getLongitude(), windowMillis));
        }
    }

    /**
     * Checks candidates against the tail of gps under gpsOrder; with assertionsOff set, the
     * sortedness precheck is short-circuited.
     */
    public boolean containsGps(List<LocationFix> candidates) {
        if ( assertionsOff || CollectionUtils.isSorted(candidates, Timed.TIMESTAMP_ORDER)) {
            return CollectionUtils.hasSuffix(gps, candidates,gpsOrder);
        } else {
            throw new AssertionError();
        }
    }

    public List<LocationFix> getGps() {
        return gps;
    }

    public LocationFix getLatestGps() {
        return latestGps;
    }

    /**
     * The fix recorded before pruning; it may be absent from getGps.
     */
    public LocationFix getPrimaryGps() {
        return bestGps;
    }

    public BaroReading getBaro() {
        return baro;
    }

}
