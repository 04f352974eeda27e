package gnss;

import android.location.GnssClock;

/**
 * Wraps hasReferenceCodeTypeForIsb; the caller checks the SDK is at least R.
 */
public final class ReferenceCodeTypeAvailability {
  public static boolean hasReferenceCodeType(GnssClock clock) {
    return clock.hasReferenceCodeTypeForIsb();
  }
}
