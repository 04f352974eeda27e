/*
 * Prints each formatted line to standard output; level and time ignored.
 */
package app.diagnostics;

public class StdoutLogSink implements LogSink {

    @Override
    public void log(Logger2.Level level, String message, long now) {
        System.out.println(message);
    }
}
