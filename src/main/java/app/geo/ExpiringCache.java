package app.geo;

import app.time.Timestamp;

/**
 * A cache whose entries expire after a configured time-to-live (TTL).
 * <p>
 * Expired entries are purged on every insertion and lookup. All operations
 * can take an explicit timestamp so that time can be simulated.
 * </p>
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class ExpiringCache<K, V> extends TimedCache<K, V> {
	private final long ttlMillis;

	/**
	 * Constructs an ExpiringCache with specified TTL and capacity.
	 *
	 * @param ttlMillis  time-to-live for cache entries in milliseconds
	 * @param maxSize    the capacity passed to the underlying cache
	 */
	public ExpiringCache(long ttlMillis, int maxSize) {
		super(maxSize);
		this.ttlMillis = ttlMillis;
	}

	/**
	 * Retrieves a value from the cache using the current system time.
	 *
	 * @param key the key whose associated value we want
	 * @return the cached value, or null if not found or expired
	 */
	@Override
	public V get(K key) {
		// Goes through getAt so expired entries are purged before every lookup.
		return getAt(key, Timestamp.now());
	}

	/**
	 * Stores a value in the cache using the current system time.
	 *
	 * @param key the key with which the value is to be associated
	 * @param value the value to be cached
	 * @return the result of the underlying put
	 */
	@Override
	public V put(K key, V value) {
		return put(key, value, Timestamp.now());
	}

	@Override
	public V put(K key, V value, Timestamp now) {
		// Expired entries are purged with the same timestamp as the insertion, before the new
		// entry is added.
		purgeExpired(now);
		return super.put(key, value, now);
	}

	/**
	 * Retrieves a cached value, removing expired entries first.
	 *
	 * @param key the key whose value we want
	 * @param now the timestamp representing the current time (to support simulated time)
	 * @return the cached value, or null if not found or expired
	 */
	public V getAt(K key, Timestamp now) {
		// Purging first means an entry older than ttlMillis at this timestamp is never returned.
		purgeExpired(now);
		return super.get(key);
	}

	/**
	 * Removes entries older than ttlMillis relative to now; it can be called alone to trim the
	 * cache without a lookup or insertion.
	 */
	public void purgeExpired(Timestamp now) {
		removeOlderThan(ttlMillis, now);
	}
}
