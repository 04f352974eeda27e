/*
 * Delivers locations from the platform LocationManager, listening to both the GPS and network
 * providers on the main thread. startPeriodicLocation stores the listener, then on a worker thread
 * re-reports a still-valid lastLocation before registering for updates; each update then passes
 * through isLocationValid and notifyNewLocation. The accuracy and age limits are fixed in the
 * constructor. startPeriodicLocation's worker, notifyNewLocation and stopLocationUpdates2 all
 * synchronize on this object, and stopLocationUpdates2 clears the callbacks, raises stopped and
 * removes the listener.
 */
package location.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.bradania.android.sdk.Public.EDebug;

import java.util.concurrent.TimeUnit;

public class LocationManagerHelper implements LocationHelper {
    private Context context;
    private LocationManager locationManager;

    private LocationCallback oneTimeCallback = null;
    private LocationCallback callback = null;

    private int minAccuracy;
    private long maxAge;

    private boolean stopped = false;
    private Location lastLocation;

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A one-time request can stop inside the worker before requestLocationManagerUpdates
            // registers, so the first update after that finds stopped set and removes the
            // listener.
            if (stopped) {
                EDebug.l("SCOldLocationManagerHelper::onLocationChanged::onLocationResult(): STOP!");
                stopLocationUpdates2();
                return;
            }

            if (isLocationValid(location, minAccuracy, maxAge)) {
                notifyNewLocation(location);
                // notifyNewLocation has just set lastLocation, so this logs the current fix.
                EDebug.l("SCOldLocationManagerHelper::locationCallback::onLocationResult(): %f %f acc = %f",
                        lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy());
            }
        }
    };

    public LocationManagerHelper(Context context) {
        this.context = context.getApplicationContext();

        // isLocationValid compares getAccuracy() against 200 and a millisecond age against 30000,
        // so a fix passes only below 200 accuracy and under 30 s old.
        this.minAccuracy = 200;
        this.maxAge = 30000;
    }

    private void requestLocationManagerUpdates(final Context context, final long updateInterval) {
        EDebug.l("SCOldLocationManagerHelper::requestLocationManagerLocation()");

        // Kept in a field so that stopLocationUpdates2 can remove the listener.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        EDebug.l("SCOldLocationManagerHelper:: isGPSEnabled -> " + isGPSEnabled
                + " | isNetworkEnabled -> " + isNetworkEnabled);

        try {
            // If at least one provider is on, updates are requested from both, with a minimum
            // distance of 0, so only the interval throttles them.
            if (!isGPSEnabled && !isNetworkEnabled) {
                throw new Exception("Disabled GPS and/or Network provides");
            } else {
                // From API 30 the call takes an Executor. The main executor and the main looper
                // both deliver onLocationChanged on the main thread.
                if (android.os.Build.VERSION.SDK_INT >= 30) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateInterval, 0, context.getMainExecutor(), locationListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateInterval, 0, context.getMainExecutor(), locationListener);
                } else {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateInterval, 0, locationListener, Looper.getMainLooper());
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateInterval, 0, locationListener, Looper.getMainLooper());
                }
            }
        } catch (Exception e) {
            // In one-time mode, callback is the wrapper. It forwards to oneTimeCallback and then
            // stops, which nulls both, so the check below finds null and the caller is told only
            // once.
            EDebug.l(e);
            if (callback != null)
                callback.onFailed("FATAL ERROR: " + e.getMessage());
            if (oneTimeCallback != null)
                oneTimeCallback.onFailed("FATAL ERROR: " + e.getMessage());
            stopLocationUpdates2();
        }
    }

    private synchronized void notifyNewLocation(final Location location) {
        EDebug.l("==== NEW LOCATION! ====");
        EDebug.l("Location -> " + location);

        lastLocation = location;
        if (callback != null) {
            callback.onLocation(location);
        }
    }

    /**
     * The age comes from the elapsed-realtime clock when the fix carries such a timestamp,
     * otherwise from wall-clock time minus getTime(). For example, a fix 10 s old with accuracy 50
     * passes under limits 200 and 30000, while accuracy exactly 200 fails because both comparisons
     * are strict. A null fix is never valid.
     */
    public static boolean isLocationValid(Location location, int minAccuracy, long maxAge) {
        if (location == null) {
            return false;
        }
        long age;
        if (location.getElapsedRealtimeNanos() != 0) {
            age = TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos(), TimeUnit.NANOSECONDS);
        } else {
            age = System.currentTimeMillis() - location.getTime();
        }
        return location.getAccuracy() < minAccuracy && age < maxAge;
    }

    @Override
    public void startPeriodicLocation(final long intervalMillis, LocationCallback listener) {
        // Set under the lock, so the worker reads the new listener and flag.
        synchronized (this) {
            callback = listener;
            stopped = false;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EDebug.l("SCOldLocationManagerHelper::requestPeriodicLocation()");
                    // The lock is held through registration, so a concurrent stop waits and then
                    // removes what was registered, and a stop made before the worker runs makes it
                    // return.
                    synchronized (LocationManagerHelper.this) {
                        if (stopped) {
                            return;
                        }

                        // Only notifyNewLocation sets lastLocation, so this re-reports the last
                        // delivered fix while it is under 30 s old and otherwise drops it.
                        if (!isLocationValid(lastLocation, minAccuracy, maxAge)) {
                            lastLocation = null;
                        } else {
                            notifyNewLocation(lastLocation);
                        }

                        //start new location update
                        requestLocationManagerUpdates(context, intervalMillis);
                    }
                } catch (Throwable e) {
                    EDebug.l(e);
                }
            }
        });
        thread.start();
    }

    @Override
    public void requestOneTimeLocation2(LocationCallback listener) {
        EDebug.l("SCOldLocationManagerHelper:requestOneTimeLocation()");
        oneTimeCallback = listener;

        // Uses a 2000 ms interval. The first fix or failure is forwarded before stopping, because
        // stop nulls oneTimeCallback.
        startPeriodicLocation(2000, new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                EDebug.l("SCOldLocationManagerHelper:requestOneTimeLocation():onNewLocation");
                if (oneTimeCallback != null) {
                    oneTimeCallback.onLocation(location);
                }
                stopLocationUpdates2();
            }

            @Override
            public void onFailed(String error) {
                EDebug.l("SCOldLocationManagerHelper:requestOneTimeLocation():onFailed: " + error);
                if (oneTimeCallback != null) {
                    oneTimeCallback.onFailed(error);
                }
                stopLocationUpdates2();
            }
        });
    }

    @Override
    public synchronized void stopLocationUpdates2() {
        EDebug.l("SCOldLocationManagerHelper:stopLocationUpdates()");
        oneTimeCallback = null;
        callback = null;

        stopped = true;

        if (locationManager != null) {
            // removeUpdates unregisters the listener from both providers at once.
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public String getType() {
        // Matches the factory key that selects this helper.
        return "SC_OLD_LOCATION_MANAGER";
    }
}
