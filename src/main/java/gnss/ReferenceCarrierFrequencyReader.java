package gnss;

import android.location.GnssClock;

/**
 * Wraps getReferenceCarrierFrequencyHzForIsb; the caller checks the SDK is at least R.
 */
public final class ReferenceCarrierFrequencyReader {
  public static double getReferenceCarrierFrequency(GnssClock clock) {
    return clock.getReferenceCarrierFrequencyHzForIsb();
  }
}
