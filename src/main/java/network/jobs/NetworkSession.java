package network.jobs;

import app.diagnostics.Logger2;

import app.scheduler.TaskExecutor;

import app.context.Context2;

import app.time.Durations;
import app.time.Timestamp;

/**
 * Scheduling network sessions involves side effects:
 * <lu>
 *     <li>A network job can fail to schedule due to various reasons;</li>
 *     <li>if network start takes too long, timeout happens and {@link TimeoutListener#onTimeout()} is invoked;</li>
 *     <li>if network starts on time, {@link NetworkListener#onStart()} is invoked;</li>
 *     <li>if network stops, {@link NetworkListener#onStop()} is invoked;</li>
 * </lu>
 * This class isolates all these details from its callers.<br/>
 * Usage sequence is as follows:
 * <lu>
 *     <li>{@link #NetworkSession(Context2, TaskExecutor, TimeoutListener, String)} -- create the session, specify timeout listener;</li>
 *     <li>{@link #schedule(Long)} -- start the timer for network start, 2 outcomes: {@link TimeoutListener#onTimeout()} or
 *     {@link NetworkListener#onStart()};</li>
 *     <li>both timeout and network start states are serialized:</li>
 *     <ul>
 *         <li>if network starts, there is nothing left to do, while {@link #onStart()} gets called;</li>
 *         <li>if timeout occurs before network starts, the network session is terminated;</li>
 *         <li>if network starts before timeout occurs, the timeout is canceled, and network session is kept alive;</br>
 *     </ul>
 *     <li>{@link #terminate()} -- interrupt all actions, release acquired resources: handler message, if not expired, and schedulers references;</li>
 *     <li>if network stops, {@link #onStop()} is invoked, which releases all resources.</li>
 * </lu>
 *
 */
public class NetworkSession implements NetworkScheduler.NetworkListener {
    public interface TimeoutListener extends NetworkScheduler.NetworkListener {
        void onTimeout();
    }

