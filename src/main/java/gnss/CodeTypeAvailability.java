/*
 * Reports whether a GNSS measurement carries a code type string.
 */
package gnss;

import android.location.GnssMeasurement;

public final class CodeTypeAvailability {
  public static boolean hasCodeType(GnssMeasurement m) {
    return m.hasCodeType();
  }
}
