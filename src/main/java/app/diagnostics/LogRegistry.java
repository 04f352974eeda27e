/*
 * Routes formatted log lines to the sinks named in the comma-separated log type config, rebuilding
 * the sink set on every log call so config changes apply without restart. Level filtering is also
 * read from config on each check.
 */
package app.diagnostics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.config2.XpsConfig;
import app.context.Context2;

public final class LogRegistry {

    /**
     * Guarded by syncSinks' lock; a sink stays here while its name stays in the config.
     */
    private static Map<String, LogSink> sinksByName = new HashMap<>();
    private static volatile long fixedTimeMillis    = 0;

    private static LogSink createSink(String name) {
        switch (name) {
            case "BUILT_IN":
                return new AndroidLogSink();
            case "STDOUT":
                return new StdoutLogSink();
            case "FILE":
                return new FileLogSink();

            default:
                // Unknown sink names get a sink that drops everything.
                return new LogSink() {
                    @Override
                    public void log(Logger2.Level level, String message, long now) {
                    }
                };
        }
    }

    public static synchronized void init(Context2 context) {
        FileLogSink.init(context);
        TelemetryDispatcher.init(context);
    }

    public static void log(Logger2.Level level, String message) {
        // Time is taken once so all sinks receive the same value; sinks run on a copied list
        // outside the lock.
        long now = now();
        for (LogSink sink : syncSinks()) {
            sink.log(level, message, now);
        }
    }

    public static boolean isEnabled(Logger2.Level level) {
        try {
            // Passes when the message level is at or above the configured one in enum order: with
            // config INFO, WARN compares as -1 and passes, DEBUG as 1 and fails. An unknown level
            // name disables logging through the catch.
            return XpsConfig.isLogEnabled()
                    && Logger2.Level.valueOf(XpsConfig.getLogLevel()).compareTo(level) <= 0;
        } catch (IllegalArgumentException ex) {}

        return false;
    }

    private static String[] sinkNames() {
        return XpsConfig.getLogType().split(",");
    }

    private static long now() {
        return fixedTimeMillis > 0 ? fixedTimeMillis : System.currentTimeMillis();
    }

    private static synchronized List<LogSink> syncSinks() {
        // Names are not trimmed and duplicates collapse, so "FILE, STDOUT" yields FILE plus the
        // unknown name " STDOUT", which drops output.
        Set<String> names = new HashSet<>(Arrays.asList(sinkNames()));
        Set<String> current = sinksByName.keySet();
        // Unchanged names keep their sink instances; only added names get new sinks and removed
        // names lose theirs.
        if (!names.equals(current)) {
            Set<String> added = new HashSet<>(names);
            added.removeAll(current);
            Set<String> removed = new HashSet<>(current);
            removed.removeAll(names);
            for (String name : removed) {
                sinksByName.remove(name);
            }
            for (String name : added) {
                sinksByName.put(name, createSink(name));
            }
        }
        return new ArrayList<>(sinksByName.values());
    }
}
