package network.jobs;

import scheduler.NetworkSchedulerFactory;

import app.context.Context2;

/**
 * Implementations differ in timing. NetworkJobScheduler calls onStart later, once JobScheduler has
 * a network. WakefulNetworkScheduler calls it synchronously inside schedule, before the id is
 * returned. Listeners must handle both.
 */
public abstract class NetworkScheduler {
    /** Sent by NetworkJobService when a network job starts. */
    static final String ACTION_NETWORK_STARTED = "com.skyhookwireless.ACTION_NETWORK_STARTED";
    /** Sent by NetworkJobService when a network job is stopped by JobScheduler. */
    static final String ACTION_NETWORK_STOPPED = "com.skyhookwireless.ACTION_NETWORK_STOPPED";
    /** Sent by NetworkJobScheduler to signal to NetworkJobService that an active job is no longer needed. */
    static final String ACTION_NETWORK_COMPLETED = "com.skyhookwireless.ACTION_NETWORK_COMPLETED";
    /** Internal key in PersistableBundle to store human-readable tags for each pending job. */
    static final String JOB_EXTRA_TAG = "jobTag";
    /** Belongs to Intent data while broadcasting network job start/completion events. */
    static final String JOB_EXTRA_KEY = "jobId";

    private static NetworkScheduler instance;

    public static NetworkScheduler obtain(Context2 context) {
        return (instance != null) ? instance.duplicate() : NetworkSchedulerFactory.createNetwork(context);
    }

    /**
     * Allows the user to start and stop a callback execution with a network connection established.
     */
    public interface NetworkListener {
        void onStart();
        /**
         * Only NetworkJobScheduler sends this, after the system stops a started job. By then the
         * id is forgotten, so terminate with it only logs.
         */
        void onStop();
    }

    /**
     * Instructs to allow callbacks exectuion for a network session.
     * The generated session id is cached for further use by {@link #terminate(int)}.
     *
     * @param tag conveys human-readable information to analyze logs;
     *            it should be the same for {@link #schedule(String, NetworkScheduler.NetworkListener)} and matching {@link #terminate(int)}.
     * @param sessionListener callback that is notified about network start and stop.
     * @return a session id instantly (though the network won't actually connect yet!), or null on error.
     */
    public abstract Integer schedule(String tag, NetworkScheduler.NetworkListener sessionListener);

    /**
     * Notifies network manager that callbacks are not needed anymore.
     *
     * @param sessionId is an integer returned by {@link #schedule(String, NetworkScheduler.NetworkListener)}.
     */
    public abstract void terminate(int sessionId);
    public abstract NetworkScheduler duplicate();
}
