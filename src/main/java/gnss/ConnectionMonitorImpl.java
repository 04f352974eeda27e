package gnss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import app.context.AndroidFactory;
import app.context.Context2;
import app.diagnostics.Logger2;
import app.scheduler.HandlerExecutor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** LocationManager's provider state, read again on each PROVIDERS_CHANGED broadcast. */
public class ConnectionMonitorImpl extends ConnectionMonitor {
    private final Logger2 logger = Logger2.create("WPS.SPI.ConnectionMonitorImpl");
    private final Context context;
    private final LocationManager locationManager;
    private final Map<String, Boolean> enabled = new HashMap<String, Boolean>();
    private boolean started;

    private final BroadcastReceiver providersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HandlerExecutor.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                    notifyListener();
                }
            });
        }
    };

    public ConnectionMonitorImpl(Context2 context) {
        this.context = ((AndroidFactory) context).getContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        refresh();
    }

    /** "NETWORK" and "GPS" are LocationManager's "network" and "gps". */
    private static String providerName(String provider) {
        return provider.toLowerCase(Locale.US);
    }

    @Override
    public synchronized boolean isAvailable(String provider) {
        return locationManager != null
                && locationManager.getAllProviders().contains(providerName(provider))
                && isConnected(provider);
    }

    @Override
    public synchronized boolean isConnected(String provider) {
        Boolean state = enabled.get(providerName(provider));
        return state != null && state;
    }

    @Override
    public synchronized void refresh() {
        enabled.clear();
        if (locationManager == null) {
            return;
        }
        for (String provider : locationManager.getAllProviders()) {
            try {
                enabled.put(provider, locationManager.isProviderEnabled(provider));
            } catch (RuntimeException e) {
                logger.warn("couldn't read provider state: " + provider, e);
            }
        }
    }

    @Override
    public synchronized boolean isStarted() {
        return started;
    }

    @Override
    public synchronized void startMonitoring() {
        if (started) {
            return;
        }
        context.registerReceiver(providersReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        started = true;
        refresh();
    }
}
