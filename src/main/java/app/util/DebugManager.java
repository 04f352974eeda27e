/*
 * Stores diagnostic snapshots and debug counters as rows of the app database's backup table.
 * takeSnapshotWithMessage starts a worker thread that asks isDebugActive2 whether a configured
 * debug command matches this app and device. If one does, the worker compresses the JSON from
 * buildDebugJson and inserts it as a "logSdkDebug" row. The counters are one "debugCounters" row
 * holding a Gson-serialized ClearLogCommand, rewritten by incrementDebugCounterBy and read by
 * getDebugCounters, including for each snapshot. The singleton's lazily created database, config
 * and Gson fields are shared by all these paths, and sendBackupToLog separately uploads a finished
 * JSON string.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.config.Config;
import app.config.DebugCommand;
import app.location.GdprChecker;
import app.module.TelephonyProvider;
import com.google.gson.Gson;
import app.cell.CellEntry;
import app.log.ClearLogCommand;
import net.NetHelper;
import net.NetResponse;
import com.bradania.android.sdk.Room.BackupData;

public class DebugManager {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static DebugManager instance;
    /**
     * Obtained on first use by the snapshot worker or by a counter method, and reused afterwards.
     */
    private AppDatabase database;
    /**
     * Loaded by isDebugActive2 only while still null, so the first non-null config is kept for the
     * instance's lifetime. buildDebugJson also reads its send-unique-id setting from it.
     */
    private Config config;

    /**
     * Created on first use by the counter methods, which use it to read and write the counter row.
     */
    private Gson gson;

    private DebugManager() {
    } // Private constructor to restrict instantiation

    /**
     * Double-checked locking: the unlocked null test skips the lock once the instance exists, and
     * the second test inside the lock stops two racing threads from each creating one.
     */
    public static DebugManager getInstance() {
        if (instance == null) {
            synchronized (DebugManager.class) {
                if (instance == null) {
                    instance = new DebugManager();
                }
            }
        }
        return instance;
    }

    public void takeSnapshot(Context ctx, DebugEvent debugEvent) {
        takeSnapshotWithMessage(ctx, debugEvent, null);
    }

    /**
     * Returns at once, because each call starts its own thread; a null context makes the call a
     * no-op. A null or empty message is left out of the JSON.
     */
    public void takeSnapshotWithMessage(Context ctx, DebugEvent debugEvent, final String message) {
        if (ctx == null)
            return;
        // Read on the caller's thread before the worker starts, so the snapshot records the thread
        // that raised the event rather than the worker.
        final int threadID = android.os.Process.myTid();
        // Start the work in a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Nothing is built or stored unless a debug command from the config matches this
                // app and device.
                if (!DebugManager.this.isDebugActive2(ctx)) {
                    return;
                }

                if (database == null) {
                    database = AppDatabase.getInstance(ctx);
                }

                String jsonStr = DebugManager.this.buildDebugJson(threadID, ctx, debugEvent, message);

                EDebug.log("RDebug::snapshot():jsonStr -> " + jsonStr);

                String compressedStr = app.probe2.NetworkUtils.compressString(jsonStr);

                BackupData backupData = new BackupData();
                backupData.timestamp = System.currentTimeMillis();
                // The type tag keeps snapshot rows apart from the single "debugCounters" row in
                // the same table.
                backupData.type = "logSdkDebug";
                backupData.data = compressedStr;

                database.backupDataDao().insert(backupData);
            }
        }).start();
    }

    /**
     * True only when the config has debug commands and one of them matches both the app and the
     * unique id. A missing config level or any exception gives false.
     */
    private boolean isDebugActive2(final Context ctx) {
        try {
            if (this.config == null) {
                // Retried on each call until a config is returned, then never reloaded.
                this.config = ConfigUtils.getConfig2(ctx, null);
            }

            if (config != null && config.getSettings() != null && config.getSettings().getDebug() != null
                    && config.getSettings().getDebug().getDebugCommands() != null) {
                for (DebugCommand debugCmd : config.getSettings().getDebug().getDebugCommands()) {
                    EDebug.log("RDebug::isDebugActive(): debugCmd -> " + debugCmd);
                    if (debugCmd.isAppMatch(ctx) && debugCmd.matchesUniqueId(ctx)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignore) {
        }

        return false;
    }

    /**
     * Synchronized on the manager, so snapshots from several worker threads are built one at a
     * time and never overlap the counter methods. The nested getDebugCounters call on the same
     * monitor is allowed because Java locks are reentrant. Every step runs inside one try block:
     * an exception ends the filling early, but the keys already put are still returned, so a
     * failure before the first put yields "{}".
     */
    private synchronized String buildDebugJson(int threadID, Context ctx, DebugEvent debugEvent, final String message) {
        JSONObject jsonObj = new JSONObject();

        try {
            // Foreground location counts as granted only when both fine and coarse permission are
            // held.
            boolean fgLocationPerm = ContextCompat.checkSelfPermission(ctx,
                    "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(ctx,
                    "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
            // Background location permission exists from Android 10 (API 29); on older versions
            // the value stays null and the key is left out.
            Boolean bgLocationPerm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? ContextCompat.checkSelfPermission(ctx,
                    "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED
                    : null;
            boolean locationService = LocationManagerCompat
                    .isLocationEnabled((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));

            String appPackageName = ctx.getApplicationContext().getPackageName();

            String gdprState = null;
            try {
                gdprState = this.config.getSettings().getDebug().getSendUniqueId();
            } catch (Exception ig2) {
            }

            String deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL;
            String buildId = Build.ID;

            String uniqueId = "-";
            // When the setting is absent, empty or could not be read, the region-dependent "gdpr"
            // rule applies.
            if (gdprState == null || gdprState.isEmpty())
                gdprState = "gdpr";

            // Lowercased so "YES" and "yes" match alike. Any value other than yes, no or gdpr
            // leaves the id as "-".
            gdprState = gdprState.toLowerCase();

            if (gdprState.contentEquals("yes")) {
                uniqueId = SettingsStore.getInstance(ctx).getUniqueId();
            } else if (gdprState.contentEquals("no")) {
                uniqueId = "NONE";
            } else if (gdprState.contentEquals("gdpr")) {
                // Example: with the default setting, on a device GdprChecker places in a GDPR
                // region, the id is sent as "NONE".
                uniqueId = GdprChecker.isGdprRegion(ctx) ? "NONE"
                        : SettingsStore.getInstance(ctx).getUniqueId();
            }

            // May be null; the operator strings then stay null and their keys are left out of the
            // JSON.
            TelephonyManager telephonyManager = TelephonyProvider.getInstance()
                    .getTelephonyManager(ctx);

            String simOperator = null;
            String networkOperator = null;
            if (telephonyManager != null) {
                simOperator = telephonyManager.getSimOperator();
                networkOperator = telephonyManager.getNetworkOperator();
            }
            String sentCountersStr = null;
            String dbCountersStr = null;
            String dbClearCountersStr = null;
            // Snapshots carry the persisted counter strings as they stand when the snapshot is
            // built.
            final ClearLogCommand debugCountersObj = this.getDebugCounters(ctx);
            if (debugCountersObj != null) {
                sentCountersStr = debugCountersObj.getSentCountersStr();
                dbCountersStr = debugCountersObj.getDbCountersStr();
                dbClearCountersStr = debugCountersObj.getDbClearCountersStr();
            }

            Integer wifiLinkSpeedVal = app.probe2.ProbeCommands.getWifiLinkSpeed(ctx);

            Boolean isCharging2 = NetworkUtils.isCharging2(ctx);

            boolean isConnectedWifi = NetworkUtils.isWifiConnected(ctx);

            List<CellInfo> cellInfoList = CellEntry.getCellInfoList(ctx, telephonyManager);
            CellEntry servingCell = CellEntry.fromCellInfoList(cellInfoList);
            CellEntry.processCells(cellInfoList);

            String activeConnection = NetworkUtils.getNetworkTypeFromInfo(servingCell, ctx, telephonyManager);
            // A Wi-Fi connection overrides the cellular network type derived from the serving
            // cell.
            if (NetworkUtils.isWifiConnected(ctx))
                activeConnection = "WIFI";

            ActivityManager actManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // If the activity service is unavailable, the object is never filled and reports zero
            // memory and false for lowMemory.
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            if (actManager != null) {
                actManager.getMemoryInfo(memInfo);
            }

            int batteryLevel = NetworkUtils.getBatteryCapacity(ctx);

            // Locale.US keeps the timestamp digits and layout independent of the device language.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

            // The enum is written as its name. Android's JSONObject.put drops a key whose value is
            // null, so null values such as isCharging, wifiLinkSpeedVal, the operators or the
            // counter strings leave their keys absent rather than null.
            jsonObj.put("action", debugEvent);
            if (message != null && !message.isEmpty()) {
                jsonObj.put("message", message);
            }
            jsonObj.put("deviceInfo", deviceInfo);
            jsonObj.put("buildId", buildId);
            jsonObj.put("batteryLevel", batteryLevel);
            String appVersion = "4.2.256|" + app.probe2.ProbeCommandsManager.getAppVersionName(ctx);
            jsonObj.put("version", appVersion);
            String deviceVersion = Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE;
            jsonObj.put("versionOS", deviceVersion);
            jsonObj.put("timestamp", System.currentTimeMillis());
            String localtime = sdf.format(new Date());
            jsonObj.put("localDateTime", localtime);
            jsonObj.put("packageName", appPackageName);
            jsonObj.put("isRoaming", NetworkUtils.isRoaming(ctx, telephonyManager));
            jsonObj.put("activeConnection", activeConnection);
            jsonObj.put("isCharging", isCharging2);
            jsonObj.put("isConnectedWifi", isConnectedWifi);
            jsonObj.put("wifiLinkSpeedVal", wifiLinkSpeedVal);
            jsonObj.put("networkOperator", networkOperator);
            jsonObj.put("simOperator", simOperator);
            jsonObj.put("uniqueID", uniqueId);
            jsonObj.put("processID", android.os.Process.myPid());
            jsonObj.put("threadID", threadID);
            jsonObj.put("sentCountersStr", sentCountersStr);

            jsonObj.put("dbCountersStr", dbCountersStr);
            jsonObj.put("dbClearCountersStr", dbClearCountersStr);

            // Has its own try block, so a failure on the memory fields loses only those keys, and
            // the permission and cell fields are still added.
            try {
                jsonObj.put("totalMem", memInfo.totalMem);
                jsonObj.put("availMem", memInfo.availMem);
                jsonObj.put("lowMemory", memInfo.lowMemory);
                jsonObj.put("threshold", memInfo.threshold);
            } catch (Exception e) {
                EDebug.log(e);
            }

            jsonObj.put("fgLocationPerm", fgLocationPerm);
            if (bgLocationPerm != null)
                jsonObj.put("bgLocationPerm", bgLocationPerm);
            jsonObj.put("locationService", locationService);

            // add serving cell object
            if (servingCell != null) {
                // Present only when a serving cell was found in the cell list.
                jsonObj.put("servingCell", servingCell.toJson(true));
            }

        } catch (Exception e) {
            EDebug.log(e);
        }

        final String jsonStr = jsonObj.toString();

        return jsonStr;
    }

    /**
     * Returns the counters parsed from the newest counter record, or a new ClearLogCommand when
     * there is none.
     */
    public synchronized ClearLogCommand getDebugCounters(Context ctx) {
        if (this.gson == null) {
            this.gson = new Gson();
        }

        if (database == null) {
            database = AppDatabase.getInstance(ctx);
        }

        // Only the newest counter row is read; incrementDebugCounterBy keeps a single such row, so
        // this is the current state.
        BackupData backupData = database.backupDataDao().getLatestByName("debugCounters");
        ClearLogCommand cmd = new ClearLogCommand();

        if (backupData != null) {
            // Gson fills the object from the stored JSON, and fields absent from that JSON keep
            // ClearLogCommand's defaults.
            cmd = gson.fromJson(backupData.data, ClearLogCommand.class);
            EDebug.log("#DEBUG#:getDebugCountersObj: JSON -> " + backupData.id + " | " + backupData.type + " | "
                    + backupData.timestamp + " | " + backupData.data);
        } else
            EDebug.log("#DEBUG#:getDebugCountersObj: backupData == null");

        return cmd;
    }

    /**
     * Shorthand for adding one to the chosen counter.
     */
    public synchronized void incrementDebugCounter(Context ctx, ClearLogCommand.ClearLogKind clearLogKind) {
        this.incrementDebugCounterBy(ctx, clearLogKind, 1);
    }

    /**
     * Read-modify-write of the single counter row. It loads the newest stored state, or a fresh
     * ClearLogCommand when none exists, adds cnt to the field chosen by clearLogKind and writes
     * the result back. Being synchronized, two threads of the process cannot both read the same
     * old value and lose an increment. Any exception is logged and swallowed.
     */
    public synchronized void incrementDebugCounterBy(Context ctx, ClearLogCommand.ClearLogKind clearLogKind, long cnt) {
        try {
            if (this.gson == null) {
                this.gson = new Gson();
            }

            if (database == null) {
                database = AppDatabase.getInstance(ctx);
            }

            EDebug.log("RDebug:: increaseDebugCounter(): " + clearLogKind + " | +" + cnt);

            BackupData backupData = database.backupDataDao().getLatestByName("debugCounters");

            ClearLogCommand cmd = new ClearLogCommand();

            if (backupData != null)
                cmd = gson.fromJson(backupData.data, ClearLogCommand.class);

            // Example: a stored dbLogS of 5 with kind DB_LOG_S and cnt 3 gives dbLogS 8. A kind
            // with no case still rewrites the row, unchanged apart from its timestamp.
            switch (clearLogKind) {
                case DB_LOG_S:
                    cmd.setDbLogS(cmd.getDbLogS() + cnt);
                    break;
                case DB_LOG_PM:
                    cmd.setDbLogPm(cmd.getDbLogPm() + cnt);
                    break;
                case DB_LOG_C:
                    cmd.setDbLogC(cmd.getDbLogC() + cnt);
                    break;
                case SENT_LOG_S:
                    cmd.setSentLogS(cmd.getSentLogS() + cnt);
                    break;
                case SENT_LOG_PM:
                    cmd.setSentLogPm(cmd.getSentLogPm() + cnt);
                    break;
                case SENT_LOG_C:
                    cmd.setSentLogC(cmd.getSentLogC() + cnt);
                    break;
                case DB_CLEAR_LOG_S:
                    cmd.setDbClearLogS(cmd.getDbClearLogS() + cnt);
                    break;
                case DB_CLEAR_LOG_C:
                    cmd.setDbClearLogC(cmd.getDbClearLogC() + cnt);
                    break;
                case DB_CLEAR_LOG_PM:
                    cmd.setDbClearLogPm(cmd.getDbClearLogPm() + cnt);
                    break;

                default:
                    break;
            }

            BackupData backupData2 = new BackupData();
            backupData2.timestamp = System.currentTimeMillis();
            backupData2.type = "debugCounters";
            backupData2.data = gson.toJson(cmd);

            // Replaces the previous counter record; pending uploads in the same table stay.
            database.backupDataDao().deleteByName("debugCounters");
            database.backupDataDao().insert(backupData2);
            EDebug.log("#DEBUG#:incrementDebugCounter: " + clearLogKind + " :: JSON -> " + backupData2.id + " | "
                    + backupData2.type + " | "
                    + backupData2.timestamp + " | " + backupData2.data);

        } catch (Exception e) {
            EDebug.log(e);
        }
    }

    /**
     * Uploads an already built debug JSON string. It reports success only for a non-null response
     * with status 200, so any other code, such as 204, counts as failure.
     */
    public static boolean sendBackupToLog(String jsonStr) {
        EDebug.log("RDebug::sendBackupToLogDebug: RESULT -> " + jsonStr);

        final NetResponse sendResponse = NetHelper.getInstance().logDebug(jsonStr);
        final boolean success = sendResponse != null && sendResponse.getCode() == 200;

        EDebug.log("RDebug::sendBackupToLogDebug: STATUS -> " + success);

        return success;
    }

    /**
     * Events a snapshot can be tagged with; the chosen value goes into the "action" key.
     */
    public enum DebugEvent {
        PASSIVE_SERVICE_FORCE_REQUEST_LOCATION, PASSIVE_SERVICE_REACH_MAX_COLLECTION_TIME, LOG_C_RUN_COMMAND_IN_PROGRESS,
        REPORT_CONN_ISSUE_START, WIFI_UI_SPEED_TEST_START, INTERNET_UI_SPEED_TEST_START, ALARM_RECEIVER_START,
        DEVICE_CHARGING_START, BACKUP_WORKER_START, CONFIG_WORKER_START, PASSIVE_WORKER_START, PASSIVE_SERVICE_START,
        PASSIVE_WORKER_START_CONFIG_WORKER, LOG_S_SENT_RESULT, LOG_S_SENT_RESULT_FROM_DB, LOG_C_SENT_RESULT,
        LOG_C_SENT_RESULT_FROM_DB, LOG_PM_SENT_RESULT_FROM_DB, LOG_W_SENT_RESULT, LOG_W_BACKUP_RESULT,
        LOG_C_BACKUP_RESULT, LOG_S_BACKUP_RESULT, LOG_PM_BACKUP_RESULT, PASSIVE_SERVICE_ON_DESTROY, FCM_CMD_RECEIVED,
        INIT_SDK, GEOFENCE_REQUEST_START_CONFIG_WORKER, GEOFENCE_ON_RECEIVE_EVENT, PM_MODE_PROGRESS
    }
}
