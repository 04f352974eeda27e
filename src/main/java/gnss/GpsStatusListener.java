/*
 * Watches legacy GPS status events and turns each satellite status update into a used and total
 * satellite count for a SatelliteCountListener, also dispatching the full status as telemetry when
 * that is enabled. start registers this object with the LocationManager through HandlerExecutor
 * and waits up to two seconds, and stop unregisters it. Both write the volatile listening flag,
 * which gates onGpsStatusChanged. Whenever any satellite reports a positive PRN, the counts cover
 * only the configured PRN range.
 */
package gnss;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.diagnostics.TelemetryDispatcher;
import app.scheduler.HandlerExecutor;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GpsStatusListener implements GpsStatus.Listener {

  /**
   * Called on every satellite status event, whether or not the counts changed.
   */
  public interface SatelliteCountListener {

    /**
     * @param used The number of satellites being used
     * @param total The total number of satellites seen
     */
    void onSatelliteCountChanged(int used, int total);
  }

  //<editor-fold desc="Fields">

  private final Logger2 log = Logger2.create("WPS.SPI.GpsStatusListener");

  /**
   * The range of PRN numbers counted as valid, taken from the configuration.
   */
  private static final int prnMin = XpsConfig.getGpsPrnMin();
  /**
   * Both bounds are inclusive and are read from the configuration once, when the class loads.
   */
  private static final int prnMax = XpsConfig.getGpsPrnMax();

  private final LocationManager locationManager;

  /**
   * Volatile so that writes in start and stop are seen by onGpsStatusChanged on whatever thread
   * delivers it.
   */
  private volatile boolean listening;

  private final SatelliteCountListener callback;

  //</editor-fold>

  //<editor-fold desc="Constructor">

  /**
   * Creates a new GpsStatusListener instance.
   * 
   * @param locationManager The {@link LocationManager} for which listen for satellites. The
   *          {@link LocationManager} is not used before {@link #start()}.
   */
  public GpsStatusListener(
      final LocationManager locationManager,
      final SatelliteCountListener callback) {

    this.locationManager = locationManager;
    this.callback = callback;
  }

  //</editor-fold>

  //<editor-fold desc="Lifecycle">

  public boolean start() {

    if (listening) {
      return true; // already listening
    }

    // Whichever of the registration task and the waiting thread flips this first decides the
    // outcome. If the task registers and flips it, the wait succeeds; if the wait fails first, the
    // task finds the flag already set and removes its own late registration.
    final AtomicBoolean settled = new AtomicBoolean(false);

    try {
      final Boolean success = HandlerExecutor.submit(new Callable<Boolean>() {
        @Override
        public Boolean call() {
          final boolean added = locationManager.addGpsStatusListener(GpsStatusListener.this);
          if (added && !settled.compareAndSet(false, true)) {
            // The caller stopped waiting; undo the late registration.
            locationManager.removeGpsStatusListener(GpsStatusListener.this);
            return false;
          }
          return added;
        }
      }).get(2, TimeUnit.SECONDS);

      listening = success;

      if (success) {
        log.debug("added gps status (satellite) listener");
      } else {
        log.warn("couldn't add gps status listener (returned false)");
      }

    } catch (final Throwable e) {
      log.warn("couldn't add gps status listener", e);
      // A successful CAS here means the task has not registered yet, and it will undo any later
      // registration itself. A failed CAS means the task registered before the failure, so the
      // listener is removed here. A registration that returned false never sets the flag.
      if (!listening && !settled.compareAndSet(false, true)) {
        // Registration completed after the wait ended; remove it here.
        try {
          locationManager.removeGpsStatusListener(this);
        } catch (final Throwable removeError) {
          log.warn("couldn't remove gps status listener", removeError);
        }
      }
    }

    return listening;
  }

  public void stop() {
    if (!listening) {
      return;
    }

    try {
      locationManager.removeGpsStatusListener(this);
      log.debug("removed gps status (satellite) listener");
    } catch (final Throwable e) {
      log.warn("couldn't remove gps status listener", e);
    }

    // Cleared even when removal throws, so a later start tries to register again.
    listening = false;
  }

  //</editor-fold>

  /** {@inheritDoc} */
  @Override
  public void onGpsStatusChanged(final int event) {

    if (log.isDebugEnabled()) {
      log.debug("onGpsStatusChanged(%d)", event);
    }

    // Only satellite status events are acted on; other event codes are only logged.
    if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {

      if (!listening) {
        log.debug("not listening for updates");
        return;
      }

      if (locationManager == null) {
        log.debug("no LocationManager instance available");
        return;
      }

      final GpsStatus gpsStatus;

      try {
        gpsStatus = locationManager.getGpsStatus(null);
      } catch (final NullPointerException e) {
        // The framework may throw an NPE here; just log it.
        log.error("got NPE while calling LocationManager.getGpsStatus", e);
        return;
      }

      if (TelemetryDispatcher.isEnabled()) {
        final Map<String, ?> map = GnssMapper.gpsStatusToMap(gpsStatus);
        TelemetryDispatcher.dispatch(map);
      }

      // knownId becomes nonzero once any satellite has a positive PRN. The valid counters cover
      // only PRNs within [prnMin, prnMax], while total and used cover every satellite.
      int total = 0, used = 0, validTotal = 0, validUsed = 0, knownId = 0;

      for (final GpsSatellite satellite : gpsStatus.getSatellites()) {
        final int prn = satellite.getPrn();

        knownId |= (prn > 0 ? 1 : 0);

        if (prnMin <= prn && prn <= prnMax) {
          validTotal++;
          if (satellite.usedInFix()) {
            validUsed++;
          }
        }

        total++;

        if (satellite.usedInFix()) {
          used++;
        }
        
      }

      if (log.isDebugEnabled()) {
        log.debug("satellite count is now %d/%d of total %d/%d", validUsed, validTotal, used, total);
      }

      // Example with a range of 1 to 32: PRN 5 used, PRN 40 used and PRN 12 unused give 1 of 2
      // valid and 2 of 3 overall, so the callback gets 1 and 2. If no PRN were positive, the
      // overall counts would be reported instead.
      if (knownId != 0) {
        callback.onSatelliteCountChanged(validUsed, validTotal);
      } else {
        callback.onSatelliteCountChanged(used, total);
      }
    }
  }
}
