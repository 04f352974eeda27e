package gnss;

import android.location.GnssClock;

/**
 * Wraps getReferenceCodeTypeForIsb; the caller checks the SDK is at least R.
 */
public final class ReferenceCodeTypeReader {
  public static String getReferenceCodeType(GnssClock clock) {
    return clock.getReferenceCodeTypeForIsb();
  }
}
