/*
 * Runs network work through the platform JobScheduler. schedule() builds a JobInfo for
 * NetworkJobService that needs any network, and it stores the caller's tag and listener under the
 * job id. The started and stopped broadcasts from the service come back through handleBroadcast,
 * which calls that listener's onStart or onStop. The tasks map and the startedJobs set move each
 * job from pending to started to removed, all under the instance lock. terminate() cancels a job
 * that is still pending, or broadcasts completion so the service finishes a running one. The
 * receiver stays registered while any task is tracked.
 */
package network.jobs;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PersistableBundle;

import app.platform.BroadcastRegistry;

import app.geo.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import app.diagnostics.Logger2;

import app.context.AndroidFactory;
import app.context.Context2;

/**
 * Network jobs are scheduled through JobScheduler.
 * Every job has a tag that is stored in PersistableBundle as an extra field.
 * Jobs are created with unique ids starting from a fixed value.
 */
public class NetworkJobScheduler extends NetworkScheduler {
    /** ID of the first job created by an app. */
    static final int FIRST_JOB_ID = 1610547200;

    private final JobScheduler jobScheduler;
    private final Context context;

    // ids of pending network jobs with their tags and listeners
    private final Map<Integer, Pair<String, NetworkListener>> tasks;
    /**
     * Holds the keys of tasks whose job has been reported started but not yet stopped or
     * terminated; terminate uses it to choose between cancelling and completing.
     */
    private final Set<Integer> startedJobs;
    private final Logger2 log = Logger2.create("WPS.SPI.NetworkJobScheduler");

    /**
     * Returns null for a missing bundle, so log calls on jobs without extras still work.
     */
    static String getJobTag(PersistableBundle extras) {
        return extras == null ? null : extras.getString(JOB_EXTRA_TAG);
    }

    private void handleBroadcast(Intent intent) {
        // A missing extra yields -1, which is never a job id here, so startJob or stopJob only
        // logs it as already removed.
        int id = intent.getIntExtra(JOB_EXTRA_KEY, -1); // job-id
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        log.debug("received %s for job #%d", action, id);
        NetworkListener network = null;
        if (action.equals(ACTION_NETWORK_STARTED)) {
            // startJob and stopJob change state under the lock and return the listener, so onStart
            // and onStop run here after the lock is released.
            network = startJob(id);
            if (network != null) {
                network.onStart();
            }
        } else if (action.equals(ACTION_NETWORK_STOPPED)) {
            network = stopJob(id);
            if (network != null) {
                network.onStop();
            }
        } else {
            log.error("unknown action");
        }
    }

    /**
     * Returns the listener only on the first start of a tracked job; an unknown id or a repeated
     * start returns null, so the listener is not called twice.
     */
    private synchronized NetworkListener startJob(int id) {
        NetworkListener listener = null;
        Pair<String, NetworkListener> task = tasks.get(id);
        if (task == null) {
            log.debug("job #%d has already been removed", id);
        } else if (startedJobs.contains(id)) {
            log.warn("(%s) job #%d is already started", task.first, id);
        } else {
            log.debug("(%s) job #%d started", task.first, id);
            startedJobs.add(id);
            listener = task.second;
        }
        return listener;
    }

