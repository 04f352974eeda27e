package cell;

/**
 * Key of one cell: the identity a cell measurement and a located tower share. Keys of different
 * radio types order by type first; subclasses order within their type after calling
 * {@link #compareTo(ApKey)} here.
 */
public abstract class ApKey implements Comparable<ApKey>, Cloneable {

    @Override
    public int compareTo(ApKey another) {
        return getClass().getName().compareTo(another.getClass().getName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApKey && compareTo((ApKey) o) == 0;
    }

    @Override
    public abstract int hashCode();

    @Override
    public abstract ApKey clone();

    public abstract PlmnId getPlmn();

    /** The packed id of the whole cell; only when {@link #hasFullCellId()}. */
    public abstract long getFullCellId();

    public abstract boolean hasFullCellId();

    public abstract int getChannel();

    public abstract boolean hasChannel();

    public abstract int getPhysicalId();

    public abstract boolean hasPhysicalId();
}
