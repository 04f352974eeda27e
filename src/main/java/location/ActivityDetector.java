/*
 * Combines a GPS speed reading and a wifi stationary check into one MotionState and tells the
 * listener whenever the combined value changes. Each source keeps its own state, and each state is
 * reset to UNKNOWN by a delayed task 10 seconds after it was last set, unless a newer reading
 * arrives first. GPS always wins over wifi, so wifi only decides while GPS is UNKNOWN.
 */
package location;

import app.config2.LocationFix;
import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.scan.StationaryDetector;
import app.scheduler.TaskExecutor;

public class ActivityDetector {
    /**
     * How long a source's state stays valid after it was set; both expiry tasks are posted with
     * this delay.
     */
    private final long expiryMillis = 10000;
    /**
     * Fires only if no accepted fix has arrived within the expiry window; after resetting GPS it
     * re-resolves, so a known wifi state can take over.
     */
    private final Runnable gpsExpiredTask = new Runnable() {
        @Override
        public void run() {
            log.warn("gps activity status is expired");
            gpsActivity = MotionState.UNKNOWN;
            updateActivity();
        }
    };
    private final Runnable wifiExpiredTask = new Runnable() {
        @Override
        public void run() {
            log.warn("wifi activity status is expired");
            wifiActivity = MotionState.UNKNOWN;
            updateActivity();
        }
    };
    private final Logger2 log = Logger2.create("WPS.API.v2.XpsActivityRecognition");
    private final ActivityListener listener;
    private final StationaryDetector wifiInfo;
    private final TaskExecutor handler;
    private MotionState activity;
    private MotionState gpsActivity;
    private MotionState wifiActivity;

    public ActivityDetector(TaskExecutor handler, StationaryDetector wifiInfo, ActivityListener listener) {
        this.handler = handler;
        this.wifiInfo = wifiInfo;
        this.listener = listener;
        // Everything starts UNKNOWN, so the first known state from either source notifies the
        // listener, and a later fall back to UNKNOWN notifies again.
        activity = gpsActivity = wifiActivity = MotionState.UNKNOWN;
    }


    //
    // private
    //

    private MotionState resolveActivity() {
        TaskExecutor.setInstance(handler);
        // GPS has priority: GPS MOVING with wifi STATIONARY resolves to MOVING.
        if (gpsActivity != MotionState.UNKNOWN) {
            log.debug("activity determined from gps: " + gpsActivity);
            return gpsActivity;
        }
        if (wifiActivity != MotionState.UNKNOWN) {
            log.debug("activity determined from wifi: " + wifiActivity);
            return wifiActivity;
        }
        log.debug("activity could not be determined");
        return MotionState.UNKNOWN;
    }

    private void updateActivity() {
        TaskExecutor.setInstance(handler);
        MotionState act = resolveActivity();
        // The listener is called only on a real change; repeated identical results are silent.
        if (act == activity) return;
        log.debug("activity changed to: " + act);
        activity = act;
        listener.onActivityChanged(act);
    }


    //
    // public
    //

    public void onGpsFix(final LocationFix fix) {
        TaskExecutor.setInstance(handler);
        log.debug("detecting activity after a gps fix");
        // A fix without a source or a speed is dropped, which leaves the previous GPS state and
        // its pending expiry untouched.
        if (!fix.hasSource() || !fix.hasSpeed()) {
            log.debug("received bad gps: " + fix);
            return;
        }
        // Fixes older than the carry-over threshold are dropped the same way.
        if (fix.getSource().elapsedMillis() > XpsConfig.getGpsCarryOverThreshold()) {
            log.debug("gps fix is old");
            return;
        }
        // The pending expiry is cancelled before it is reposted, so only one is pending and each
        // accepted fix restarts the 10 second window.
        handler.cancel(gpsExpiredTask);
        double threshold = XpsConfig.getGpsSpeedStationaryThreshold();
        double speed = fix.getSpeed();
        log.debug("gps speed: %.1fm/s (%.1fm/s max)", speed, threshold);
        // The comparison is strict: with a threshold of 1.0 m/s, a speed of 0.9 gives STATIONARY
        // and a speed of exactly 1.0 gives MOVING.
        if (speed < threshold) {
            log.debug("user is stationary based on gps speed");
            gpsActivity = MotionState.STATIONARY;
        } else {
            log.debug("user is moving based on gps speed");
            gpsActivity = MotionState.MOVING;
        }
        handler.postDelayed(gpsExpiredTask, expiryMillis);
        updateActivity();
    }

    /**
     * Returns the last value sent to the listener; it is not recomputed here.
     */
    public MotionState getActivity() {
        TaskExecutor.setInstance(handler);
        return activity;
    }

    public void onWifiUpdate() {
        TaskExecutor.setInstance(handler);
        log.debug("detecting activity after a wifi update");
        // The expiry is cancelled first; in the unavailable branch no new expiry is posted,
        // because that state is already UNKNOWN.
        handler.cancel(wifiExpiredTask);
        if (!wifiInfo.isStationaryAvailable()) {
            log.debug("activity is unknown based on wifi scans");
            wifiActivity = MotionState.UNKNOWN;
            updateActivity();
            return;
        }
        if (wifiInfo.isStationary()) {
            log.debug("user is stationary based on wifi scans");
            wifiActivity = MotionState.STATIONARY;
            handler.postDelayed(wifiExpiredTask, expiryMillis);
            updateActivity();
        } else {
            log.debug("user is moving based on wifi scans");
            wifiActivity = MotionState.MOVING;
            handler.postDelayed(wifiExpiredTask, expiryMillis);
            updateActivity();
        }
    }

    public interface ActivityListener {
        void onActivityChanged(MotionState state);
    }
}
