/*
 * Forwards each formatted line to Android's logcat at the matching priority, all under one tag
 * taken from the build configuration.
 */
package app.diagnostics;

import android.util.Log;

import build.BuildConfig;

final class AndroidLogSink implements LogSink {

    private static final String logTag = BuildConfig.LOG_TAG;

    @Override
    public void log(Logger2.Level level, String message, long now) {
        switch (level) {
        case TRACE:
            Log.v(logTag, message);
            break;

        case DEBUG:
            Log.d(logTag, message);
            break;

        case INFO:
            Log.i(logTag, message);
            break;

        case WARN:
            Log.w(logTag, message);
            break;

        case ERROR:
            Log.e(logTag, message);
            break;

        // NONE is the only level left for this branch, and it writes nothing; no branch uses the
        // time argument.
        default:
            break;
        }
    }
}
