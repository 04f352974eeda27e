package adjustment;

import app.config2.LocationFix;
import app.config2.WpsStatus;
import app.geo.Pair;
import app.geo.TrackMatcher;
import cell.CellMeasurement;
import positioning.CellTower;

import java.util.List;

/**
 * Cell-ID fix: the position of the located tower that best matches the measured cells, with the
 * tower's radius (d1) as accuracy when it has one.
 */
public class CellLocator {

    public Pair<WpsStatus, LocationFix> locate(List<CellMeasurement> cells, List<CellTower> towers) {
        CellTower tower = TrackMatcher.findBestMatch(cells, towers);
        if (tower == null) {
            return Pair.of(WpsStatus.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
        }
        LocationFix fix = new LocationFix();
        fix.setLatitude(tower.getLatitude());
        fix.setLongitude(tower.getLongitude());
        if (tower.hasD1()) {
            fix.setHorizontalAccuracy(tower.getD1());
        }
        fix.setCellCount(1);
        fix.setProvider("skyhook_cell");
        return Pair.of(WpsStatus.WPS_OK, fix);
    }
}
