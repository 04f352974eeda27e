/*
 * Reports whether a GNSS measurement carries an uncertainty for its full inter-signal bias.
 */
package gnss;

import android.location.GnssMeasurement;

public final class FullInterSignalBiasUncertaintyAvailability {
  public static boolean hasFullInterSignalBiasUncertainty(GnssMeasurement m) {
    return m.hasFullInterSignalBiasUncertaintyNanos();
  }
}
