package gnss;

import app.context.Context2;
import app.geo.AbstractListenable;

/**
 * Watches whether the location providers ("NETWORK", "GPS") are enabled; the listener is told when
 * that changes.
 */
public abstract class ConnectionMonitor extends AbstractListenable {
    public static ConnectionMonitor create(Context2 context) {
        return new ConnectionMonitorImpl(context);
    }

    /** Whether the device has the provider and it is enabled. */
    public abstract boolean isAvailable(String provider);

    /** Whether the provider was enabled at the last refresh. */
    public abstract boolean isConnected(String provider);

    /** Reads the providers' state again. */
    public abstract void refresh();

    public abstract boolean isStarted();

    /** Registers for provider changes; the listener is notified on each one. */
    public abstract void startMonitoring();
}
