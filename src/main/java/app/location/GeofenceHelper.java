/*
 * Registers two circular geofences with the Play services geofencing client and records their
 * centres in SettingsStore. "BigArea" is a 100 km-radius circle, registered only while no big-area
 * centre is stored or when reinitBigGeofence forces it. "MainArea" is a small circle centred on
 * the current location after it is snapped to a 100 m grid anchored at the stored main-area
 * centre. Both geofences deliver transitions through one cached broadcast PendingIntent. Each
 * centre is written to the store only in the registration's success callback, and the stored main
 * area then becomes the anchor for the next snap. geofenceClient must be assigned before any
 * registration; start, addGeofence and reinitBigGeofence each assign it first.
 */
package app.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.bradania.android.sdk.BroadcastReceivers.GeofenceBroadcastReceiver;
import com.bradania.android.sdk.Public.EDebug;

import com.google.gson.Gson;
import app.util.LocationUtils;
import app.util.SettingsStore;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import location.helper.LocationCallback;
import model.LocationModel;

public class GeofenceHelper {

    Context context;
    GeofencingClient geofenceClient;
    PendingIntent geofencePendingIntent = null;
    /**
     * Half the diagonal of a 100 m square, about 70.7 m, so a circle around a snapped point
     * reaches all four corners of its cell.
     */
    public static final float cellDiagonal = (float) (Math.sqrt(2) * 50.0);
    Gson serializer;

    public GeofenceHelper(Context context) {
        this.context = context.getApplicationContext();
        serializer = new Gson();
    }

