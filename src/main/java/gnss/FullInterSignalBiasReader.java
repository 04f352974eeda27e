/*
 * Reads the full inter-signal bias, in nanoseconds, from a measurement.
 */
package gnss;

import android.location.GnssMeasurement;

public final class FullInterSignalBiasReader {
  public static double getFullInterSignalBias(GnssMeasurement m) {
    return m.getFullInterSignalBiasNanos();
  }
}
