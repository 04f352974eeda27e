/*
 * Declares an object that exposes a cell identity, with shared helpers over that identity: a
 * comparator that orders holders by the identity's compareTo, and predicates on whether the
 * identity has a full cell id.
 */
package cell;

import app.geo.CollectionUtils;
import app.geo.Predicate;
import java.util.Comparator;

public interface CellHolder {
    ApKey getCellIdentity();

    /**
     * Compares holders by their cell identity.
     */
    Comparator<CellHolder> BY_CELL_ID =
            new Comparator<CellHolder>() {
                @Override
                public int compare(CellHolder lhs, CellHolder rhs) {
                    return lhs.getCellIdentity().compareTo(rhs.getCellIdentity());
                }
            };

    Predicate<CellHolder> HAS_FULL_ID =
            new Predicate<CellHolder>() {
                @Override
                public boolean test(CellHolder input) {
                    return input.getCellIdentity().hasFullCellId();
                }
            };

    /**
     * Accepts a holder only when its identity lacks a full cell id.
     */
    Predicate<CellHolder> FULL_ID_SELECTOR = CollectionUtils.NegatedPredicate.negate(HAS_FULL_ID);
}
