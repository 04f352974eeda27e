/*
 * Appends every telemetry message as one line to a file under the app's files directory, opening
 * the file again for each message.
 */
package app.diagnostics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import app.config2.XpsConfig;
import app.environment.FileUtils;
import app.environment.FilesDirProvider;
import app.context.Context2;

class FileListener implements TelemetryDispatcher.Listener {

    private final File logFile;

    FileListener(Context2 context) {
        FilesDirProvider filesDirProvider = FilesDirProvider.create(context);
        logFile = filesDirProvider.getFilesDir();
    }

    @Override
    public synchronized void onMessage(String message) {
        // The path is resolved on every call, so a changed config path takes effect at once; a
        // null result drops the message, and write failures are swallowed.
        File file = FileUtils.resolve(logFile, XpsConfig.getEventLogFilePath());
        if (file == null) {
            return;
        }
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(message);
            writer.write("\n");
        } catch (IOException ignored) {}
    }
}
