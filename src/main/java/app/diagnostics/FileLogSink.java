/*
 * Writes log lines to a configured file, keeping one static writer open between calls and
 * reopening it when the path changes or the file disappears. Nothing is written until init has
 * supplied the files directory.
 */
package app.diagnostics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import app.config2.XpsConfig;
import app.environment.FileUtils;
import app.environment.FilesDirProvider;
import app.context.Context2;

final class FileLogSink implements LogSink {

    /**
     * Static, so every FileLogSink instance shares one writer and file; all access goes through
     * synchronized static methods.
     */
    private static FileWriter writer;
    private static File logDir, currentFile;

    private static synchronized void closeWriter() {
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }
        } catch (Exception ex) {
            writer = null;
        }
    }

    public static synchronized void init(Context2 context) {
        if (logDir == null) {
            logDir = FilesDirProvider.create(context).getFilesDir();
        }
    }

    private static synchronized void openWriter(File file) {
        closeWriter();
        file.getParentFile().mkdirs();
        try {
            writer = new FileWriter(file, true);
        } catch (Exception ex) {
            writer = null;
        }
    }

    private static synchronized void writeEntry(Logger2.Level level, String message, long millis) {
        if (logDir == null) {
            return;
        }
        File file = FileUtils.resolve(logDir, XpsConfig.getLogFilePath());
        // Closes the writer when the resolved path differs from the file it was opened for, such
        // as after a config change.
        if (file == null || !file.equals(currentFile))
            closeWriter();
        currentFile = file;
        if (currentFile == null) {
            return;
        }
        try {
            // isFile is false once the file is deleted or before it exists, so the writer is
            // reopened and the file recreated.
            if (writer == null || !currentFile.isFile()) {
                openWriter(currentFile);
            }
            if (writer != null) {
                // Prefix is month-day-two-digit-year and 24-hour time with milliseconds, with no
                // zone; the level is not written.
                writer.write(String.format(Locale.ROOT, "%1$tm-%1$td-%1$ty %1$tT.%1$tL ", new Date(millis)));
                writer.write(message);
                writer.write("\n");
                writer.flush();
            }
        } catch (IOException ex) {
            closeWriter();
        }
    }

    @Override
    public void log(Logger2.Level level, String message, long now) {
        writeEntry(level, message, now);
    }
}
