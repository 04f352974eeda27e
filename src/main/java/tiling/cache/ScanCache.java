package tiling.cache;

import app.config2.XpsConfig;

import app.diagnostics.Logger2;

import app.scan2.ScanSet;

/**
 * The cache of {@link ScanSet} entries.
 *
 * @see IndexedSnapshotCache
 */
public final class ScanCache {
    private final int maxSize;

    private final Logger2 logger = Logger2.create("WPS.API.ScanCache");

    /**
     * A pointer to the main cache
     */
    private IndexedSnapshotCache cache;

    /**
     * A second-chance cache whose maximum size is what is left of {@link #maxSize} after the
     * main cache, but at least 1.
     */
    private SizeBoundedCache overflowCache;

    /**
     * A pointer to the dedicated snapshot cache.
     */
    private IndexedSnapshotCache snapshot;

    public ScanCache() {
        this(XpsConfig.getScanCacheSize());
    }

    public ScanCache(int maxSize) {
        this.maxSize = maxSize;
        this.cache = new IndexedSnapshotCache(maxSize);
        // Example: with maxSize 100 and a main cache of size 70, the second-chance cache may hold
        // 30; once the main cache reaches 100 or more, the limit stays at 1, the smallest
        // SizeBoundedCache accepts.
        this.overflowCache = new SizeBoundedCache(Math.max(1, maxSize - cache.getSize()));
        this.cache.setResizeListener(new SizeBoundedCache.ResizeListener() {
            @Override
            public void onResize(int size) {
                // Runs while the main cache's lock is held and then takes the second-chance
                // cache's lock. Lowering the limit evicts the eldest second-chance entries.
                overflowCache.setMaxSize(Math.max(1, maxSize - cache.getSize()));
            }
        });
        this.snapshot = null;
    }

    /**
     * {@code True} when a snapshot is currently in existence.
     */
    private boolean hasSnapshot() {
        return snapshot != null;
    }

    /**
     * Takes a partial snapshot of the cache. Entries are moved from the main cache into a new
     * snapshot until its size would exceed {@code length}.
     *
     * @return The cache's snapshot
     * @throws IllegalStateException if a snapshot already exists
     * @see #snapshot
     * @see #getSnapshot()
     * @see #commitSnapshot()
     * @see #rollbackSnapshot()
     */
    public synchronized IndexedSnapshotCache takePartialSnapshot(int length) {
        if (hasSnapshot()) {
            throw new IllegalStateException("The snapshot must be cleared or rolled back before another one is taken");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("taking partial snapshot (%d)", length);
        }

        // Same nominal limit as the main cache; the snapshot's size is bounded by length through
        // copyTo, not by its own trimming.
        snapshot = new IndexedSnapshotCache(maxSize);

        // Entries move out of the main cache, so its size drops and the listener raises the
        // second-chance limit.
        cache.copyTo(snapshot, length);

        return getSnapshot();
    }

    /**
     * Clear the cache and drop the snapshot.
     */
    public synchronized void clear() {
        cache.clear();

        snapshot = null;
    }

    /**
     * Add an entry to the cache, unless the second-chance cache or the current snapshot already
     * contains it.
     *
     * @see SizeBoundedCache#put(ScanSet)
     */
    public synchronized void add(ScanSet arg) {
        //don't bother add if in 2ndchance cache
        if (overflowCache.contains(arg)) {
            return;
        }

        // check if snapshot has a similar entry
        if (snapshot != null && snapshot.contains(arg)) {
            return;
        }

        // Reached only when neither the second-chance cache nor the snapshot holds an entry that
        // isSameAs the argument.
        cache.put(arg);
    }

    public void setLoggingDisabled(boolean disabled) {
        logger.setMuted(disabled);
    }

    /**
     * Accepts the current snapshot. All entries in the snapshot are copied over
     * to the second-chance buffer. Then the snapshot is discarded. After this
     * method returns, the snapshot pointer is set to null.
     *
     * @see #snapshot
     */
    public synchronized void commitSnapshot() {
        if (!hasSnapshot()) {
            throw new IllegalStateException("A snapshot must exist for it to be cleared");
        }
        logger.debug("clearing snapshot");

        // The second-chance cache trims to its own limit, so the eldest snapshot entries may be
        // dropped here.
        snapshot.copyEntriesTo(overflowCache);
        snapshot = null;
    }

    public synchronized void remove(ScanSet scanSet) {
        cache.remove(scanSet);
        // The removed entry gets a second chance; put ignores it if it has neither readings nor
        // baro.
        overflowCache.put(scanSet);
    }

    public synchronized IndexedSnapshotCache getCache() {
        return cache;
    }

    public synchronized IndexedSnapshotCache getSnapshot() {
        if (!hasSnapshot()) {
            throw new IllegalStateException("A snapshot must exist before getSnapshot is called");
        }
        return snapshot;
    }

    /**
     * Discards the current snapshot. The entries left in the main cache are copied into the
     * snapshot, which then becomes the main cache. After this method returns, the snapshot
     * pointer is set to null.
     *
     * @see #snapshot
     */
    public synchronized void rollbackSnapshot() {
        if (!hasSnapshot()) {
            throw new IllegalStateException("A snapshot must exist for it to be rolled back");
        }
        logger.debug("rolling back snapshot");

        cache.copyEntriesTo(snapshot);
        // The snapshot object itself becomes the main cache, and the previous main cache object is
        // dropped.
        cache = snapshot;
        cache.setResizeListener(new SizeBoundedCache.ResizeListener() {
            @Override
            public void onResize(int size) {
                overflowCache.setMaxSize(Math.max(1, maxSize - cache.getSize()));
            }
        });
        overflowCache.setMaxSize(Math.max(1, maxSize - cache.getSize()));

        snapshot = null;
    }
}
