/*
 * Acts as the JobScheduler service for jobs created by NetworkJobScheduler and relays their
 * lifecycle over BroadcastRegistry. onStartJob broadcasts a started event and onStopJob a stopped
 * event, while a completed broadcast from the scheduler makes it call jobFinished. pendingJobs
 * keeps the JobParameters of each running job, because jobFinished needs them.
 */
package network.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.platform.BroadcastRegistry;

import java.util.HashMap;
import java.util.Map;

import app.diagnostics.Logger2;

public class NetworkJobService extends JobService {
    private final Map<Integer, JobParameters> pendingJobs = new HashMap<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleCompletion(intent);
        }
    };

    private Logger2 logger;

    private void handleCompletion(Intent intent) {
        // An absent id becomes -1, which never matches a running job, so it is only logged.
        int id = intent.getIntExtra(NetworkJobScheduler.JOB_EXTRA_KEY, -1);
        JobParameters parameters = pendingJobs.get(id);
        if (parameters == null) {
            logger.error("a non-existing job #%d completed", id);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("(%s) job #%d completed", NetworkJobScheduler.getJobTag(parameters.getExtras()), id);
            }

            pendingJobs.remove(id);
            // false asks JobScheduler not to reschedule; the job is done because its caller no
            // longer needs the network.
            jobFinished(parameters, false);
        }
    }

    private void sendJobBroadcast(String action, int id) {
        Intent intent = new Intent(action);
        intent.putExtra(NetworkJobScheduler.JOB_EXTRA_KEY, id);
        BroadcastRegistry.getInstance(this).dispatch(intent);
    }

    @Override
    public void onCreate() {
        logger = Logger2.create("WPS.SPI.NetworkJobService");
        logger.debug("onCreate");

        // Registered for the whole service lifetime, so completion broadcasts reach any job
        // started in it.
        BroadcastRegistry.getInstance(this).register(receiver, new IntentFilter(NetworkScheduler.ACTION_NETWORK_COMPLETED));
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy");

        BroadcastRegistry.getInstance(this).unregister(receiver);
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        int id = parameters.getJobId();
        if (logger.isDebugEnabled()) {
            logger.debug("(%s) job #%d started", NetworkJobScheduler.getJobTag(parameters.getExtras()), id);
        }

        // A repeated start for an id that is already running sends no second started broadcast.
        if (!pendingJobs.containsKey(id)) {
            pendingJobs.put(id, parameters);
            sendJobBroadcast(NetworkScheduler.ACTION_NETWORK_STARTED, id);
        }

        // Returning true keeps the job running after this returns; it ends only through
        // handleCompletion or onStopJob.
        return true; // terminate() should be called to stop
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        int id = parameters.getJobId();
        if (logger.isDebugEnabled()) {
            logger.debug("(%s) job #%d stopped", NetworkJobScheduler.getJobTag(parameters.getExtras()), id);
        }

        if (pendingJobs.containsKey(id)) {
            pendingJobs.remove(id);
            sendJobBroadcast(NetworkScheduler.ACTION_NETWORK_STOPPED, id);
        }

        // false tells JobScheduler not to retry the stopped job, which stopJob on the scheduler
        // side has already removed.
        return false;
    }
}
