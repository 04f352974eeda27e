package app.location;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

/**
 * Default uncaught-exception handler of the SDK's workers and service (Wi-Fi care too): logs the crash, then
 * hands it to the handler that was in place before the first CrashHandler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        this.previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        EDebug.l(throwable, "CrashHandler::uncaughtException in " + thread.getName() + " of " + context.getPackageName());
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
