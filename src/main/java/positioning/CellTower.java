/*
 * Describes a located cell tower identified by an ApKey plus an adjacent-cell delta, with an
 * optional d1 value. The protected constructor places it at coordinates 0,0 with every optional
 * Location2 field null, and ordering, equality and hashing rely on the cell key.
 */
package positioning;

import cell.ApKey;
import cell.CellHolder;

public final class CellTower extends Location2 implements Comparable<CellTower>, CellHolder {

    private ApKey cell;
    private int adjacentCellIdDelta;
    private Integer d1;

    protected CellTower() {
        super(0, 0, null, null, null, null, null, null, null, null);
    }

    @Override
    public int compareTo(CellTower o) {
        if (o == null) {
            return -1;
        }
        int result = this.cell.compareTo(o.cell);
        if (result != 0) {
            return result;
        }
        return this.adjacentCellIdDelta - o.adjacentCellIdDelta;
    }

    @Override
    public ApKey getCellIdentity() {
        return cell;
    }

    public int getAdjacentCellIdDelta() {
        return adjacentCellIdDelta;
    }

    public Integer getD1() {
        return d1;
    }

    public boolean hasD1() {
        return this.d1 != null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CellTower && compareTo((CellTower) o) == 0;

    }

    @Override
    public int hashCode() {
        return this.cell.hashCode();
    }

    @Override
    public String toString() {
        return "LocatedCellTower{" +
                "_cell=" + cell +
                ", _adjacentCellIdDelta=" + adjacentCellIdDelta +
                ", _d1=" + d1 +
                '}';
    }

}
