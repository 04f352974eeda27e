package gnss;

import android.location.GnssClock;

/**
 * Wraps hasReferenceCarrierFrequencyHzForIsb; the caller checks the SDK is at least R.
 */
public final class ReferenceCarrierFrequencyAvailability {
  public static boolean hasReferenceCarrierFrequency(GnssClock clock) {
    return clock.hasReferenceCarrierFrequencyHzForIsb();
  }
}
