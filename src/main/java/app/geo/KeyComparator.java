/*
 * Orders objects by the natural order of a key that subclasses extract through extractKey.
 */
package app.geo;

import java.util.Comparator;

public abstract class KeyComparator<T, U extends Comparable<? super U>> implements Comparator<T>
{
    public abstract U extractKey(T t);

    @Override
    public int compare(T t, T t2)
    {
        return extractKey(t).compareTo(extractKey(t2));
    }
}
