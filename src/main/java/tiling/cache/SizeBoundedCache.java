package tiling.cache;

import app.geo.Predicate;

import app.scan2.ScanSet;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A ScanSet-based cache of at most a particular size. The size of the cache is the sum of the
 * sizes of its entries. Not all methods of this class are limited to the nominal size of the
 * cache: entries appended by {@link #copyUntil(SizeBoundedCache, Predicate)} are not trimmed.
 * {@link #put(ScanSet)} and {@link #setMaxSize(int)} evict the eldest entries until the cache
 * fits within its maximum size.
 */
public class SizeBoundedCache {
    /**
     * Sum of size() over the entries, kept in step only by addFirst, addLast and removeEntry.
     */
    private int size;
    /**
     * Index 0 holds the most recently put entry and the end holds the eldest, which is evicted
     * first.
     */
    private final List<ScanSet> entries;

    /**
     * The maximum size for this cache.
     */
    private int maxSize;

    private ResizeListener resizeListener;

    private int previousSize;

    /**
     * Create an empty cache with a nominal maximum size.
     * @param maxSize - the size of the cache
     */
    public SizeBoundedCache(int maxSize) {
        if (maxSize < 1) {
            throw new IllegalArgumentException("The maxSize must be greater than zero: " + maxSize);
        }

        entries = new LinkedList<>();
        this.maxSize = maxSize;
    }

    /**
     * Iterate from the front of the list to see if an entry is in the cache
     * @return true is the iterator yields a matching entry; false otherwise
     */
    protected static boolean containsMatch(ScanSet scanSet, Iterator<ScanSet> it) {
        while (it.hasNext()) {
            ScanSet entry = it.next();
            if (scanSet.isSameAs(entry)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stricter than isSameAs: remove(ScanSet) needs both equals and the same GPS.
     */
    private static boolean matchesEntry(ScanSet scan, ScanSet entry) {
        return scan.equals(entry) && scan.hasSameGps(entry);
    }

    /**
     * Remove matching entries from cache.
     */
    private void removeMatching(ScanSet scanSet) {
        // Removal goes through this list iterator, so entries can be deleted while iterating.
        for (ListIterator<ScanSet> it = entries.listIterator(); it.hasNext();) {
            ScanSet entry = it.next();
            if (entry.isSameAs(scanSet)) {
                removeCurrent(it);
            }
        }
    }

    /**
     * Notify a {@link ResizeListener resize listener} that the size of the cache has changed.
     */
    private void notifySizeChange() {
        int newSize = getSize();
        if (previousSize != newSize) {
            // Read once into a local so the null check and the call use the same listener.
            ResizeListener listener = resizeListener;
            if (listener != null) {
                listener.onResize(newSize);
            }
        }
        // Updated even with no listener set, so a listener installed later only hears about later
        // changes.
        previousSize = newSize;
    }

    /**
     * Removes the next entry of the iterator and subtracts its size from the cache size.
     */
    protected ScanSet removeEntry(Iterator<ScanSet> it) {
        // Callers position the iterator just before the entry, as removeCurrent does; next()
        // returns it and remove() deletes it.
        ScanSet removed = it.next();
        size -= removed.size();
        it.remove();
        return removed;
    }

    /**
     * See {@link List#clear()}
     */
    protected void clear() {
        entries.clear();
        size = 0;

        notifySizeChange();
    }

    /**
     * Changes the maximum allowed size of the cache and evicts the eldest entries until the cache
     * fits within the new limit.
     *
     * @param maxSize the new size limit for this cache
     * @see #trimToMaxSize()
     */
    public synchronized void setMaxSize(int maxSize) {
        if (maxSize < 1) {
            throw new IllegalArgumentException("The maxSize must be greater than zero: " + maxSize);
        }
        this.maxSize = maxSize;
        trimToMaxSize();
        notifySizeChange();
    }

    /**
     * Sets a {@link ResizeListener listener} to be notified when the size of the cache changes. Only
     * a single listener can be installed at a time; calling this method with a non-null listener
     * will replace a previously registered listener.
     * @param listener - the listener to be notified or <code>null</code> to unregister the
     * previous listener
     */
    public synchronized void setResizeListener(ResizeListener listener) {
        this.resizeListener = listener;
    }

    /**
     * Puts all of the entries of this cache into the destination, from the eldest to the most
     * recent, so that the order of the entries is preserved.
     * <p>
     * Note that the destination may evict entries to stay within its maximum size.
     *
     * @param destination the cache into which all the entries of this cache are put
     */
    public synchronized void copyEntriesTo(SizeBoundedCache destination) {
        // Walks from the eldest to the newest; put adds at the front, so the destination ends up
        // in the same order. put skips entries without readings or baro and entries it already
        // contains.
        for (ListIterator<ScanSet> it = reverseIterator(); it.hasPrevious();) {
            destination.put(it.previous());
        }
    }

    /**
     * Moves entries from the front of this cache into the snapshot until the size of the
     * snapshot would exceed {@code snapshotSize}. An entry is only held back once the snapshot
     * would contain more than one entry.
     *
     * @param snapshot The snapshot to populate
     * @param snapshotSize Maximum size of the snapshot
     * @throws IllegalArgumentException if snapshotSize is negative
     */
    public synchronized void copyTo(SizeBoundedCache snapshot, final int snapshotSize) {
        if (snapshotSize < 0) {
            throw new IllegalArgumentException("Size of snapshot must not be negative");
        }
        // Example: with snapshotSize 5, if the snapshot size reaches 3 after one entry and 7 after
        // the second, the second entry is taken back and the snapshot keeps size 3.
        copyUntil(snapshot, new Predicate<SizeBoundedCache>() {
            @Override
            public boolean test(SizeBoundedCache snapshot) {
                return snapshot.getSize() > snapshotSize;
            }
        });
    }

    /**
     * Moves entries from the front of this cache to the end of the snapshot. Once the snapshot
     * holds more than one entry and the predicate holds for it, the last moved entry is taken
     * back out of the snapshot, stays in this cache and copying stops.
     *
     * @param snapshot The snapshot to populate
     * @param predicate {@link Predicate} that is checked while copying
     */
    public synchronized <T extends SizeBoundedCache> void copyUntil(T snapshot, Predicate<T> predicate) {
        ListIterator<ScanSet> it = entries.listIterator();
        while (it.hasNext()) {
            snapshot.addLast(it.next());
            // The first entry is always moved, whatever its size, because the predicate is only
            // checked from the second entry on.
            if (snapshot.entryCount() > 1 && predicate.test(snapshot)) {
                // addLast put the entry at the snapshot's eldest end, so evictEldest removes
                // exactly it; it has not yet been removed from this cache.
                snapshot.evictEldest();
                break;
            } else {
                removeCurrent(it);
            }
        }

        // Only this cache's listener is notified; the snapshot's own size change is not reported.
        notifySizeChange();
    }

    /**
     * Remove the entry last returned by {@link Iterator#next()}.
     */
    protected void removeCurrent(ListIterator<ScanSet> it) {
        assert it.hasPrevious();
        // Steps back over the element just returned by next(), so removeEntry's next() returns
        // that same element again.
        it.previous();

        // Remove the entry
        removeEntry(it);
    }

    public synchronized void put(ScanSet set) {
        //don't put useless entries in history
        if (!set.hasReadings() && !set.hasBaro()) return;

        if (!contains(set)) {
            removeMatching(set);
            addFirst(set);
            // An entry whose size alone exceeds maxSize is evicted too, as the eldest entries keep
            // being removed until the sum fits.
            trimToMaxSize();
        }
        notifySizeChange();
    }

    /**
     * Trims the scan cache to the maximum allowed size.
     */
    protected void trimToMaxSize() {
        // maxSize is at least 1, so the loop stops at the latest once the size sum is back to 0.
        while (getSize() > maxSize) {
            evictEldest();
        }
    }

    public synchronized boolean contains(ScanSet set) {
        return containsMatch(set, entries.iterator());
    }

    public synchronized int getMaxSize() {
        return maxSize;
    }

    public synchronized void remove(ScanSet set) {
        if (isEmpty()) {
            return;
        }

        // Only the first entry matching both equals and GPS is removed, and the listener is
        // notified only when something was removed.
        for (ListIterator<ScanSet> it = entries.listIterator(); it.hasNext();) {
            ScanSet entry = it.next();
            if (matchesEntry(entry, set)) {
                removeCurrent(it);
                notifySizeChange();

                // NOTE: Assume that we only have one entry matching `set`
                return;
            }
        }
    }

    /**
     * Appends an entry to the end of the cache.
     */
    protected void addLast(ScanSet scanSet) {
        entries.add(scanSet);
        size += scanSet.size();
    }

    public synchronized boolean isEmpty() {
        return entries.isEmpty();
    }

    protected int entryCount() {
        return entries.size();
    }

    protected void addFirst(ScanSet scanSet) {
        entries.add(0, scanSet);
        size += scanSet.size();
    }

    /**
     * Removes the entry at the end of the list, which is the least recently added one.
     */
    protected void evictEldest() {
        assert !isEmpty();
        // reverseIterator starts past the last element, so removeCurrent's previous() lands on the
        // eldest entry.
        removeCurrent(reverseIterator());
    }

    protected ListIterator<ScanSet> reverseIterator() {
        return entries.listIterator(entries.size());
    }

    /**
     * @return The current size of cache. Note that this value may exceed the {@link #getMaxSize()
     * nominal maximum size}, as not every method trims the cache.
     */
    public synchronized int getSize() {
        return size;
    }

    /**
     * Listener that gets informed every time the size of the cache changes
     */
    public interface ResizeListener {
        void onResize(int size);
    }
}
