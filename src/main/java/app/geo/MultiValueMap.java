package app.geo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A HashMap implementation that stores multiple values per key.
 * <p>
 * Each key maps to a list of values. Provides convenience methods for adding
 * single values to a key, automatically creating the value list if needed.
 * </p>
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class MultiValueMap<K, V> extends HashMap<K, List<V>> {
	/**
	 * The new list is stored in the map before it is returned, so values added to it are visible
	 * through get.
	 */
	private List<V> getOrCreateList(K key) {
		List<V> list = get(key);
		if (list == null) {
			list = new ArrayList<V>();
			put(key, list);
		}
		return list;
	}

	/**
	 * Adds a value to the list associated with the given key.
	 * Creates the list if it doesn't already exist.
	 *
	 * @param key   the key to which the value should be added
	 * @param value the value to add
	 */
	public void add2(K key, V value) {
		// Duplicate values are kept, in the order they were added.
		getOrCreateList(key).add(value);
	}
}
