/*
 * Reports whether a GNSS measurement carries a baseband carrier-to-noise density.
 */
package gnss;

import android.location.GnssMeasurement;

public final class BasebandCn0Availability {
  public static boolean hasBasebandCn0(GnssMeasurement m) {
    return m.hasBasebandCn0DbHz();
  }
}
