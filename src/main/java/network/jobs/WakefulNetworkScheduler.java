/*
 * Runs network sessions at once without waiting for connectivity. schedule stores the tag and
 * listener under a fresh id and calls the listener's onStart before returning, and terminate
 * removes the entry. A wake lock is held from the first tracked task until the map is empty again.
 */
package network.jobs;

import app.diagnostics.Logger2;

import app.geo.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import wps.spi.WakeLockWrapper;

import app.context.Context2;

/**
 * Starts network sessions immediately, holding a wake lock to keep the processor running
 * while any session is active.
 */
public class WakefulNetworkScheduler extends NetworkScheduler {
    private final WakeLockWrapper wakeLock;

    private final Map<Integer, Pair<String, NetworkListener>> tasks;
    private final Logger2 log = Logger2.create("WPS.SPI.WakefulNetworkScheduler");

    /**
     * Static, so ids keep rising across instances; the first id handed out is 1.
     */
    private static final AtomicInteger taskCounter = new AtomicInteger();

    private WakefulNetworkScheduler(Context2 context) {
        wakeLock = WakeLockWrapper.createDefault(context, "WakefulNetworkScheduler");
        tasks = new HashMap<>();
    }
    private static NetworkScheduler instance3;

    public static synchronized NetworkScheduler getInstance(Context2 context) {
        if (instance3 == null) {
            instance3 = new WakefulNetworkScheduler(context);
        }

        return instance3;
    }

    @Override
    public synchronized Integer schedule(String tag, NetworkListener sessionListener) {
        int taskId = taskCounter.incrementAndGet();
        tasks.put(taskId, Pair.of(tag, sessionListener));
        log.debug("(%s) new task #%d added, now tasks: %d", tag, taskId, tasks.size());

        // A size of 1 right after the put means the map went from empty to one task, so the lock
        // is acquired once per busy period.
        if (tasks.size() == 1) {
            log.debug("acquiring wake lock");
            wakeLock.acquireWakeLock();
        }

        // Called synchronously while this lock is held, so the caller sees the start before it
        // even gets the id.
        sessionListener.onStart();
        return taskId;
    }

    @Override
    public Object clone() {
        return duplicate();
    }

    @Override
    public synchronized void terminate(int taskId) {
        Pair<String, NetworkListener> task = tasks.remove(taskId);
        if (task == null) {
            // An unknown or already removed id returns here without touching the wake lock, which
            // keeps acquire and release paired.
            log.warn("task #%d was not found", taskId);
            return;
        }

        String tag = task.first;
        log.debug("(%s) task #%d removed, now tasks: %d", tag, taskId, tasks.size());

        if (tasks.isEmpty()) {
            log.debug("releasing wake lock");
            wakeLock.releaseWakeLock();
        }
    }

    @Override
    public NetworkScheduler duplicate() {
        return null;
    }
}
