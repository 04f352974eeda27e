/*
 * A pair of comparables that orders by first and then by second, with null sorting before any
 * value.
 */
package app.geo;

public class ComparablePair
        <T extends Comparable<? super T>, U extends Comparable<? super U>>
        extends Pair<T,U> implements Comparable<Pair<T,U>>
{
    public ComparablePair(T first, U second)
    {
        super(first, second);
    }

    /**
     * The same reference, including two nulls, is equal; otherwise null is the smaller side.
     */
    private static <V extends Comparable<? super V>> int compareNullable(V left, V right)
    {
        if(left == right) return 0;
        if(left == null) return -1;
        if(right == null) return 1;
        return left.compareTo(right);
    }

    public static <T extends Comparable<? super T>, U extends Comparable<? super U>> ComparablePair<T,U> of(T left, U right)
    {
        return new ComparablePair<T, U>(left, right);
    }

    /**
     * For example, (1, null) sorts before (1, 2) because the first values tie and null comes
     * first.
     */
    public int compareTo(Pair<T,U> o)
    {
        if(this == o) return 0;
        int result = compareNullable(first, o.first);
        if(result != 0) return result;
        return compareNullable(second, o.second);
    }
}
