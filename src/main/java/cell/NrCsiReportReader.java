/*
 * Returns the CSI CQI report list of an NR signal strength; the adapter calls it only from API 31.
 */
package cell;

import android.telephony.CellSignalStrengthNr;

import java.util.List;

public final class NrCsiReportReader {
    public static List csiCqiReport(CellSignalStrengthNr signalStrength) {
        return signalStrength.getCsiCqiReport();
    }
}
