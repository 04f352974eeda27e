/*
 * Static logging facade for the SDK. Every l and log overload formats its input and funnels it
 * into l(String), turning throwables into their full stack-trace text first. writeToLogFile
 * prefixes a line with a timestamp, a fixed bracketed tag and the process and thread IDs, then
 * appends it to the shared static file through one lazily opened writer. sendLogFiles lets the
 * user pick files from that file's directory, and _sendLogFiles shares them through a multi-file
 * send intent. The l overloads and writeToLogFile are synchronized on the class.
 */
package com.bradania.android.sdk.Public;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;


public final class EDebug {

    public interface OLog {
        void l(String message);
    }

    public static OLog outLog;

    public static final String VISIBLE_LOG_TAG = "PROBE_SDK_LOG";

    private static final String TAG = "MAIN_LOG";

    /**
     * writeToLogFile does nothing while file is null, and sendLogFiles needs file to locate the
     * log directory.
     */
    private static File file;
    private static FileWriter fileWriter;
    private static final int chunkSize = 2048;

    /**
     * Produces the text printStackTrace would print, causes included, by printing into an
     * in-memory StringWriter.
     */
    public static String getStackTraceString(Throwable tr) {
        StringWriter sw = new StringWriter(256);
        PrintWriter pw = new PrintWriter(sw, false);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Formatting runs only when args are given, so a message holding a literal % with no args
     * passes through instead of throwing. Locale.US keeps decimals stable: "%.2f" with 1.5 gives
     * "1.50" on any device.
     */
    public static synchronized void l(String message, Object... args) {
        if (args != null && args.length > 0) {
            message = String.format(Locale.US, message, args);
        }
        l(message);
    }

    public static void setSDKUserID(String userID) {
    }

    public static void initWritableLogs(Context context) {
    }

    /**
     * The stack trace is logged as its own message before the caller's text; a null throwable
     * skips it.
     */
    public static synchronized void l(Throwable t, String message, Object... args) {
        if (t != null) {
            EDebug.l(getStackTraceString(t));
        }
        l(message, args);
    }

    public static synchronized void l(Throwable t, String message) {
        if (t != null) {
            EDebug.l(getStackTraceString(t));
        }
        l(message);
    }

    /**
     * Expects a non-null throwable, since printStackTrace on null throws NullPointerException.
     */
    public static synchronized void l(Throwable t) {
        EDebug.l(getStackTraceString(t));
    }

    /**
     * The log methods are unsynchronized aliases; the lock is taken in the l overloads they call.
     */
    public static void log(String message, Object... args) {
        l(message, args);
    }

    public static void log(Throwable t, String message, Object... args) {
        l(t, message, args);
    }

    public static void log(Throwable t) {
        l(t);
    }

    public static synchronized void l(String message) {

        if (message != null && !message.isEmpty()) return;
    }


    /**
     * Builds each line as time, ":", the bracketed tag, ":", "pid:<pid> tid:<tid> | ", the message
     * and a newline. The file is recreated if missing, and the append-mode writer is kept for
     * later calls. Write errors are printed to stderr and dropped.
     */
    private static synchronized void writeToLogFile(String message) {
        if (file == null) return;

        message = "pid:" + android.os.Process.myPid() + " tid:" + android.os.Process.myTid() + " | " + message;

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US);
        String currentTime = sdf.format(new Date());

        try {

            String messageToWrite = currentTime + ":" +
                    "[4.2.256]:" +
                    message + "\n";

            if (!file.exists()) {
                file.createNewFile();
            }
            if (fileWriter == null) {
                fileWriter = new FileWriter(file, true);
            }
            fileWriter.write(messageToWrite);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void sendLogFiles(final Activity activity) {

        try {

            if (file == null) {
                EDebug.l("@ file == null Init writable EDebug before using!");
                return;
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Choose files");

            // A null listing throws inside the try and is logged instead of showing the dialog.
            final File[] files = file.getParentFile().listFiles();

            // Make Array of files
            ArrayList names = new ArrayList();
            for (final File f : files) {
                names.add(f.getName());
            }

            // Holds the checked positions. On OK they map back into the same files array, in
            // HashSet iteration order.
            final Set selectedIndexes = new HashSet<Integer>();

            builder.setMultiChoiceItems((String[]) names.toArray(new String[0]), null, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (isChecked) {
                        selectedIndexes.add(which);
                    } else {
                        selectedIndexes.remove(which);
                    }
                }
            });

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                    // user checked 'OK', send user selected files by email
                    List<File> selectedFiles = new ArrayList<File>();

                    for (Object i : selectedIndexes) {
                        selectedFiles.add(files[(int) i]);
                    }
                    _sendLogFiles(activity, selectedFiles);
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.create().show();

        } catch (Exception e) {
            l(e);
        }
    }

    /**
     * An empty or null selection shows a toast on the UI thread and sends nothing, and directories
     * are skipped. From API 24, files go out as FileProvider content URIs, which need a provider
     * with this authority declared in the manifest. Older versions use plain file URIs.
     */
    private static void _sendLogFiles(final Activity activity, List<File> files) {

        try {

            ArrayList<Uri> uris = new ArrayList<Uri>();

            if (files == null || files.isEmpty()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "No selected log files", Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }

            for (File f : files) {
                if (f.isFile()) {
                    if (android.os.Build.VERSION.SDK_INT >= 24) {
                        uris.add(FileProvider.getUriForFile(activity, "com.bradania.android.sdk.logs.provider", f));
                    } else {
                        uris.add(Uri.fromFile(f));
                    }
                }
            }

            final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("vnd.android.cursor.dir/email");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.putExtra(Intent.EXTRA_SUBJECT, "SDK logs");
            activity.startActivity(Intent.createChooser(intent, "SDK Logs"));
        } catch (Exception e) {
            l(e);
        }
    }

}
