/*
 * Owns one process-wide background HandlerThread, started when the class loads, and exposes its
 * Handler for posting, delayed posting and removing Runnables. All callers share that one queue.
 * submit wraps a Callable in a FutureTask and posts it to the same queue.
 */
package app.scheduler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class HandlerExecutor {

    private static final Handler handler;

    static {
        // The thread must be started before getLooper, which waits for the looper to exist.
        final HandlerThread handlerThread = new HandlerThread("skyhook_handler", Process.THREAD_PRIORITY_MORE_FAVORABLE);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Submits the callable to the handler. If get() is called on the handler thread before the
     * task has run, the task is run inline instead of blocking that thread.
     */
    public static <T> Future<T> submit(Callable<T> callable) {
        FutureTask<T> futureTask = new FutureTask<T>(callable) {
            public T get() throws InterruptedException, ExecutionException {
                // FutureTask.run does nothing once the task has started or finished, so after an
                // inline run the queued copy becomes a no-op.
                if (!isDone() && isOnHandlerThread())
                    run();
                return super.get();
            }

            public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                if (!isDone() && isOnHandlerThread())
                    run();
                return super.get(timeout, unit);
            }
        };
        // post fails when the looper is quitting, and the caller then gets null instead of a
        // Future.
        if (!handler.post(futureTask)) {
            return null;
        }
        return futureTask;
    }

    public static void cancel(Runnable runnable) {
        // Removes only pending posts of this exact Runnable instance; a run already in progress is
        // not interrupted.
        handler.removeCallbacks(runnable);
    }

    public static boolean postDelayed(Runnable runnable, long delay) {
        return handler.postDelayed(runnable, delay);
    }

    public static Looper getLooper() {
        return handler.getLooper();
    }

    public static boolean post(Runnable task) {
        return handler.post(task);
    }

    private static boolean isOnHandlerThread() {
        return Thread.currentThread().getId()
                == HandlerExecutor.getLooper().getThread().getId();
    }
}
