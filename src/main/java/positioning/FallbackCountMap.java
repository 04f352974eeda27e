/*
 * An LRU cache of integer counts whose get returns -1 instead of null, so callers can read a
 * missing count without a null check.
 */
package positioning;

import app.geo.LruCache;

public final class FallbackCountMap<Key> extends LruCache<Key, Integer> {

    public FallbackCountMap(int maxSize) {
        super(maxSize);
    }

    private static Integer orMinusOne(Integer value) {
        return value == null ? -1 : value;
    }

    @Override
    public Integer get(Key key) {
        return orMinusOne(super.get(key));
    }

}
