/*
 * Reports whether a GNSS measurement carries a full inter-signal bias value.
 */
package gnss;

import android.location.GnssMeasurement;

public final class FullInterSignalBiasAvailability {
  public static boolean hasFullInterSignalBias(GnssMeasurement m) {
    return m.hasFullInterSignalBiasNanos();
  }
}
