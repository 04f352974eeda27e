/*
 * Runs every TaskExecutor operation on the single shared HandlerExecutor thread. Labels are
 * ignored and shutdown does nothing because that thread is shared. clone and newInstance return a
 * fresh DefaultExecutor, which holds no state.
 */
package app.scheduler;

/**
 * Default implementation of the task executor backed by HandlerExecutor
 */
public class DefaultExecutor extends TaskExecutor {

    @Override
    public void cancel(Runnable task) {
        HandlerExecutor.cancel(task);
    }

    @Override
    public boolean postDelayedWithTag(String label, Runnable task, long delay) {
        return HandlerExecutor.postDelayed(task, delay);
    }

    @Override
    public boolean postWithTag(String label, Runnable task) {
        return HandlerExecutor.post(task);
    }

    @Override
    public void shutdown() {

    }

    @Override
    public Object clone() {
        return newInstance();
    }

    @Override
    public TaskExecutor newInstance() {
        return new DefaultExecutor();
    }
}
