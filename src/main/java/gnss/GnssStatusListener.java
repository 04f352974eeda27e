/*
 * Receives satellite status callbacks and, only while telemetry dispatch is enabled, converts the
 * status with GnssMapper into constellation groups and dispatches the result.
 */
package gnss;

import android.location.GnssStatus;

import app.diagnostics.Logger2;
import app.diagnostics.TelemetryDispatcher;

import java.util.Map;

public class GnssStatusListener extends GnssStatus.Callback {
  private final Logger2 log = Logger2.create("WPS.SPI.GnssStatusListener");

  @Override
  public void onSatelliteStatusChanged(final GnssStatus status) {
    log.debug("onSatelliteStatusChanged");

    if (TelemetryDispatcher.isEnabled()) {
      final Map<String, ?> gnssStatus = GnssMapper.gnssStatusToMap(status);
      TelemetryDispatcher.dispatch(gnssStatus);
    }
  }
}
