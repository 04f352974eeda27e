/*
 * Obtains locations from the fused location provider and reports the fixes that pass the accuracy
 * and age limits from the settings store to one LocationCallback. startPeriodicLocation checks
 * permission and the use-location setting on a worker thread. It may first report a cached fix
 * taken from memory, the settings store or the provider's last location, then calls
 * startFusedLocationUpdates, which waits briefly on a location-settings check and registers
 * fusedCallback on a fresh HandlerThread. Every accepted fix goes through notifyNewLocation, which
 * persists it, updates lastLocation and calls the listener. stopLocationUpdates2 clears both
 * listeners, raises stopped, quits the thread and unregisters.
 */
package location.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.HandlerThread;

import app.util.LocationUtils;
import app.util.NetworkUtils;
import app.util.SettingsStore;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.bradania.android.sdk.Public.EDebug;

import java.util.List;

public class FusedLocationHelper implements LocationHelper {
    private Context context;
    private HandlerThread thread;

    /**
     * Caller's listener for requestOneTimeLocation2; during such a request, callback holds the
     * wrapper that forwards to this one.
     */
    private LocationCallback oneTimeCallback = null;
    /**
     * Receives fixes from notifyNewLocation and failure messages; stopLocationUpdates2 sets it
     * back to null.
     */
    private LocationCallback callback = null;

    /**
     * Both limits are read once in the constructor and passed to
     * LocationUtils.isLocationAccurateAndRecent on every check.
     */
    private int minAccuracy;
    private long maxAge;
    private boolean stopped = false;
    /**
     * Most recent accepted fix; it starts as the stored last location, but only if that is still
     * accurate and recent.
     */
    private Location lastLocation;

    /**
     * Stays null until the first registration; stopLocationUpdates2 uses it to unregister
     * fusedCallback.
     */
    private com.google.android.gms.location.FusedLocationProviderClient fusedClient;

    private com.google.android.gms.location.LocationCallback fusedCallback = new com.google.android.gms.location.LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // startPeriodicLocation's worker still registers updates after a one-time request has
            // already stopped on a cached fix, so the first delivery that finds stopped set
            // unregisters again.
            if (stopped) {
                EDebug.l("SCLocationHelper::locationCallback::onLocationResult(): STOP!");
                stopLocationUpdates2();
                return;
            }

            List<Location> locations = locationResult.getLocations();
            if (locations.isEmpty()) {
                return;
            }

