package location;

import app.geo.Listenable;
import app.geo.ItemListener;
import app.scheduler.TaskExecutor;
import app.context.Context2;
import gnss.ConnectionMonitor;

/**
 * Monitors the state of the network and gps providers.
 */
public class ProviderStateMonitor implements ItemListener {

    /**
     * Invoked when a specific state has changed. Note these callback are invoked on a handler.
     */
    public interface StateListener {
        void onStateChanged(boolean networkEnabled, boolean gpsEnabled);
    }

    private final ConnectionMonitor monitor;
    private final StateListener listener;
    private final TaskExecutor handler;
    private final Context2 context;

    /**
     * Availability is sampled on the calling thread and delivered later on the handler. The
     * listener sees the values from when the event arrived.
     */
    private void notifyState() {
        final boolean networkAvailable = monitor.isAvailable("NETWORK");
        final boolean gpsAvailable = monitor.isAvailable("GPS");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStateChanged(networkAvailable, gpsAvailable);
            }});

    }

    /**
     * Constructs an instance.
     *
     * @param context the WPS context.
     * @param listener the listener.
     * @param handler the task executor.
     */
    public ProviderStateMonitor(Context2 context, StateListener listener,
            TaskExecutor handler) {
        this.context = context;
        this.listener = listener;
        this.handler = handler;
        this.monitor = ConnectionMonitor.create(context);
        this.monitor.setListener(this);
    }

    /**
     * Starts listening to provider change events.
     */
    public void start() {
        // Repeated calls are no-ops, so the initial state is reported only on the first start.
        if (!monitor.isStarted()) {
            monitor.startMonitoring();
            // Report the initial state.
            notifyState();
        }
    }

    @Override
    public void onItemReady(Listenable event) {
        notifyState();
    }
}
