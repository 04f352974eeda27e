/*
 * Clips the signal of unregistered cell measurements in place. Readings above -71 dBm become -90,
 * and readings below -130 are replaced by a per-type floor from rssiFloor. Readings from -130 to
 * -71 and all registered measurements are left untouched. PathLossAdjustment.adjust calls this
 * first.
 */
package adjustment;

import cell.ApKey;
import cell.CdmaTower;
import cell.CellMeasurement;
import cell.GsmCellIdentity;
import cell.LteCellIdentity;
import cell.NrCellIdentity;
import cell.UmtsCellIdentity;

import java.util.List;

import app.diagnostics.Logger2;

public abstract class RssiClipper {
  private static final Logger2 log = Logger2.create("WPS.API.RssiClippingAlgorithm");

  public static void clip(List<CellMeasurement> measurements) {
    for (int i = 0; i < measurements.size(); ++i) {
      final CellMeasurement measurement = measurements.get(i);

      if (measurement.isRegistered()) {
        continue;
      }

      final int rssi = measurement.getSignalDbm();
      Integer adjustedRssi = null;

      // Example: an unregistered GSM cell at -135 becomes -113, while an LTE cell at -135 becomes
      // -140.
      if (rssi > -71) {
        adjustedRssi = -90;
      } else if (rssi < -130) {
        adjustedRssi = rssiFloor(measurement.getCellIdentity());
      }

      if (adjustedRssi != null) {
        if (log.isDebugEnabled()) {
          log.debug("clipping rssi cell=%s, originalRssi=%d, adjustedRssi=%d",
                    measurement,
                    rssi,
                    adjustedRssi);
        }

        measurements.set(i, measurement.withDbm(adjustedRssi));
      }
    }
  }

  /**
   * UMTS and GSM have their own floors, and every other key, of any type, gets -140.
   */
  private static int rssiFloor(ApKey key) {
    if (key instanceof UmtsCellIdentity) {
      return -120;
    } else if (key instanceof GsmCellIdentity) {
      return -113;
    } else if (key instanceof LteCellIdentity) {
      return -140;
    } else if (key instanceof CdmaTower) {
      return -140;
    } else if (key instanceof NrCellIdentity) {
      return -140;
    }

    return -140;
  }
}
