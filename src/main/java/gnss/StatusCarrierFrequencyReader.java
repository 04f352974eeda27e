package gnss;

import android.location.GnssStatus;

/**
 * Wraps getCarrierFrequencyHz; the caller checks the SDK is at least O.
 */
public final class StatusCarrierFrequencyReader {
  public static float getCarrierFrequency(GnssStatus status, int index) {
    return status.getCarrierFrequencyHz(index);
  }
}
