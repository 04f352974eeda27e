/*
 * Receives GNSS measurement callbacks and logs each one at debug level; only while telemetry
 * dispatch is enabled does it convert the event with GnssMapper and dispatch the map.
 */
package gnss;

import android.location.GnssMeasurementsEvent;

import app.diagnostics.Logger2;
import app.diagnostics.TelemetryDispatcher;

import java.util.Map;

public class GnssMeasurementListener extends GnssMeasurementsEvent.Callback {

  private final Logger2 log = Logger2.create("WPS.SPI.GnssMeasurementListener");

  @Override
  public void onGnssMeasurementsReceived(final GnssMeasurementsEvent eventArgs) {
    log.debug("onGnssMeasurementsReceived");

    // Checked first, so no map is built while telemetry is off.
    if (TelemetryDispatcher.isEnabled()) {
      final Map<String, ?> measurements = GnssMapper.measurementsToMap(eventArgs);

      TelemetryDispatcher.dispatch(measurements);
    }
  }
}
