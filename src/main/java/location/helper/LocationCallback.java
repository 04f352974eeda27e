/*
 * Receives either a fix or a failure message from a LocationHelper.
 */
package location.helper;

import android.location.Location;

public interface LocationCallback {
    void onLocation(Location location);

    void onFailed(String error);
}
