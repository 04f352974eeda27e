/*
 * Callback for altitude requests: a location fix with the returned bias, or an error message.
 */
package app.baro;

import app.config2.LocationFix;

public interface AltitudeListener {
    public void onLocation(LocationFix location, BaroBias newBaroBias);
    public void onError(String message);
}
