package positioning;

import app.geo.Predicate;
import cell.CellMeasurement;

/**
 * Implements Predicate for CellMeasurement values, declaring no members itself.
 */
class ResultHandler implements Predicate<CellMeasurement> {

}
