package gnss;

import android.location.GnssStatus;

/**
 * Wraps hasBasebandCn0DbHz; the caller checks the SDK is at least R.
 */
public final class StatusBasebandCn0Availability {
  public static boolean hasBasebandCn0(GnssStatus status, int index) {
    return status.hasBasebandCn0DbHz(index);
  }
}
