/*
 * A bounded cache on an access-ordered LinkedHashMap: each get moves an entry to the most recent
 * end. A put that takes the size above capacity evicts the least recently used entry. Hit-rate
 * statistics are counted only while trace logging is on.
 */
package app.geo;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.diagnostics.Logger2;
import build.BuildConfig;

public class LruCache<K, V> implements Iterable<Map.Entry<K,V>> {
    private static final boolean assertionsDisabled;
    static {
        // debug-only checks are switched off
        assertionsDisabled = true;
    }

    private final Logger2 logger = Logger2.create("WPS.API.Cache");
    private final Map<K,V> map;
    private int capacity;
    private int hits;
    private int lookups;

    public LruCache(){
        this(60);
    }

    public LruCache(int capacity){
        this.capacity = capacity;
        // With capacity 2, putting a and b, then reading a and putting c, evicts b.
        map = new LinkedHashMap<K,V>(capacity, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return (size() > LruCache.this.capacity);
            }
        };
        if (!assertionsDisabled && map.size() > capacity) {
            throw new AssertionError();
        }
        resetStats();
    }

    private void resetStats() {
        hits = 0;
        lookups = 0;
    }

    private void recordStat(V value){
        // Lookups made while tracing is off are not counted, so the rate covers only traced
        // lookups.
        if( ! logger.isTraceEnabled())return;
        boolean hit = (value != null);

        ++ lookups;
        if(hit) ++ hits;
        if(BuildConfig.VERBOSE_LOGGING){
            logger.trace("cache %s (hit rate: %d/%d, %.2f%%)",
                    (hit ? "hit": "miss"),
                    hits, lookups, 100.0 * hits / lookups);
        }
    }

    public V get(K uuid)
    {
        V result = map.get(uuid);
        recordStat(result);
        return result;
    }

    public V put(K key, V value)
    {
        if(key == null) throw new NullPointerException("key must not be null");
        if(value == null) throw new NullPointerException("value must not be null");

        // A capacity of zero or less stores nothing and always returns null.
        if(capacity > 0)
        {
            V old = map.put(key, value);
            return old;
        }
        return null;
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * Entries come out from least to most recently used, and walking them does not change that
     * order.
     */
    public Iterator<Map.Entry<K,V>> iterator(){
        return map.entrySet().iterator();
    }

    // Reading an entry moves it to the most recently used position.
    public void touch(K key) {
        map.get(key);
    }

    public int size() {
        return map.size();
    }
}
