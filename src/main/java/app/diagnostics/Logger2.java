/*
 * Per-tag logger that checks its own mute flag and the registry's configured level, formats a line
 * with thread id, tag and level, and passes it to LogRegistry, which fans it out to sinks.
 * Throwable variants print the message and stack trace through an inner stream that cuts the text
 * into lines and logs each one separately. init must run once with a context so the file sink and
 * telemetry get a directory.
 */
package app.diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.IllegalFormatException;
import java.util.Locale;

import app.context.Context2;

public class Logger2 {

    private final String tag;
    private volatile boolean muted;

    public enum Level {

        TRACE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        NONE
    }

    protected Logger2(String tag) {
        this.tag = tag;
    }

    private OutputStream newLineStream(Logger2.Level level) {
        return new LineOutputStream(level);
    }

    /**
     * Example: tag "Net", level INFO and text "up" on thread 12 give " thrd=12 Net [INFO] up".
     */
    private String formatLine(Level level, String format) {
        StringBuilder sb = new StringBuilder(format.length() + 256);
        return sb.append(" thrd=").append(Thread.currentThread().getId()).append(" ")
                 .append(tag).append(" [").append(level.toString()).append("] ").append(format).toString();
    }

    public static Logger2 create(String tag) {
        return new Logger2(tag);
    }

    public static synchronized void init(Context2 context) {
        LogRegistry.init(context);
    }

    private void logThrowable(Level level, String message, Throwable ex) {
        if (!isEnabled(level)) {
            return;
        }
        // Each stack-trace line becomes its own log call at this level, checked and formatted
        // again by log.
        PrintStream dup = new PrintStream(newLineStream(level));
        try {
            dup.println(message);
            ex.printStackTrace(dup);
        } finally {
            // Closing flushes any last line that has no trailing newline.
            dup.close();
        }
    }

    private String formatMessage(String message, Object... args) {
        // Without arguments the text skips String.format, so a literal % is kept; stack-trace
        // lines rely on this.
        if (args.length <= 0) {
            return message;
        }
        try {
            return String.format(Locale.US, message, args);
        } catch (IllegalFormatException ex) {
            // A bad pattern still produces a line naming the error instead of throwing to the
            // caller.
            return "wrong message format: " + message + " (" + ex.getMessage() + ")";
        }
    }

    private final class LineOutputStream extends OutputStream {

        final Level level;
        /**
         * pending collects the raw bytes of the current line, so multibyte characters are decoded
         * whole before joining buffer.
         */
        StringBuilder buffer;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        LineOutputStream(Level level) {
            this.level = level;
            buffer = new StringBuilder();
        }

        private void flushLine() {
            if (pending.size() > 0) {
                buffer.append(pending.toString());
                pending.reset();
            }
            // Empty lines are skipped, so a \r\n pair logs one line, not two.
            if (buffer.length() > 0) {
                log(level, buffer.toString());
                buffer = new StringBuilder();
            }
        }

        @Override
        public void close() {
            flushLine();
        }

        @Override
        public void write(int codePoint) {
            if (codePoint == '\n' || codePoint == '\r') {
                flushLine();
            } else {
                pending.write(codePoint);
            }
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isEnabled(Level level) {
        // Mute is checked first and applies only to this instance.
        return !muted && LogRegistry.isEnabled(level);
    }

    public boolean isMuted() {
        return muted;
    }

    public void log(Level level, String message, Object... args) {
        if (isEnabled(level)) {
            LogRegistry.log(level, formatLine(level, formatMessage(message, args)));
        }
    }

    public final void trace(String message, Object... args) {
        log(Level.TRACE, message, args);
    }

    public final void debug(String message, Object... args) {
        log(Level.DEBUG, message, args);
    }

    public final void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public final void warn(String message, Object... args) {
        log(Level.WARN, message, args);
    }

    public final void error(String message, Object... args) {
        log(Level.ERROR, message, args);
    }

    public final void debug(String message, Throwable ex) {
        logThrowable(Level.DEBUG, message, ex);
    }

    public final void info(String message, Throwable ex) {
        logThrowable(Level.INFO, message, ex);
    }

    public final void warn(String message, Throwable ex) {
        logThrowable(Level.WARN, message, ex);
    }

    public final void error(String message, Throwable ex) {
        logThrowable(Level.ERROR, message, ex);
    }

    public boolean isTraceEnabled() {
        return isEnabled(Level.TRACE);
    }

    public boolean isDebugEnabled() {
        return isEnabled(Level.DEBUG);
    }

    public boolean isInfoEnabled() {
        return isEnabled(Level.INFO);
    }

    public boolean isWarnEnabled() {
        return isEnabled(Level.WARN);
    }

    public boolean isErrorEnabled() {
        return isEnabled(Level.ERROR);
    }
}