            // Every valid fix in a batch is reported in order, so lastLocation ends on the last
            // valid one.
            for (Location location : locations) {
                if (LocationUtils.isLocationAccurateAndRecent(location, minAccuracy, maxAge)) {
                    notifyNewLocation(location);
                    // notifyNewLocation has just set lastLocation, so this logs the fix delivered
                    // above.
                    EDebug.l("SCLocationHelper::locationCallback::onLocationResult(): %f %f acc = %f",
                            lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy());
                }
            }
        }
    };

    public FusedLocationHelper(Context context) {
        // The limits must be read before getLastValidLocation runs, because it needs them to judge
        // the stored fix.
        minAccuracy = SettingsStore.getInstance(context.getApplicationContext()).getMinAccuracy();
        maxAge = SettingsStore.getInstance(context.getApplicationContext()).getMaxAge();
        EDebug.l("SCLocationHelper::MIN_ACCURACY = " + minAccuracy);

        this.context = context.getApplicationContext();
        this.lastLocation = getLastValidLocation(this.context);
    }

    /**
     * Returns the settings-store location only while it passes the accuracy and age limits,
     * otherwise null; notifyNewLocation keeps that stored value current.
     */
    private Location getLastValidLocation(Context context) {
        Location location = SettingsStore.getInstance(context).getLastLocation();
        if (!LocationUtils.isLocationAccurateAndRecent(location, minAccuracy, maxAge)) {
            return null;
        }
        return location;
    }

    @SuppressLint("MissingPermission")
    private void startFusedLocationUpdates(final Context context, final long updateInterval) {
        // High accuracy is the default; with Wi-Fi connected, balanced power accuracy is requested
        // instead.
        int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        if (NetworkUtils.isWifiConnected(context)) {
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        EDebug.l("SCLocationHelper::startWithFusedLocationMethod: priority -> " + (priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? "PRIORITY_HIGH_ACCURACY" : "PRIORITY_BALANCED_POWER_ACCURACY"));

        LocationRequest locationRequest = new LocationRequest();
        // The interval and the fastest interval are both updateInterval, for example 2000 ms for a
        // one-time request.
        locationRequest.setInterval(updateInterval).setFastestInterval(updateInterval).setPriority(priority);

        // The settings check uses its own balanced-power request, whatever priority was chosen
        // above.
        LocationRequest highPriorityRequest = new LocationRequest();
        highPriorityRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(highPriorityRequest);

        com.google.android.gms.tasks.Task<LocationSettingsResponse> taskOfLocationSettings = LocationServices.getSettingsClient(context).checkLocationSettings(builder.build());

        // Wait a few seconds at most for the settings check to complete
        int attempts = 0;
        while (!taskOfLocationSettings.isComplete()) {
            EDebug.l("SCLocationHelper::startWithFusedLocationMethod(): LocationSettings task is working...");
            NetworkUtils.sleep(1000);
            // The check runs asynchronously, and this loop blocks the calling worker while it
            // waits: attempts reaches 6 after the sixth sleep(1000) and 6 > 5 breaks, so the wait
            // is at most six sleeps.
            if(++attempts > 5) {
                break;
            }
        }

        try {
            // getResult(ApiException.class) throws the ApiException when the check failed, which
            // leads to the status handling below; an incomplete check still lets the request go
            // ahead.
            if (taskOfLocationSettings.isComplete()) {
                LocationSettingsResponse result = taskOfLocationSettings.getResult(com.google.android.gms.common.api.ApiException.class);
                EDebug.l("SCLocationHelper::startWithFusedLocationMethod(): All location settings are satisfied.");
            } else {
                EDebug.l("@ SCLocationHelper::startWithFusedLocationMethod(): Task not complete. Can't get device settings but let's try to get location...");
            }

            try {
                // Any previous handler thread is quit before a new one is started for this
                // registration.
                if (thread != null) {
                    thread.quit();
                }
                thread = new HandlerThread("SDK_location_helper_request_thread");
                thread.start();
                fusedClient = LocationServices.getFusedLocationProviderClient(context);
                // fusedCallback runs on this thread's looper, not on the main thread.
                fusedClient.requestLocationUpdates(locationRequest, fusedCallback, thread.getLooper());
            } catch (Throwable e) {
                // Registration errors are only logged; the listener gets no onFailed from this
                // path.
                EDebug.l(new Exception(e));
            }

        } catch (com.google.android.gms.common.api.ApiException exception) {
            // Each status sends its own message to onFailed, and then updates stop.
            switch (exception.getStatusCode()) {
                case 6: // resolution required
                    EDebug.l("@ SCLocationHelper::startWithFusedLocationMethod(): Location settings are not satisfied. But could be fixed");
                    if (callback != null)
                        callback.onFailed("Location settings are not satisfied. But could be fixed");
                    break;
                case 8502: // settings change unavailable
                    EDebug.l("@ SCLocationHelper::startWithFusedLocationMethod(): Location settings are not satisfied. We have no way to fix this");
                    if (callback != null)
                        callback.onFailed("Location settings are not satisfied. We have no way to fix this");
                    break;
                default:
                    EDebug.l("@ SCLocationHelper::startWithFusedLocationMethod(): Location settings check failed: " + exception.getStatusCode());
                    if (callback != null)
                        callback.onFailed("Location settings check failed: " + exception.getStatusCode());
                    break;
            }
            // stopLocationUpdates2 nulls callback, so it has to come after the onFailed calls.
            stopLocationUpdates2();
        } catch (Exception e) {
            // Any other exception, such as a failed task whose error is not an ApiException, is
            // reported with a FATAL ERROR prefix.
            EDebug.l(e);
            if (callback != null)
                callback.onFailed("FATAL ERROR: " + e.getMessage());
            stopLocationUpdates2();
        }
    }

    /**
     * Synchronized because it is called both from the handler thread and from
     * startPeriodicLocation's worker.
     */
    private synchronized void notifyNewLocation(final Location location) {
        // Persisting the fix lets getLastValidLocation reuse it in a later instance.
        SettingsStore.getInstance(context).saveLocation(location);

        EDebug.l("==== NEW LOCATION! ====");
        EDebug.l("Location -> " + location);

        // storeWifiLocation2 runs on its own thread for each fix, so it does not hold up delivery.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                LocationUtils.storeWifiLocation2(context, location);
            }
        });
        thread.start();

        lastLocation = location;
        // callback is read once into a local, so a stop on another thread between the null check
        // and the call cannot null it in between.
        LocationCallback listener = callback;
        if (listener != null) {
            listener.onLocation(location);
        }
    }

    @Override
    public void startPeriodicLocation(final long intervalMillis, LocationCallback listener) {
        // The listener and the flag are set on the caller's thread before the worker starts.
        callback = listener;
        stopped = false;
        // The work runs off the caller's thread because the waits below sleep for seconds.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EDebug.l("SCLocationHelper::requestPeriodicLocation()");

                    if (!LocationUtils.hasLocationPermission(context)) {
                        EDebug.l("SCLocationHelper::requestPeriodicLocation: Permission not granted!");
                        if (callback != null) {
                            callback.onFailed("Permission not granted!");
                        }
                        return;
                    }

                    if (!SettingsStore.getInstance(context).isUseLocation()) {
                        EDebug.l("SCSCLocationHelper::requestPeriodicLocation: SettingsUseLocation == false!");
                        if (callback != null) {
                            callback.onFailed("SettingsUseLocation == false");
                        }
                        return;
                    }

                    if (lastLocation == null) {
                        // Fall back to the last location kept in the settings store
                        lastLocation = getLastValidLocation(context);
                    }
                    // Checked again because a fix held in memory may have passed maxAge since it
                    // was accepted.
                    if (!LocationUtils.isLocationAccurateAndRecent(lastLocation, minAccuracy, maxAge)) {
                        lastLocation = null;
                    }

                    if (lastLocation == null) {
                        com.google.android.gms.tasks.Task<Location> task = LocationServices.getFusedLocationProviderClient(context).getLastLocation();

                        // Wait a few seconds at most for the last known location
                        int attempts = 0;
                        while (!task.isComplete()) {
                            EDebug.l("SCLocationHelper::requestPeriodicLocation(): task is working...");
                            NetworkUtils.sleep(1000);
                            // Polls at most four sleep(1000) calls: attempts 1 to 3 continue, and
                            // 4 > 3 breaks.
                            if(++attempts > 3) {
                                break;
                            }
                        }

                        EDebug.l("SCLocationHelper::requestPeriodicLocation():getLastLocation()");
                        // An incomplete or failed task leaves lastLocation null.
                        if (task.isSuccessful()) {
                            Location fusedLastLocation = task.getResult();
                            if (LocationUtils.isLocationAccurateAndRecent(fusedLastLocation, minAccuracy, maxAge)) {
                                EDebug.l("SCLocationHelper::requestPeriodicLocation():getLastLocation(): valid fusedLastLocation");
                                lastLocation = fusedLastLocation;
                            }
                        }
                    }

                    // As a result, a listener may receive a cached fix at once, before any fresh
                    // update.
                    if (LocationUtils.isLocationAccurateAndRecent(lastLocation, minAccuracy, maxAge)) {
                        notifyNewLocation(lastLocation);
                    }

                    //start new location update
                    startFusedLocationUpdates(context, intervalMillis);
                } catch (Throwable e) {
                    EDebug.l(e);
                }
            }
        });
        thread.start();
    }

    @Override
    public void requestOneTimeLocation2(LocationCallback listener) {
        EDebug.l("SCLocationHelper:requestOneTimeLocation()");
        // Stored before startPeriodicLocation runs, so the wrapper can reach it.
        oneTimeCallback = listener;

        // Uses a 2000 ms interval. The first fix or failure is forwarded, and then updates stop.
        // Forwarding must come first because stop nulls oneTimeCallback.
        startPeriodicLocation(2000, new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                EDebug.l("SCLocationHelper:requestOneTimeLocation():onNewLocation");
                if (oneTimeCallback != null) {
                    oneTimeCallback.onLocation(location);
                }
                stopLocationUpdates2();
            }

            @Override
            public void onFailed(String error) {
                EDebug.l("SCLocationHelper:requestOneTimeLocation():onFailed: " + error);
                if (oneTimeCallback != null) {
                    oneTimeCallback.onFailed(error);
                }
                stopLocationUpdates2();
            }
        });
    }

    @Override
    public void stopLocationUpdates2() {
        EDebug.l("SCLocationHelper:stopLocationUpdates()");
        // Once both listeners are cleared, later fixes reach notifyNewLocation with no listener to
        // call.
        oneTimeCallback = null;
        callback = null;

        stopped = true;

        if (thread != null) {
            thread.quit();
        }

        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(fusedCallback);
        }
    }

    @Override
    public String getType() {
        // This key is also the factory's default case.
        return "SC_MAIN";
    }
}
