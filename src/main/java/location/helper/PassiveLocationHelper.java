/*
 * Receives locations that other requests produce. When Play services are available, it uses the
 * fused provider at no-power priority; otherwise it uses the platform passive provider. Both
 * sources feed notifySubscriber2, which drops fixes when no listener is set, fixes that fail the
 * settings-store limits, and any fix arriving within 5 s of the last delivery. Without permission,
 * or with location services off, it makes one attempt through LocationUtils.getMLSLocation instead
 * of registering. stopLocationUpdates2 raises stopped and tears down whichever source was started;
 * both start methods check that flag under the same lock.
 */
package location.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import app.util.LocationUtils;
import app.util.SettingsStore;

import com.google.android.gms.location.LocationServices;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.bradania.android.sdk.Public.EDebug;

import java.util.List;

public class PassiveLocationHelper implements LocationHelper {
    Context context;
    LocationManager locationManager = null;

    LocationCallback callback = null;

    Location lastLocation = null;

    /**
     * Wall-clock milliseconds of the last delivery; the initial 0 lets the first fix through.
     */
    long lastNotifyTime = 0;
    int retryCount = 5;

    HandlerThread thread;

    /**
     * Written by stop and read by start paths on other threads; volatile makes a stop visible to
     * them.
     */
    volatile boolean stopped = false;

    com.google.android.gms.location.FusedLocationProviderClient fusedClient;

    private int minAccuracy;
    private long maxAge;

    private com.google.android.gms.location.LocationCallback fusedCallback = new com.google.android.gms.location.LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            EDebug.l("PassiveLocationHelper::fusedLocationCallback::onLocationResult()");
            List<Location> locations = locationResult.getLocations();
            if (locations.isEmpty()) {
                return;
            }

            // Every valid fix in a batch is passed on, but the 5 s gate in notifySubscriber2 lets
            // only the first of a quick batch through.
            for (Location location : locations) {
                if (LocationUtils.isLocationAccurateAndRecent(location, minAccuracy, maxAge)) {
                    notifySubscriber2(location);
                }
            }
        }
    };

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                EDebug.l("! PassiveLocationHelper::useLocationManager: Location == NULL");
                return;
            }

            if (LocationUtils.isLocationAccurateAndRecent(location, minAccuracy, maxAge)) {
                notifySubscriber2(location);
            }
        }

        // Provider status and enable or disable events are ignored; only fixes matter here.
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    public PassiveLocationHelper(Context context) {
        this.context = context.getApplicationContext();
        // The limits are read once here and used for every fix.
        this.minAccuracy = SettingsStore.getInstance(context.getApplicationContext()).getMinAccuracy();
        this.maxAge = SettingsStore.getInstance(context.getApplicationContext()).getMaxAge();
    }

    /**
     * Synchronized with stopLocationUpdates2, so a stop cannot fall between the stopped check and
     * the registration.
     */
    private synchronized void requestPassiveUpdates(long loopTime) {
        if (stopped) {
            return;
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Passive provider, interval loopTime, minimum distance 5 m, delivered on the main looper.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, loopTime, 5f, locationListener, Looper.getMainLooper());
    }

    private void notifySubscriber2(final Location location) {
        EDebug.l("====================================================");
        EDebug.l(
                "PassiveLocationHelper::notifySubscriber(): " + LocationUtils.convertLocationToString(location));
        EDebug.l("====================================================");

        if (callback == null) {
            EDebug.l("@ subscriber == null");
            return;
        }

        // The gate is repeated here so that every source, including the no-permission path, is
        // filtered the same way.
        if (!LocationUtils.isLocationAccurateAndRecent(location, minAccuracy, maxAge)) {
            EDebug.l("! PassiveLocationHelper::notifySubscriber:: Location is NOT valid");
            return;
        }

        // Example: fixes at 0, 3000 and 6000 ms. The first is delivered, 3000 is dropped because
        // 3000 < 5000, and 6000 passes because 6000 - 0 is not below 5000.
        if (System.currentTimeMillis() - lastNotifyTime < 5000) {
            EDebug.l("! PassiveLocationHelper::notifySubscriber:: PREVENT SPAM LOCATION");
            return;
        }
        lastNotifyTime = System.currentTimeMillis();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                LocationUtils.storeWifiLocation2(context, location);
            }
        });
        thread.start();

        // Kept as a copy of the delivered fix.
        lastLocation = new Location(location);
        callback.onLocation(location);
    }

    /**
     * Quits any previous handler thread and registers at no-power priority on a new one, with
     * interval and fastest interval both set to loopTime.
     */
    private synchronized void startFusedPassiveUpdates(long loopTime) {
        if (stopped) {
            return;
        }
        if (thread != null) {
            thread.quit();
        }
        thread = new HandlerThread("SDK_passive_location_helper_request");
        thread.start();

        fusedClient = LocationServices.getFusedLocationProviderClient(context);

        int priority = LocationRequest.PRIORITY_NO_POWER;
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(loopTime).setFastestInterval(loopTime).setPriority(priority);

        while (!thread.isAlive()) ;
        fusedClient.requestLocationUpdates(locationRequest, fusedCallback, thread.getLooper());
    }

    @Override
    public void startPeriodicLocation(final long intervalMillis, LocationCallback listener) {
        // stopped is reset on the caller's thread, but callback is only assigned once the worker
        // runs.
        stopped = false;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                EDebug.l("PassiveLocationHelper::startLocationUpdates()");
                callback = listener;

                // If either check fails, one location from getMLSLocation is tried and no updates
                // are registered; failure is reported through onFailed.
                if (!LocationUtils.hasLocationPermission(context)
                        || !LocationUtils.isLocationProviderEnabled(context)) {
                    EDebug.l("PassiveLocationHelper::startLocationUpdates: Permission not granted or disabled location service!");

                    Location lastLocation1 = LocationUtils.getMLSLocation(context, false);
                    if (LocationUtils.isLocationAccurateAndRecent(lastLocation1, minAccuracy, maxAge)) {
                        notifySubscriber2(lastLocation1);
                    } else {
                        callback.onFailed("Permission not granted or disabled location service");
                    }
                } else {
                    //use GMS
                    if (LocationUtils.isPlayServicesAvailable(context)) {
                        startFusedPassiveUpdates(intervalMillis);
                    } else { //use standard location manager
                        requestPassiveUpdates(intervalMillis);
                    }
                }
            }
        });
        thread.start();
    }

    @Override
    public void requestOneTimeLocation2(LocationCallback callback) {
        // Resets the 5 s window, so the first fix after this request is delivered even if another
        // went out moments before.
        lastNotifyTime = 0;
        // Inside the wrapper, callback is this method's parameter, which shadows the field; the
        // field holds the wrapper. With a 1000 ms interval, the first fix or failure is forwarded,
        // and then updates stop.
        startPeriodicLocation(1000, new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                callback.onLocation(location);
                stopLocationUpdates2();
            }

            @Override
            public void onFailed(String error) {
                callback.onFailed(error);
                stopLocationUpdates2();
            }
        });
    }

    @Override
    public synchronized void stopLocationUpdates2() {
        EDebug.l("PassiveLocationHelper:stopLocationUpdates()");
        // Set under the lock, so start methods waiting on it return without registering.
        stopped = true;
        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(fusedCallback);
        }

        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }

        if (thread != null) {
            thread.quit();
        }
    }

    @Override
    public String getType() {
        // Matches the factory key that selects this helper and the one createFallback replaces.
        return "SC_PASSIVE";
    }
}
