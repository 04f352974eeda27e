/*
 * Replays records queued in the local Room backup table to their upload endpoints and deletes each
 * one once its sender reports success. doWork checks the Wi-Fi or force gate and loads every
 * record through CounterDao. It then prunes entries older than seven days, sends each remaining
 * record to the sender that matches its type string, and collects logPassive records to post
 * afterwards in JSON array batches through PassiveWorker. Records whose send fails stay in the
 * table for a later run. Each return path of doWork gives Result.success, including the one after
 * a caught Throwable.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.os.Bundle;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;

import app.location.IssueReportSender;

import java.util.ArrayList;
import java.util.List;

import com.google.common.util.concurrent.ListenableFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DebugManager;
import app.util.NetworkUtils;
import app.util.NotificationUtils;
import app.util.SettingsStore;

import app.probe2.ProbeCommandsManager;
import app.upload.SdkState;
import wifi.WifiLogHandler;
import speedtest.akamai.AkamaiTest;
import permission.PermissionChecker;
import app.log.ClearLogCommand;
import androidx.work.ForegroundInfo;
import com.bradania.android.sdk.Room.BackupData;
import dao.CounterDao;

public class BackupWorker extends Worker {

    /**
     * Number of passive records packed into one JSON array per upload; at 100, 250 queued records
     * go out as three posts of 100, 100 and 50.
     */
    private int batchSize = 100;
    /**
     * Supplies the foreground notification for the future built in getForegroundInfoAsync; the
     * returned string only serves as the adapter's debug label.
     */
    private Object completeWithStatus (CallbackToFutureAdapter.Completer<ForegroundInfo> completer) {
        completer.set(new ForegroundInfo(101, NotificationUtils.createNotification(getApplicationContext())));
        return "Completer";
    }

    public BackupWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        // Prepares EDebug's writable logs before doWork writes any log line.
        com.bradania.android.sdk.Public.EDebug.initWritableLogs(context);
    }

    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync () {
        return CallbackToFutureAdapter.getFuture(this::completeWithStatus);
    }


    /**
     * Maps a backup type to the debug counter that is bumped when an expired record of that type
     * is dropped; only logC, logS and logPassive have a counter, so other types give null and the
     * caller skips counting.
     */
    private ClearLogCommand.ClearLogKind mapClearKind (String type) {
        if (type.contentEquals("logC")) {
            return ClearLogCommand.ClearLogKind.DB_CLEAR_LOG_C;
        } else if (type.contentEquals("logS")) {
            return ClearLogCommand.ClearLogKind.DB_CLEAR_LOG_S;
        } else if (type.contentEquals("logPassive")) {
            return ClearLogCommand.ClearLogKind.DB_CLEAR_LOG_PM;
        }
        return null;
    }


    @Override
    public Result doWork () {
        try {
            EDebug.l("BackupWorker - STARTED");

            DebugManager.getInstance().takeSnapshot(getApplicationContext(), DebugManager.DebugEvent.BACKUP_WORKER_START);

            Data inputData = getInputData();
            // A forced run or the background permission lets the backup run without Wi-Fi
            boolean isForceStart = inputData.getBoolean("IS_FORCE_KEY", false)
                    || PermissionChecker.getInstance(getApplicationContext()).hasBackgroundPermission();

            // Without a forced run or background permission, a run off Wi-Fi ends as a success
            // with nothing sent, leaving every record for the next run.
            if (!isForceStart && !NetworkUtils.isWifiConnected(getApplicationContext())) {
                EDebug.l("! BackupWorker: isConnectedWifi == false");
                return Result.success();
            }

            CounterDao dao = AppDatabase.getInstance(getApplicationContext()).backupDataDao();

            List<BackupData> logBackups;

            // Loading the whole table can run out of memory. The fallback first drops records
            // older than seven days and retries, then drops records older than three days
            // (259200000 ms) and makes a final attempt that has no catch around it.
            try {
                logBackups = dao.getAllRecords();
            } catch (OutOfMemoryError e) {
                dao.deleteOlderThan(System.currentTimeMillis() - 604800000);
                try {
                    logBackups = dao.getAllRecords();
                } catch (OutOfMemoryError e2) {
                    dao.deleteOlderThan(System.currentTimeMillis() - 259200000);
                    logBackups = dao.getAllRecords();
                }
            }

            List<BackupData> passiveLogList = new ArrayList<BackupData>();
            EDebug.l("===== DATA FROM DB ======");
            // Each record is deleted as expired, sent and deleted on success, deferred to the
            // passive batch, or left in place when its type matches no branch or its send fails.
            for (BackupData val: logBackups) {
                EDebug.l(val.timestamp + "|" + val.type);

                // Expired means older than seven days (604800000 ms); such records are counted
                // through mapClearKind and deleted without being sent.
                if (System.currentTimeMillis() - val.timestamp > 604800000) {
                    EDebug.l("Removing sample...");
                    ClearLogCommand.ClearLogKind kind = mapClearKind(val.type);
                    if (kind != null) {
                        DebugManager.getInstance().incrementDebugCounter(getApplicationContext(), kind);
                    }
                    dao.delete(val);
                    continue;
                }

                if (val.type.contentEquals("logA")) {
                    AkamaiTest test = new AkamaiTest(null);
                    if (test.sendBackupToLogA(getApplicationContext(), val.data)) {
                        dao.delete(val);
                    }
                } else if (val.type.contentEquals("logConnectionIssue")) {
                    IssueReportSender sender = new IssueReportSender(getApplicationContext());
                    if (sender.send(val.data, 0)) {
                        dao.delete(val);
                    }
                } else if (val.type.contentEquals("logC")) {
                    if (ProbeCommandsManager.sendBackupToLogC(getApplicationContext(), val.data)) {
                        dao.delete(val);
                    }
                } else if (val.type.contentEquals("logS")) {
                    if (SdkState.sendBackupToLogS(getApplicationContext(), val.data)) {
                        dao.delete(val);
                    }
                } else if (val.type.contentEquals("logW")) {
                    if (WifiLogHandler.sendBackupToLogW(getApplicationContext(), val.data)) {
                        dao.delete(val);
                    }
                } else if (val.type.contentEquals("logPassive")) {
                    passiveLogList.add(val);
                } else if (val.type.contentEquals("logSdkDebug")) {
                    if (System.currentTimeMillis() - val.timestamp > 604800000) {
                        dao.delete(val);

                    } else if (DebugManager.sendBackupToLog(val.data)) {
                        dao.delete(val);
                    }
                }
            }

            EDebug.l("BackupWorker: passiveLogList size -> " + passiveLogList.size());
            // send data
            if (!passiveLogList.isEmpty()) {
                // prepare array
                JSONArray resultsArray = new JSONArray();

                // tempList holds only the records whose data parsed as JSON, so each post and its
                // delete act on exactly the rows in resultsArray; unparseable records are never
                // added and so are not deleted here.
                List<BackupData> tempList = new ArrayList<BackupData>();
                for (int i = 0; i < passiveLogList.size(); i++) {
                    try {
                        resultsArray.put(new JSONObject(passiveLogList.get(i).data));
                        tempList.add(passiveLogList.get(i));
                    } catch (JSONException e) {
                        EDebug.l(e);
                    }

                    // A batch is flushed every batchSize records and at the last index; with 230
                    // records and batchSize 100, posts happen at i = 99, 199 and 229.
                    if ((i + 1) % batchSize == 0 || i == (passiveLogList.size() -  1)) {
                        EDebug.l("BackupWorker:SENDING: i = " + i);
                        boolean success = PassiveWorker.sendLogToServer(getApplicationContext(), resultsArray.toString());
                        if (success) {
                            // Only the rows of this batch are deleted, so earlier successful
                            // batches stay deleted even if a later batch fails.
                            dao.delete(tempList.toArray(new BackupData[tempList.size()]));
                            EDebug.l("BackupWorker:SENT");

                            Bundle myData = new Bundle();
                            myData.putString("state", "BW_SENT_PM");
                            NetworkUtils.sendStateBroadcast(getApplicationContext(), myData);

                        } else {
                            EDebug.l("@ BackupWorker: SENDING - FAILED!");
                        }
                        // Both collections reset after each flush whatever the outcome, so a
                        // failed batch waits for a later run instead of being merged into the next
                        // post.
                        tempList.clear();
                        resultsArray = new JSONArray();
                    }
                }
            }

            // Reached only when the loop finishes without throwing; the catch below skips it.
            SettingsStore.getInstance(getApplicationContext()).setLastBackupTime(System.currentTimeMillis());

            EDebug.l("BackupWorker - FINISHED");
        } catch (Throwable ex) {
            EDebug.l(ex);
        }

        return Result.success();
    }
}
