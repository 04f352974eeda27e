/*
 * Stores each value in an LruCache, paired with the timestamp it was stored at, so that entries
 * can later be dropped by age. get and put unwrap the pair and return only the value, and
 * iteration hands out values without timestamps. Eviction by size and recency comes from the
 * LruCache, and removeOlderThan adds eviction by age.
 */
package app.geo;

import java.util.Iterator;
import java.util.Map;

import app.time.Timestamp;

public class TimedCache<K,V> implements Iterable<Map.Entry<K,V>>
{
    private final LruCache<K, Pair<V, Timestamp>> cache;

    /**
     * A missing entry, seen as a null pair, gives null.
     */
    private static <V> V unwrap(Pair<V, Timestamp> vTimestampPair)
    {
        return vTimestampPair == null ? null : vTimestampPair.first;
    }

    public TimedCache(int capacity)
    {
        cache = new LruCache<K, Pair<V, Timestamp>>(capacity);
    }

    public int getCapacity()
    {
        return cache.getCapacity();
    }

    public V get(K key)
    {
        return unwrap(cache.get(key));
    }

    public V put(K key, V value)
    {
        return put(key, value, Timestamp.now());
    }

    /**
     * Returns the value previously stored under key, without its timestamp, or null if there was
     * none.
     */
    public V put(K key, V value, Timestamp timestamp)
    {
        if (value == null) throw new NullPointerException("value must not be null");

        return unwrap(cache.put(key, Pair.of(value, timestamp)));
    }

    private class EntryIterator implements Iterator<Map.Entry<K,V>>
    {
        private final Iterator<Map.Entry<K, Pair<V, Timestamp>>> inner;

        private class SimpleEntry implements Map.Entry<K,V>
        {
            private final K key;
            private V value;

            private SimpleEntry(K key, V value)
            {
                this.key = key;
                this.value = value;
            }

            public K getKey()
            {
                return key;
            }

            public V getValue()
            {
                return value;
            }

            public V setValue(V v)
            {
                V previous = this.value;
                this.value = v;
                return previous;
            }
        }

        public boolean hasNext()
        {
            return inner.hasNext();
        }

        public Map.Entry<K,V> next()
        {
            Map.Entry<K, Pair<V, Timestamp>> next = inner.next();
            // Builds a detached entry, so setValue changes only this copy and never the cache.
            return new SimpleEntry(next.getKey(), next.getValue().first);
        }

        public void remove()
        {
            inner.remove();
        }

        private EntryIterator(Iterator<Map.Entry<K, Pair<V, Timestamp>>> inner)
        {
            this.inner = inner;
        }
    }

    public Iterator<Map.Entry<K,V>> iterator(){
        return new EntryIterator(cache.iterator());
    }

    /**
     * Removes the entries whose age from threshold exceeds maxAge; this walk does not change
     * recency order.
     */
    public void removeOlderThan(long maxAge, Timestamp threshold) {
        Iterator<Map.Entry<K,Pair<V,Timestamp>>> iter = cache.iterator();
        while(iter.hasNext()){
            Pair<V, Timestamp> entry = iter.next().getValue();
            long age = entry.second.ageMillisFrom(threshold);
            if(age > maxAge) iter.remove();
        }
    }

    public Timestamp getTimestamp(K key) {
        // The key must be present: a missing key makes cache.get return null, and this dereference
        // then throws NullPointerException. The lookup also counts as a use and moves the entry to
        // the most recent end.
        return cache.get(key).second;
    }

    public void touch(K key) {
        cache.touch(key);
    }

    public int size() {
        return cache.size();
    }
}
