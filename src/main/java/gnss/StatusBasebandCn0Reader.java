package gnss;

import android.location.GnssStatus;

/**
 * Wraps getBasebandCn0DbHz; the caller checks the SDK is at least R.
 */
public final class StatusBasebandCn0Reader {
  public static float getBasebandCn0(GnssStatus status, int index) {
    return status.getBasebandCn0DbHz(index);
  }
}
