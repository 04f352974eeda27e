package app.fused;

import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import app.config2.LocationFix;
import app.config2.XpsConfig;
import app.context.AndroidFactory;
import app.context.Context2;
import app.diagnostics.Logger2;
import app.platform.LocationConverter;
import app.scheduler.HandlerExecutor;
import app.time.Timestamp;
import gnss.LocationProvider;

/**
 * The "FUSED" location provider: Google Play services' fused location. setMinTimeMillis tracks
 * with high accuracy, isActive starts passive tracking (no power of its own), halt stops both.
 */
public final class FusedProviderFactory {

    private FusedProviderFactory() {
    }

    public static LocationProvider create(Context2 context) {
        return new FusedProvider(context);
    }

    private static final class FusedProvider extends LocationProvider {
        private final Logger2 log = Logger2.create("WPS.SPI.FusedLocationProvider");
        private final FusedLocationProviderClient client;
        private volatile LocationFix lastFix;
        private final LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                Location location = result.getLastLocation();
                if (location == null) {
                    return;
                }
                lastFix = LocationConverter.toWpsLocation(location, Timestamp.now());
                notifyListener();
            }
        };

        FusedProvider(Context2 context) {
            client = LocationServices.getFusedLocationProviderClient(((AndroidFactory) context).getContext());
        }

        @Override
        protected LocationProvider forProvider(Context2 context, String providerName) {
            return new FusedProvider(context);
        }

        /** Starts passive tracking; true if the request was made. */
        @Override
        public boolean startPassive() {
            return request(Priority.PRIORITY_PASSIVE, XpsConfig.getPassiveGpsPeriod());
        }

        @Override
        public LocationFix getStatus() {
            return lastFix;
        }

        @Override
        public void setMinTimeMillis(long millis) {
            request(Priority.PRIORITY_HIGH_ACCURACY, millis);
        }

        @Override
        public void setActive(boolean active) {
            log.setMuted(!active);
        }

        @Override
        public void halt() {
            client.removeLocationUpdates(callback);
        }

        private boolean request(int priority, long millis) {
            client.removeLocationUpdates(callback);
            try {
                client.requestLocationUpdates(new LocationRequest.Builder(priority, millis).build(), callback,
                        HandlerExecutor.getLooper());
                return true;
            } catch (RuntimeException e) {
                log.error("couldn't request fused location updates", e);
                return false;
            }
        }
    }
}