    /**
     * Entering, exiting and a 3-minute dwell all trigger, with alerts allowed up to 5 seconds late
     * and no expiry.
     */
    private Geofence buildGeofence(Location location, float radius, String reqId) {
        String requestId = reqId;
        return new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(location.getLatitude(), location.getLongitude(), radius)
                .setNotificationResponsiveness(5 * 1000)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                        Geofence.GEOFENCE_TRANSITION_EXIT |
                        Geofence.GEOFENCE_TRANSITION_DWELL)
                .setLoiteringDelay(3 * 60 * 1000)
                .build();
    }

    private GeofencingRequest buildRequest(Geofence geofence) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofence(geofence);
        return builder.build();
    }

    /**
     * Gets the client first because requestLocationAndRegister's callback registers geofences
     * through it.
     */
    public void start() {
        geofenceClient = LocationServices.getGeofencingClient(context);
        requestLocationAndRegister();
    }

    /**
     * A null location falls back to a fresh one-time location request; otherwise the given
     * location is used at once.
     */
    public void addGeofence(Location location) {
        if (location == null) {
            start();
        } else {
            geofenceClient = LocationServices.getGeofencingClient(context);
            // The big geofence is added only while no big-area centre is stored, so it is normally
            // registered once and kept.
            if (getBigTestAreaLocation() == null) {
                EDebug.l("GeofenceHelper::addGeofence: register BIG geofence");
                registerBigGeofence(location);
            }
            registerMainGeofence(location);
        }
    }

    private void requestLocationAndRegister() {
        LocationUtils.requestAsyncOneTimeLocation2(context, new LocationCallback() {
            @Override
            public void onFailed(String s) {
                EDebug.l("@ GeofenceHelper::requestOneTimeLocation:onFailed: " + s);
            }

            @Override
            public void onLocation(Location location) {
                if (location != null) {
                    registerMainGeofence(location);
                    if (getBigTestAreaLocation() == null) {
                        EDebug.l("GeofenceHelper::requestLocationAndRegisterGeofence: register BIG geofence");
                        registerBigGeofence(location);
                    }
                } else {
                    EDebug.l("@ GeofenceHelper::onLocationUpdateListener: location == null");
                }
            }
        });
    }

    /**
     * Uses the fixed id "BigArea", so re-registering replaces the previous big geofence rather
     * than adding another.
     */
    private void registerBigGeofence(Location location) {
        geofenceClient
                .addGeofences(buildRequest(buildGeofence(location, 50000 * 2, "BigArea")), getPendingIntent())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        EDebug.l("GeofenceHelper::registerBigGeofence::onSuccess");
                        // The centre is saved only after the system accepts the geofence, so a
                        // failed registration leaves the stored big area unchanged.
                        saveBigGeofence(location);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        EDebug.l("@ GeofenceHelper::registerBigGeofence::onFailure");
                        EDebug.l(e);
                    }
                });
    }

    /**
     * Builds the intent once per helper instance and reuses it for both geofences.
     */
    private PendingIntent getPendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }

        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        geofencePendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return geofencePendingIntent;
    }

    private void registerMainGeofence(Location location) {
      try {
          String mainGeoStr = SettingsStore.getInstance(context).getMainAreaLocation();
          // With no stored main area the location is used unsnapped, and that first centre becomes
          // the grid anchor.
          if (mainGeoStr != null) {
              LocationModel m = serializer.fromJson(mainGeoStr, LocationModel.class);
              Location mainGeoLoc = m.toLocation();

              // Snap the location to a 100 m grid anchored at the stored main area
              long[] offset = ConfigJobHelper.latLonDiffMeters(
                      mainGeoLoc.getLatitude(), mainGeoLoc.getLongitude(),
                      location.getLatitude(), location.getLongitude()
              );

              // The signs are split off so the +50 m rounding moves away from zero on both sides
              // of the anchor.
              boolean negativeLat = offset[0] < 0;
              boolean negativeLon = offset[1] < 0;

              offset[0] = Math.abs(offset[0]) + 50;
              offset[1] = Math.abs(offset[1]) + 50;

              if (negativeLat) offset[0] *= -1;
              if (negativeLon) offset[1] *= -1;

              // Adding 50 before truncating division rounds to the nearest 100 m: 149 m becomes
              // 199, giving index 1 (100 m); 151 m becomes 201, giving index 2 (200 m); -149 m
              // becomes -199, giving index -1 (-100 m).
              int latIndex = (int) (offset[0] / 100);
              int lonIndex = (int) (offset[1] / 100);

              double[] loc = ConfigJobHelper.offsetLatLon(
                      mainGeoLoc.getLatitude(),
                      mainGeoLoc.getLongitude(),
                      latIndex * 100,
                      lonIndex * 100);
              // Overwrites the caller's Location in place, so the snapped position is also what
              // saveMainGeofence stores.
              location.setLatitude(loc[0]);
              location.setLongitude(loc[1]);
          }

          // Uses the fixed id "MainArea", so each call replaces the previous small geofence.
          geofenceClient
                  .addGeofences(buildRequest(buildGeofence(location, GeofenceHelper.cellDiagonal, "MainArea")), getPendingIntent())
                  .addOnSuccessListener(new OnSuccessListener<Void>() {
                      @Override
                      public void onSuccess(Void aVoid) {
                          EDebug.l("GeofenceHelper::registerGeofence::onSuccess");
                          saveMainGeofence(location);
                      }
                  })
                  .addOnFailureListener(new OnFailureListener() {
                      @Override
                      public void onFailure(Exception e) {
                          EDebug.l("@ GeofenceHelper::registerGeofence::onFailure");
                          EDebug.l(e);
                      }
                  });
      } catch (Exception e) {
          EDebug.l(e);
      }
    }

    /**
     * The first successful save also records the initial main area; every save updates the
     * main-area centre, which anchors the next snap.
     */
    private void saveMainGeofence(Location location) {
        SettingsStore store = SettingsStore.getInstance(context);
        LocationModel m = LocationModel.fromLocation(location);
        String json = serializer.toJson(m);
        if (store.getMainAreaLocation() == null) {
            store.setInitialMainArea(json);
        }
        store.setMainAreaLocation(json);
        persistGeofence(store, m);
    }

    private void persistGeofence(SettingsStore store, LocationModel m) {
    }

    private void saveBigGeofence(Location location) {
        SettingsStore store = SettingsStore.getInstance(context);
        LocationModel m = LocationModel.fromLocation(location);
        String json = serializer.toJson(m);
        store.setBigAreaLocation(json);
    }

    /**
     * Compares the straight-line distance in metres from the stored big-area centre against the
     * same 100 km used as the big geofence radius, and returns false when nothing is stored.
     */
    public boolean isInBigArea(Context context, Location currentLocation) {
        String geo = SettingsStore.getInstance(context).getBigAreaLocation();
        if (geo == null || currentLocation == null || context == null) return false;
        LocationModel m = new Gson().fromJson(geo, LocationModel.class);
        Location b = m.toLocation();
        float[] results = new float[3];
        Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                b.getLatitude(), b.getLongitude(), results);
        return results[0] < 50000 * 2;
    }

    /**
     * Callers treat a null result as meaning no big geofence has been recorded yet.
     */
    public Location getBigTestAreaLocation() {
        String geo = SettingsStore.getInstance(context).getBigAreaLocation();
        if (geo == null) {
            EDebug.l("GeofenceHelper::setBigTestAreaLocationsJson == NULL");
            return null;
        }
        LocationModel m = serializer.fromJson(geo, LocationModel.class);
        return m.toLocation();
    }

    /**
     * Registers unconditionally, so on success the stored big-area centre moves to the new
     * location.
     */
    public void reinitBigGeofence(Location location) {
        geofenceClient = LocationServices.getGeofencingClient(context);
        registerBigGeofence(location);
    }
}
