/*
 * Reads the code type string from a GNSS measurement.
 */
package gnss;

import android.location.GnssMeasurement;

public final class CodeTypeReader {
  public static String getCodeType(GnssMeasurement m) {
    return m.getCodeType();
  }
}
