package app.scheduler;

/**
 * <p/>
 * A TaskExecutor is an abstraction of a thread that is used to run tasks.
 */
public abstract class TaskExecutor {

    private static TaskExecutor instance;

    public static void setInstance(TaskExecutor taskExecutor) {
    }

    public static TaskExecutor getInstance() {
        // Returns a new executor on every call, a DefaultExecutor when no instance is held, so
        // callers do not share executor objects.
        return (instance == null) ? new DefaultExecutor() : instance.newInstance();
    }


    /**
     * Posts a delayed task under a label to the thread associated with the executor
     *
     * @return true if successfully added to the queue
     */
    public boolean postDelayed(Runnable task, long delay) {
        // Posts under the "unspecified" label; implementations may ignore labels.
        return postDelayedWithTag("unspecified", task, delay);
    }

    /**
     * Posts a task under a label to the thread associated with the executor
     *
     * @return true if successfully added to the queue
     */
    public boolean post(Runnable task) {
        return postWithTag("unspecified", task);
    }

    /**
     * Posts a delayed task under a label to the thread associated with the executor. If the task exists in the
     * queue, its time of execution will be 'reset'
     *
     * @return true if successfully added to the queue
     */
    public boolean executeDelayed(Runnable task, long delay) {
        // Cancelling first leaves at most one pending run of this Runnable, so the delay restarts
        // from now. Removal matches the same Runnable object.
        cancel(task);
        return postDelayed(task, delay);
    }

    /**
     * Removes any pending run of the task and posts it to the thread associated with the executor
     *
     * @return true if successfully added to the queue
     */
    public boolean execute(Runnable task) {
        // As with executeDelayed, any queued run of this Runnable is dropped so that it runs once.
        cancel(task);
        return post(task);
    }

    /**
     * Cancels any pending runs of the specified task
     */
    public abstract void cancel(Runnable task);


    /**
     * Posts a delayed task under a label to the thread associated with the executor
     *
     * @return true if successfully added to the queue
     */
    public abstract boolean postDelayedWithTag(String label, Runnable task, long delay);

    /**
     * Posts a task under a label to the thread associated with the executor
     *
     * @return true if successfully added to the queue
     */
    public abstract boolean postWithTag(String label, Runnable task);

    /**
     * Shutsdown the task executor
     */
    public abstract void shutdown();

    /**
     * Creates a new task executor similar to the current one.
     */
    public abstract TaskExecutor newInstance();
}
