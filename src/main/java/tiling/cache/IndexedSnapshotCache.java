/*
 * Keeps scan sets like its base cache, but its size is the number of distinct Wi-Fi, cell and GPS
 * keys across all entries rather than the sum of entry sizes. When an entry is added at either
 * end, its keys are reference-counted in one map per key type. The counts go down when the base
 * class removes the entry through removeEntry, and a key leaves its map once its count reaches
 * zero. Barometer readings are counted the same way but are not part of the size. Trimming evicts
 * from the eldest end but never drops the last entry.
 */
package tiling.cache;

import app.baro.BaroReading;

import app.config2.LocationFix;

import app.scan2.ScanSet;

import app.wifi.NetworkScanResult;

import cell.CellMeasurement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An indexed {@link ScanSet}-based cache with a {@link #getMaxSize() maximum size}.
 * <p>
 * The size of a cache object is not the number of scan sets that it contains but rather the
 * number of distinct Wi-Fi, cell and GPS keys over all of its entries.
 *
 * @see SizeBoundedCache
 */
public final class IndexedSnapshotCache extends SizeBoundedCache {
    private Map<NetworkScanResult, RefCount> countsByWifi;
    private Map<CellMeasurement, RefCount> countsByCell;
    private Map<LocationFix, RefCount> countsByGps;
    private Map<BaroReading, RefCount> countsByBaro;

    public IndexedSnapshotCache(int maxSize) {
        super(maxSize);
        countsByWifi = new HashMap<>();
        countsByCell = new HashMap<>();
        // GPS fixes are keyed through the LocationFix.ORDER comparator, so two fixes that it ranks
        // equal share one count.
        countsByGps = new TreeMap<>(LocationFix.ORDER);
        countsByBaro = new HashMap<>();

        clear();
    }

    private void indexEntry(ScanSet entry) {
        Iterable<NetworkScanResult> wifis = entry.getWifis();
        Iterable<CellMeasurement> cells = entry.getCells();
        Iterable<LocationFix> gpsFixes = entry.getGps();
        BaroReading value = entry.getBaro();
        for (NetworkScanResult wifi : wifis) {
            increment(countsByWifi, wifi);
        }

        for (CellMeasurement cell : cells) {
            increment(countsByCell, cell);
        }

        for (LocationFix gps : gpsFixes) {
            increment(countsByGps, gps);
        }

        if(value != null){
            increment(countsByBaro, value);
        }
    }

    /**
     * A key seen for the first time starts at 1; a count that wraps past Integer.MAX_VALUE to a
     * negative number is set back to 1.
     */
    private static <T> void increment(Map<T, RefCount> counts, T key) {
        RefCount count = counts.get(key);
        if (count == null) {
            count = new RefCount(1);
            counts.put(key, count);
        } else {
            assert(count.count > 0);
            ++count.count;
            if (count.count <= 0) { // overflow
                count.count = 1;
            }
        }
    }

    /**
     * A count reaching zero removes the key, so the key sets and key counts cover only keys that
     * some remaining entry still holds.
     */
    private static <T> void decrement(Map<T, RefCount> counts, T key) {
        RefCount count = counts.get(key);
        if (count == null) {
            assert(false);
        } else {
            assert(count.count > 0);
            --count.count;
            if (count.count <= 0) {
                counts.remove(key);
            }
        }
    }

    public synchronized Set<NetworkScanResult> getWifiKeys() {
        return countsByWifi.keySet();
    }

    public synchronized Set<BaroReading> getBaroKeys() {
        return countsByBaro.keySet();
    }


    public synchronized Set<CellMeasurement> getCellKeys() {
        return countsByCell.keySet();
    }

    public synchronized Set<LocationFix> getGpsKeys(){
        return countsByGps.keySet();
    }

    public synchronized int countWifiKeys() {
        return countsByWifi.size();
    }

    public synchronized int countBaroKeys() {
        return countsByBaro.size();
    }

    public synchronized int countCellKeys() {
        return countsByCell.size();
    }

    public synchronized int countGpsKeys(){
        return countsByGps.size();
    }

    /**
     * The base class routes every single-entry removal through this method: eviction, remove,
     * replacement of matching entries and copyUntil. Undoing the counts here therefore keeps the
     * maps in step with the list.
     */
    @Override
    protected ScanSet removeEntry(Iterator<ScanSet> it) {
        assert it.hasNext();

        ScanSet entry = super.removeEntry(it);
        Iterable<NetworkScanResult> wifis = entry.getWifis();
        Iterable<CellMeasurement> cells = entry.getCells();
        Iterable<LocationFix> gpsFixes = entry.getGps();
        BaroReading value = entry.getBaro();

        for (NetworkScanResult wifi : wifis) {
            decrement(countsByWifi, wifi);
        }

        for (CellMeasurement cell : cells) {
            decrement(countsByCell, cell);
        }

        for (LocationFix gps : gpsFixes) {
            decrement(countsByGps, gps);
        }

        if (value != null) {
            decrement(countsByBaro, value);
        }

        return entry;
    }

    @Override
    public synchronized void clear() {
        // The maps are emptied before super.clear, because super.clear notifies the resize
        // listener with getSize, which must already read zero.
        countsByWifi.clear();
        countsByCell.clear();
        countsByGps.clear();
        countsByBaro.clear();
        super.clear();
    }

    /**
     * Example: with a maximum of 5, a lone entry holding 3 Wi-Fi keys and 4 cell keys keeps a size
     * of 7 and is not evicted.
     */
    @Override
    protected void trimToMaxSize() {
        /*
         * NOTE: At least one entry is always kept, even if it alone exceeds the maximum size.
         */
        while (getSize() > getMaxSize() && entryCount() > 1) {
            evictEldest();
        }
    }

    @Override protected void addLast(ScanSet entry) {
        super.addLast(entry);
        // Because indexing happens inside the add, the trimToMaxSize that put runs afterwards
        // already counts the new entry's keys.
        indexEntry(entry);
    }

    @Override protected void addFirst(ScanSet entry) {
        super.addFirst(entry);
        indexEntry(entry);
    }

    @Override
    public synchronized int getSize() {
        // Example: two entries that share one Wi-Fi access point and each hold their own cell give
        // 1 + 2 = 3; barometer keys never add to the size.
        return countWifiKeys() + countCellKeys() + countGpsKeys();
    }

    /**
     * A mutable holder, so a count changes in place without putting a new value into the map.
     */
    private static final class RefCount {
        int count;

        RefCount(int value) {
            this.count = value;
        }
    }
}
