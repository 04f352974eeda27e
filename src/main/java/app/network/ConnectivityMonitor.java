/*
 * Abstract, listenable source of connection snapshots, controlled through start and stop. create
 * returns a new ConnectivityMonitorImpl while the static instance is null; otherwise that
 * instance's newMonitor builds the monitor.
 */
package app.network;

import java.util.Collection;

import app.context.Context2;
import app.geo.AbstractListenable;

public abstract class ConnectivityMonitor extends AbstractListenable {
    private static ConnectivityMonitor instance;

    ConnectivityMonitor() {
    }

    public abstract Collection<ConnectionInfo> getConnections();

    protected abstract ConnectivityMonitor newMonitor(Context2 context2);

    public abstract void start();

    public abstract void stop();

    public static ConnectivityMonitor create(Context2 contextProvider) {
        if (instance == null) {
            return new ConnectivityMonitorImpl(contextProvider);
        }
        return instance.newMonitor(contextProvider);
    }

    @Override // app.geo.AbstractListenable
    protected synchronized void notifyListener() {
        super.notifyListener();
    }
}
