/*
 * Reads the automatic gain control level, in dB, from a GNSS measurement.
 */
package gnss;

import android.location.GnssMeasurement;

public final class AutomaticGainControlReader {
  public static double getAutomaticGainControlLevel(GnssMeasurement m) {
    return m.getAutomaticGainControlLevelDb();
  }
}
