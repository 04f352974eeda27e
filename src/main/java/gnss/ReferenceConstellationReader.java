package gnss;

import android.location.GnssClock;

/**
 * Wraps getReferenceConstellationTypeForIsb; the caller checks the SDK is at least R.
 */
public final class ReferenceConstellationReader {
  public static int getReferenceConstellationType(GnssClock clock) {
    return clock.getReferenceConstellationTypeForIsb();
  }
}
