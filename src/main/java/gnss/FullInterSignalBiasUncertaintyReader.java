/*
 * Reads the full inter-signal bias uncertainty, in nanoseconds, from a measurement.
 */
package gnss;

import android.location.GnssMeasurement;

public final class FullInterSignalBiasUncertaintyReader {
  public static double getFullInterSignalBiasUncertainty(GnssMeasurement m) {
    return m.getFullInterSignalBiasUncertaintyNanos();
  }
}
