/*
 * Reads the baseband carrier-to-noise density, in dB-Hz, from a measurement.
 */
package gnss;

import android.location.GnssMeasurement;

public final class BasebandCn0Reader {
  public static double getBasebandCn0(GnssMeasurement m) {
    return m.getBasebandCn0DbHz();
  }
}
