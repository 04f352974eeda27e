/*
 * Keeps Timed items in a linked list where new entries go on the front, so the tail holds the
 * entries added earliest. Items are pruned or filtered by age against a threshold the caller
 * passes in. evictStale and trimTo cut from the tail, while first and getIfFresh read the head.
 * The sortedness checks after each add are skipped because assertionsDisabled is fixed to true.
 */
package app.geo;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import app.time.Timed;
import app.time.Timestamp;

public class AgeBoundedList<T extends Timed> implements Iterable<T>{
    private static final boolean assertionsDisabled;
    static {
        // debug-only checks are switched off
        assertionsDisabled = true;
    }

    /**
     * Age limit in milliseconds, used only by evictStale; filterFresh and getIfFresh take their
     * own limit, and filterFresh's parameter shadows this field.
     */
    private final long maxAge;
    private final LinkedList<T> items;

    public AgeBoundedList(long maxAge) {
        this.maxAge = maxAge;
        items = new LinkedList<T>();
    }

    /**
     * Removes tail items while their age exceeds maxAge and stops at the first item within it, so
     * a stale item behind a fresh tail stays; returns how many were removed.
     */
    public int evictStale(Timestamp threshold){
        int numRemoved = 0;
        while(!items.isEmpty()){
            if(items.getLast().getTimestamp().ageMillisFrom(threshold) > maxAge){
                items.removeLast();
                ++numRemoved;
            }else {
                break;
            }
        }
        return numRemoved;
    }

    public Iterable<T> filterFresh(final Timestamp now, final long maxAge) {
        return CollectionUtils.filtered(items, new Predicate<T>() {
            public boolean test(T item) {
                return item.getTimestamp().ageMillisFrom(now) <= maxAge;
            }
        });
    }

    public void clear() {
        items.clear();
    }

    public T first() {
        if( ! items.isEmpty()) return items.getFirst();
        return null;
    }

    public void trimTo(int hardMaxWifis) {
        while(size() > hardMaxWifis){
            items.removeLast();
        }
    }

    public int size() {
        return items.size();
    }

    public void addAllFirst(Collection<? extends T> wifis) {
        for(T t : wifis){
            items.addFirst(t);
        }
        if (!assertionsDisabled && !CollectionUtils.isSorted(items, Timed.TIMESTAMP_ORDER)) {
            throw new AssertionError();
        }
    }

    public Iterator<T> iterator(){
        return items.iterator();
    }

    public void addFirst(T item) {
        items.addFirst(item);
        if (!assertionsDisabled && !CollectionUtils.isSorted(items, Timed.TIMESTAMP_ORDER)) {
            throw new AssertionError();
        }
    }

    public T getIfFresh(Timestamp threshold, long maxAge) {
        T leader = first();
        if(leader != null && leader.getTimestamp().ageMillisFrom(threshold) <= maxAge){
            return leader;
        }
        return null;
    }
}