    /**
     * Scheduling runs on the handler rather than on the caller's thread.
     */
    private final Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            startSession();
        }
    };
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            handleTimeout();
        }
    };
    private final Logger2 log = Logger2.create("WPS.SPI.NetworkSession");
    private final TaskExecutor handler;
    private final TimeoutListener listener;
    private final Context2 context;
    private final String tag;

    private NetworkScheduler scheduler;
    private Timestamp awaitingSince;
    private Timestamp runningSince;
    private Long timeoutMs;
    private boolean started;
    private Integer jobId;

    public NetworkSession(Context2 context, TaskExecutor handler, TimeoutListener listener, String tag) {
        this.tag = tag;
        this.context = context;
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * A null start prints "null" and a null end measures up to now. For example, a session
     * awaiting for 3 s and not yet running shows awaiting as 3 s.
     */
    private static String formatTime(Timestamp startTime, Timestamp endTime) {
        if (startTime == null) {
            return "null";
        }

        Timestamp availableEndTime = (endTime != null) ? endTime : Timestamp.now();
        return Durations.format(startTime.ageMillisFrom(availableEndTime));
    }

    private synchronized void cancelTimeout() {
        handler.cancel(timeoutRunnable);
    }

    /**
     * Holds this lock while calling into the scheduler, so the lock order is session first, then
     * scheduler.
     */
    private synchronized void startSession() {
        TaskExecutor.setInstance(handler);

        if (scheduler == null) { // the session may have been terminated meanwhile
            log.error("(%s) no session to schedule", tag);
            return;
        }

        jobId = scheduler.schedule(tag, this);
        if (jobId == null) {
            log.error("(%s) failed to schedule a network session", tag);
            // jobId is still null here, so terminate only clears state and makes no scheduler
            // call.
            terminate();
            return;
        }

        if (isStarted()) { // edge-case: onStart() is invoked immediately from within scheduler
            log.debug("(%s) network session #%d started immediately", tag, jobId);
        } else {
            startTimeout();
            log.debug("(%s) awaiting network session #%d", tag, jobId);
        }
    }

    private String describeState() {
        return String.format("awaiting: %s, running: %s",
                formatTime(awaitingSince, runningSince),
                formatTime(runningSince, null));
    }

    /** @return true -- if network session has timed out and was terminated; false -- if network session has already started or is no longer scheduled. */
    private synchronized boolean expireSession() {
        if (log.isDebugEnabled()) {
            log.debug("(%s) handleTimeout for #%d (%s)", tag, jobId, describeState());
        }

        if (isStarted()) {
            log.debug("(%s) network session #%d has already started", tag, jobId);
            return false;
        } else{
            return terminate();
        }
    }

    private void handleTimeout() {
        TaskExecutor.setInstance(handler);

        // onTimeout runs outside the lock and only if this call actually ended a session that was
        // still pending.
        if (expireSession()) {
            listener.onTimeout();
        }
    }

    private synchronized void startTimeout() {
        cancelTimeout(); // drop any earlier timeout
        // A null timeout means waiting for the network with no limit.
        if (timeoutMs != null) {
            log.debug("(%s) starting a timeout runnable for #%d with the timeout value: %s", tag, jobId, Durations.format(timeoutMs));
            handler.postDelayedWithTag(tag + ".timeout", timeoutRunnable, timeoutMs);
        }
    }

    /** Schedules a network session with a new {@link NetworkScheduler}; ignored while a session is already scheduled. */
    public synchronized void schedule(Long timeoutMs) {
        if (isScheduled()) {
            log.debug("(%s) network session is already scheduled", tag);
        } else {
            scheduler = NetworkScheduler.obtain(context);

            log.debug("(%s) scheduling a network session", tag);

            // timeoutMs and awaitingSince are set after the post. startSession needs this lock, so
            // it reads them only after this method returns.
            handler.postWithTag(tag + ".schedule", startRunnable);

            this.timeoutMs = timeoutMs;
            awaitingSince = Timestamp.now();
        }
    }

    @Override
    public void onStart() {
        synchronized (this) {
            if (log.isDebugEnabled()) {
                log.debug("(%s) onNetworkStart (%s)", tag, describeState());
            }

            started = true;
            runningSince = Timestamp.now();

            cancelTimeout();
        }

        // notify the listener outside the lock
        handler.postWithTag(tag + ".onNetworkStart", new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
    }

    @Override
    public void onStop() {
        synchronized (this) {
            if (log.isDebugEnabled()) {
                log.debug("(%s) onNetworkStop (%s)", tag, describeState());
            }

            // The scheduler already dropped this task on stop, so no terminate call is made.
            // Clearing scheduler makes isScheduled false and allows a new schedule.
            jobId = null;
            scheduler = null; // NetworkSession being alive is determined by scheduler state
            started = false;
            awaitingSince = null;
            runningSince = null;
        }

        handler.postWithTag(tag + ".onNetworkStop", new Runnable() {
            @Override
            public void run() {
                listener.onStop();
            }
        });
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized boolean isScheduled() {
        return scheduler != null;
    }

    /** @return true if session was successfully canceled, false otherwise */
    public synchronized boolean terminate() {
        // Returns false for a session that was never scheduled, was already terminated, or was
        // stopped through onStop.
        if (!isScheduled()) {
            return false;
        }

        if (log.isDebugEnabled()) {
            log.debug("(%s) network session #%d terminated (%s)", tag, jobId, describeState());
        }

        // A start still queued would otherwise schedule a job for a session already torn down.
        // startSession's own null check covers a start that has already left the queue.
        handler.cancel(startRunnable);
        // jobId is null if startSession has not run yet or its scheduling failed.
        if (jobId != null) {
            scheduler.terminate(jobId);
            jobId = null;
        }

        cancelTimeout();

        // reset everything to initial values
        scheduler = null;
        started = false;
        timeoutMs = null;

        awaitingSince = null;
        runningSince = null;

        return true;
    }
}
