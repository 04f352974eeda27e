package gnss;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import app.config2.LocationFix;
import app.config2.XpsConfig;
import app.context.AndroidFactory;
import app.context.Context2;
import app.diagnostics.Logger2;
import app.platform.LocationConverter;
import app.scheduler.HandlerExecutor;
import app.time.Timestamp;

import java.util.Locale;

/**
 * One LocationManager provider ("GPS" is LocationManager's "gps"). setMinTimeMillis tracks it
 * actively; startPassive starts passive tracking, which takes the provider's fixes that other apps
 * cause; halt stops both. Each accepted fix becomes the status and the listener is notified.
 */
public class SystemLocationProvider extends LocationProvider
        implements LocationListener, GpsStatusListener.SatelliteCountListener {
    private final Logger2 log = Logger2.create("WPS.SPI.SystemLocationProvider");
    private final String provider;
    private final LocationManager locationManager;
    private final GpsStatusListener satelliteListener;
    private final GnssStatusListener gnssStatusListener = new GnssStatusListener();
    private final GnssMeasurementListener measurementListener = new GnssMeasurementListener();
    private boolean tracking;
    private volatile LocationFix lastFix;
    private volatile int satellitesUsed = -1;

    public SystemLocationProvider(Context2 context, String providerName) throws LocationProviderException {
        this.provider = providerName.toLowerCase(Locale.US);
        this.locationManager = (LocationManager) ((AndroidFactory) context).getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            throw new LocationProviderException("location service is unavailable");
        }
        if (!locationManager.getAllProviders().contains(provider)) {
            throw new LocationProviderException("no such location provider: " + providerName);
        }
        this.satelliteListener = new GpsStatusListener(locationManager, this);
    }

    @Override
    protected LocationProvider forProvider(Context2 context, String providerName) throws LocationProviderException {
        return new SystemLocationProvider(context, providerName);
    }

    /** Starts passive tracking; true if the passive provider took the request. */
    @Override
    public synchronized boolean startPassive() {
        return request(LocationManager.PASSIVE_PROVIDER, XpsConfig.getPassiveGpsPeriod(),
                XpsConfig.getPassiveGpsDistanceThreshold());
    }

    @Override
    public LocationFix getStatus() {
        return lastFix;
    }

    /** Starts active tracking of the provider with the given period. */
    @Override
    public synchronized void setMinTimeMillis(long millis) {
        if (request(provider, millis, 0f) && LocationManager.GPS_PROVIDER.equals(provider)) {
            satelliteListener.start();
            if (XpsConfig.isGnssStatusLogEnabled()) {
                locationManager.registerGnssStatusCallback(gnssStatusListener, new Handler(HandlerExecutor.getLooper()));
            }
            if (XpsConfig.isGnssMeasurementLogEnabled()) {
                locationManager.registerGnssMeasurementsCallback(measurementListener, new Handler(HandlerExecutor.getLooper()));
            }
        }
    }

    @Override
    public void setActive(boolean active) {
        log.setMuted(!active);
    }

    @Override
    public synchronized void halt() {
        if (!tracking) {
            return;
        }
        log.debug("stopping location updates");
        locationManager.removeUpdates(this);
        satelliteListener.stop();
        locationManager.unregisterGnssStatusCallback(gnssStatusListener);
        locationManager.unregisterGnssMeasurementsCallback(measurementListener);
        tracking = false;
    }

    /** A new request replaces the one before it. */
    private boolean request(String source, long minTime, float minDistance) {
        log.debug("requesting %s updates every %d ms", source, minTime);
        locationManager.removeUpdates(this);
        try {
            locationManager.requestLocationUpdates(source, minTime, minDistance, this, HandlerExecutor.getLooper());
            tracking = true;
        } catch (RuntimeException e) {
            log.error("couldn't request location updates from " + source, e);
            tracking = false;
        }
        return tracking;
    }

    /** Only this provider's fixes count; mock fixes count only when configured as trusted. */
    @Override
    public void onLocationChanged(Location location) {
        if (!provider.equals(location.getProvider())) {
            return;
        }
        boolean mock = Build.VERSION.SDK_INT >= 31 ? location.isMock() : location.isFromMockProvider();
        if (mock && !XpsConfig.isMockGpsTrusted()) {
            log.warn("ignoring mock location");
            return;
        }
        LocationFix fix = LocationConverter.toWpsLocation(location, Timestamp.now());
        if (!fix.hasSatelliteCount() && satellitesUsed >= 0) {
            fix.setSatelliteCount(satellitesUsed);
        }
        if (log.isDebugEnabled()) {
            log.debug("location: %s", fix);
        }
        lastFix = fix;
        notifyListener();
    }

    @Override
    public void onSatelliteCountChanged(int used, int total) {
        satellitesUsed = used;
    }
}
