/*
 * Reports whether a GNSS measurement carries an automatic gain control level.
 */
package gnss;

import android.location.GnssMeasurement;

public final class AutomaticGainControlAvailability {
  public static boolean hasAutomaticGainControlLevel(GnssMeasurement m) {
    return m.hasAutomaticGainControlLevelDb();
  }
}
