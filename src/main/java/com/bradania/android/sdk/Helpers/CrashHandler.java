package com.bradania.android.sdk.Helpers;

import android.content.Context;

import com.bradania.android.sdk.utils.Logger;

/**
 * Default uncaught-exception handler of the Wi-Fi care workers: reports the crash, then hands it
 * to the handler that was in place before the first CrashHandler.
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
        Logger.report(throwable, context);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
