/*
 * Sends diagnostic text to Crashlytics and lets the user share saved log files through a chooser.
 * Formatted messages, stack traces and exception notes all funnel into logMessage, which encrypts
 * the text with DesEncryptor, passes it through CommonUtils.compressToBase64 and logs it between
 * marker tokens. initLogFile must run before showLogFilePicker, which lists the log file's
 * directory in a multi-choice dialog. Checked indices collect in a set shared by the checkbox and
 * OK callbacks, and OK hands the matching files to shareLogFiles.
 */
package app.weather

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.core.content.FileProvider

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import androidx.collection.ArraySet

object AppLogger {
    private const val logTag = "MAIN_LOG_APP"
    private const val maxLogLength = 2048
    /**
     * Set only by initLogFile. The picker uses it just to find the directory to list.
     */
    private var logFile: File? = null

    private fun shareLogFiles(activity: Activity, files: List<File>?) {
        try {
            val uris = mutableListOf<Uri>()
            // A null or empty selection shows a toast on the UI thread instead of opening an empty
            // share sheet.
            if (files.isNullOrEmpty()) {
                activity.runOnUiThread {
                    showNoFilesMessage(activity)
                }
                return
            }

            for (file in files) {
                if (!file.isFile) continue

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val fileUri = FileProvider.getUriForFile(activity, "com.bradania.tn.weather.logs.provider", file)
                    uris.add(fileUri)
                } else {
                    uris.add(Uri.fromFile(file))
                }
            }

            val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "vnd.android.cursor.dir/email"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                putExtra(Intent.EXTRA_SUBJECT, "App logs")
            }

            activity.startActivity(Intent.createChooser(shareIntent, "App Logs"))
        } catch (e: Exception) {
            logThrowable(e)
        }
    }

    private fun showNoFilesMessage(activity: Activity) {
        Toast.makeText(activity, "No selected log files", Toast.LENGTH_LONG).show()
    }

    private fun stackTraceToString(e: Throwable): String {
        val writer = StringWriter(256)
        val printWriter = PrintWriter(writer, false)
        e.printStackTrace(printWriter)
        printWriter.flush()
        return writer.toString()
    }

    /**
     * Index i is the position in fileNames, which was built in the same order as the files array,
     * so it can index files directly.
     */
    private fun onLogFileChecked(indexSet: MutableSet<Int>, di: DialogInterface, i: Int, isChecked: Boolean) {
        if (isChecked) {
            indexSet.add(i)
        } else {
            indexSet.remove(i)
        }
    }

    private fun onLogFilesConfirmed(indexSet: MutableSet<Int>, files: Array<File>?, activity: Activity, di: DialogInterface, i: Int) {
        val selectedFiles = mutableListOf<File>()
        for (index in indexSet) {
            selectedFiles.add(files?.get(index)!!)
        }
        shareLogFiles(activity, selectedFiles)
    }

    fun getCrashlytics(): FirebaseCrashlytics {
        return FirebaseCrashlytics.getInstance()
    }

    fun initLogFile(context: Context) {
        if (logFile == null) {
            val date = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date())
            val dir = context.getExternalFilesDir(null)
            logFile = File(
                dir, "LOG_WEATHER_1.0.88_${Build.MODEL}_${date}.txt"
            )
        }
    }

    /**
     * Synchronized on AppLogger. Null or empty text is dropped, and any Throwable from encryption
     * or Crashlytics is swallowed, so logging never throws to the caller.
     */
    @Synchronized
    fun logMessage(message: String?) {
        if (message.isNullOrEmpty()) return
        try {
            val keyList = CommonUtils.compressToBase64(DesEncryptor.encrypt(message))

            val logMessage = "#^^^# $keyList #/^^^#"
            getCrashlytics().log(logMessage)
        } catch (e: Throwable) {
        }
    }

    /**
     * Without args the message is used as-is, so a % in it is not parsed. With args, a null
     * pattern becomes the text null before String.format.
     */
    @Synchronized
    fun logFormatted(message: String?, vararg args: Any?) {
        var localMessage: String = message ?: ""
        if (args.isNotEmpty()) {
            val localMsg = message ?: "null"
            localMessage = String.format(Locale.US, localMsg, *args)
        }
        logMessage(localMessage)
    }

    @Synchronized
    fun logThrowable(t: Throwable) {
        logMessage(stackTraceToString(t))
    }

    /**
     * Notes the call first, then records e. A null e makes the !! throw, and the catch logs that
     * message instead.
     */
    fun recordException(e: Exception?) {
        logMessage("logCrashlytics")
        try {
            getCrashlytics().recordException(e!!)
        } catch (e1: Throwable) {
            logMessage("@ logCrashlytics::Exception:${e1.message}")
        }
    }

    fun recordExceptionWithContext(e: Exception?, context: Context?) {
        recordException(e)
    }

    fun showLogFilePicker(activity: Activity) {
        try {
            if (logFile == null) {
                logMessage("@ file == null Init writable EDebug before using!")
                return
            }

            val builder = AlertDialog.Builder(activity).apply {
                setTitle("Choose files")
            }

            // Lists every entry in the log file's directory. If listFiles returns null, the dialog
            // shows no items.
            val files: Array<File>? = logFile?.parentFile?.listFiles()

            val fileNames = mutableListOf<String>().apply {
                files?.forEach { add(it.name) }
            }

            // Captured by both dialog callbacks, so checked indices persist until OK is pressed.
            // No item starts checked, because checkedItems is null.
            val selectedItems: MutableSet<Int> = ArraySet<Int>()

            builder.setMultiChoiceItems(
                fileNames.toTypedArray(),
                null
            ) { di, i, isChecked -> onLogFileChecked(selectedItems, di, i, isChecked) }
                .setPositiveButton("OK"
                ) { di, i -> onLogFilesConfirmed(selectedItems, files, activity, di, i) }
                .setNegativeButton("Cancel", null)

            builder.create().show()
        } catch (e: Exception) {
            logThrowable(e)
        }
    }
}
