/*
 * Pairs one CellMeasurement with the CellTower it was matched to: time, identity, registration and
 * signal strength come from the measurement, while coordinates and d1 come from the tower. Two
 * comparators let callers sort entries, one by measurement time and one by signal level.
 */
package positioning;

import app.geo.Pair;
import app.time.Timed;
import app.time.Timestamp;

import cell.ApKey;
import cell.GsmCellIdentity;
import cell.LteCellIdentity;
import cell.NrCellIdentity;
import cell.UmtsCellIdentity;
import cell.CellHolder;
import cell.CellMeasurement;
import cell.Registrable;

import java.util.Comparator;
import tiling.cache.TileInfo.RadioType;

public class CellTowerEntry extends Pair<CellMeasurement, CellTower> implements Timed, CellHolder, Registrable {

    /**
     * Despite the name, this orders by measurement time, reversing Timed.TIMESTAMP_ORDER by swapping
     * the arguments.
     */
    public static final Comparator<CellTowerEntry> BY_SIGNAL = new Comparator<CellTowerEntry>() {
        @Override
        public int compare(CellTowerEntry lhs, CellTowerEntry rhs) {
            return Timed.TIMESTAMP_ORDER.compare(rhs.first, lhs.first);
        }
    };
    /**
     * Ascending by signal dBm, so weaker cells come first: an entry at -95 sorts before one at
     * -70.
     */
    public static final Comparator<CellTowerEntry> BY_PRIORITY = new Comparator<CellTowerEntry>() {
        public int compare(CellTowerEntry lhs, CellTowerEntry rhs) {
            if (lhs.getPriority() > rhs.getPriority()) {
                return 1;
            }
            if (lhs.getPriority() < rhs.getPriority()) {
                return -1;
            }
            return 0;
        }
    };

    public CellTowerEntry(CellMeasurement measurement, CellTower location) {
        super(measurement, location);
    }

    public boolean isServing() {
        return isRegistered();
    }

    public boolean isActive() {
        // An entry counts as active exactly when its tower has a d1 value.
        return second.hasD1();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CellTowerEntry)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        CellTowerEntry rhs = (CellTowerEntry) o;
        // Compares both parts by reference, so entries built from equal but distinct measurement
        // or tower objects are unequal.
        return rhs.first == this.first && rhs.second == this.second;
    }

    @Override
    public Timestamp getTimestamp() {
        return first.getTimestamp();
    }

    public int getCellId() {
        return (int) getCellIdentity().getFullCellId();
    }

    public int getLac() {
        // Unboxes the tower's d1, so this throws NullPointerException unless isActive is true.
        return second.getD1();
    }

    public double getLatitude() {
        return second.getLatitude();
    }

    public double getLongitude() {
        return second.getLongitude();
    }

    @Override
    public ApKey getCellIdentity() {
        return first.getCellIdentity();
    }

    @Override
    public boolean isRegistered() {
        return first.isRegistered();
    }

    public int getRadioType() {
        // The key's class is its radio type: its place in TileInfo.RadioType, or -1 for CDMA.
        ApKey key = getCellIdentity();
        return key instanceof GsmCellIdentity ? RadioType.GSM.ordinal() : key instanceof UmtsCellIdentity ? RadioType.UMTS.ordinal()
                : key instanceof LteCellIdentity ? RadioType.LTE.ordinal() : key instanceof NrCellIdentity ? RadioType.NR.ordinal() : -1;
    }

    public boolean isValid() {
        // Valid only when the measurement's key carries a full cell id, which getCellId reads.
        return getCellIdentity().hasFullCellId();
    }

    /**
     * Signal strength in dBm from the measurement; BY_PRIORITY sorts on this value.
     */
    public int getPriority() {
        return first.getSignalDbm();
    }

}
