package gnss;

import android.location.GnssClock;

/**
 * Wraps hasReferenceConstellationTypeForIsb; the caller checks the SDK is at least R.
 */
public final class ReferenceConstellationAvailability {
  public static boolean hasReferenceConstellationType(GnssClock clock) {
    return clock.hasReferenceConstellationTypeForIsb();
  }
}