    // broadcasted actions from NetworkJobService
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    };
    /**
     * Keeps registerReceiver and unregisterReceiver idempotent across many schedule and terminate
     * calls.
     */
    private boolean receiverRegistered;

    /**
     * Constructs an instance of NetworkJobScheduler.
     */
    private NetworkJobScheduler(Context2 context) {
        this.context = ((AndroidFactory) context).getContext();
        this.jobScheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        this.tasks = new HashMap<>();
        this.startedJobs = new HashSet<>();

        // JobScheduler keeps pending jobs beyond this object, but the new tasks map is empty, so
        // such jobs would start with no listener; they are cancelled before any scheduling.
        cancelStaleJobs();
    }
    private static NetworkScheduler instance2;

    public static synchronized NetworkScheduler getInstance(Context2 context) {
        if (instance2 == null) {
            instance2 = new NetworkJobScheduler(context);
        }

        return instance2;
    }

    private void cancelStaleJobs() {
        // cancel jobs of NetworkJobService that are still pending
        ComponentName component = getComponentName();
        for (JobInfo job : jobScheduler.getAllPendingJobs()) {
            // Only jobs aimed at NetworkJobService are cancelled; pending jobs of other services
            // are left alone.
            if (job.getService().equals(component)) {
                int id = job.getId();
                if (log.isDebugEnabled()) {
                    log.debug("(%s) canceling outstanding job #%d", getJobTag(job.getExtras()), id);
                }
                jobScheduler.cancel(id);
            }
        }
    }

    private ComponentName getComponentName() {
        return new ComponentName(context, NetworkJobService.class);
    }

    private synchronized NetworkListener stopJob(int id) {
        NetworkListener listener = null;
        Pair<String, NetworkListener> task = tasks.get(id);
        if (task == null) {
            log.debug("job #%d has already been removed", id);
        } else if (!startedJobs.contains(id)) {
            log.warn("(%s) job #%d is already stopped", task.first, id);
        } else {
            log.debug("(%s) job #%d stopped", task.first, id);
            // A stop removes the job fully, unlike a start, so a later terminate for this id finds
            // no task and only logs an error.
            startedJobs.remove(id);
            tasks.remove(id);
            listener = task.second;
        }
        return listener;
    }

    /** @return a job id not used by any pending job; null -- if the id would overflow */
    private Integer nextJobId() {
        // Held as a long so that incrementing past Integer.MAX_VALUE does not wrap, which lets the
        // check below detect overflow.
        long id = NetworkJobScheduler.FIRST_JOB_ID;
        // The ids come sorted ascending, so bumping the candidate on each match finds the first
        // free id at or above FIRST_JOB_ID. For example, pending 1610547200, 1610547201 and
        // 1610547205 give 1610547202; ids below FIRST_JOB_ID never match.
        for (Integer jobId: getPendingJobIds()) {
            if (id == jobId) {
                if (log.isDebugEnabled()) {
                    log.debug("job %d is already occupied", id);
                }
                ++id;
            }
        }

        if (id > Integer.MAX_VALUE) {
            if (log.isErrorEnabled()) {
                log.error("job id overflow: " + id);
            }

            return null;
        }

        return (int) id;
    }

    private SortedSet<Integer> getPendingJobIds() {
        SortedSet<Integer> ids = new TreeSet<>();
        for (JobInfo jobInfo: jobScheduler.getAllPendingJobs()) {
            ids.add(jobInfo.getId());
        }

        return ids;
    }

    private void registerReceiver() {
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(NetworkScheduler.ACTION_NETWORK_STARTED);
            intentFilter.addAction(NetworkScheduler.ACTION_NETWORK_STOPPED);
            BroadcastRegistry.getInstance(context).register(receiver, intentFilter);

            receiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        // unregister a receiver only if there are no more pending tasks
        if (receiverRegistered && tasks.isEmpty()) {
            BroadcastRegistry.getInstance(context).unregister(receiver);

            receiverRegistered = false;
        }
    }

    @Override
    public synchronized Integer schedule(String tag, NetworkScheduler.NetworkListener sessionListener) {
        Integer jobId = nextJobId();
        if (jobId == null) {
            return null;
        }

        PersistableBundle extras = new PersistableBundle();
        extras.putString(JOB_EXTRA_TAG, tag);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, getComponentName())
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setExtras(extras);

        JobInfo jobInfo = builder.build();
        log.debug("(%s) scheduling a new job #%d", tag, jobId);
        // The receiver is set up before the job is handed to JobScheduler, so a start broadcast
        // sent as soon as the job is accepted already has a receiver.
        registerReceiver();
        int result = jobScheduler.schedule(jobInfo);
        if (result != JobScheduler.RESULT_SUCCESS) {
            log.error("(%s) failed to schedule a network job", tag);
            // This drops the receiver only when no other task is tracked, since the failed job was
            // never added to tasks.
            unregisterReceiver();
            return null;
        }

        // Entries are added only after a successful schedule, so tasks never holds an id that
        // JobScheduler rejected.
        tasks.put(jobId, Pair.of(tag, sessionListener));

        if (log.isDebugEnabled()) {
            log.debug("pending jobs now: " + tasks.size());
        }
        return jobId;
    }

    @Override
    public Object clone() {
        return duplicate();
    }

    @Override
    public synchronized void terminate(int jobId) {
        Pair<String, NetworkListener> task = tasks.get(jobId);
        if (task == null) {
            if (log.isErrorEnabled()) {
                log.error("attempted to terminate a non-existing job #" + jobId);
            }
        } else {
            String tag = task.first;
            // A started job is already running inside NetworkJobService, so instead of a cancel it
            // gets a completion broadcast that lets the service call jobFinished.
            if (startedJobs.contains(jobId)) {
                if (log.isDebugEnabled()) {
                    log.debug("(%s) completing an active job #%d", tag, jobId);
                }
                startedJobs.remove(jobId);

                // a started job is finished by NetworkJobService when it receives this broadcast
                Intent intent = new Intent(ACTION_NETWORK_COMPLETED);
                intent.putExtra(JOB_EXTRA_KEY, jobId);
                BroadcastRegistry.getInstance(context).dispatch(intent);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("(%s) canceling a pending job #%d", tag, jobId);
                }
                jobScheduler.cancel(jobId);
            }

            // remove job from internal map anyway
            tasks.remove(jobId);

            if (log.isDebugEnabled()) {
                log.debug("pending jobs now: " + tasks.size());
            }

            unregisterReceiver();
        }
    }

    @Override
    public NetworkScheduler duplicate() {
        return null;
    }
}
