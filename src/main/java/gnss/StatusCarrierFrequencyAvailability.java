package gnss;

import android.location.GnssStatus;

/**
 * Wraps hasCarrierFrequencyHz; the caller checks the SDK is at least O.
 */
public final class StatusCarrierFrequencyAvailability {
  public static boolean hasCarrierFrequency(GnssStatus status, int index) {
    return status.hasCarrierFrequencyHz(index);
  }
}
