/*
 * Receives each formatted line with its level and shared timestamp.
 */
package app.diagnostics;

interface LogSink {

    void log(Logger2.Level level, String message, long now);
}
