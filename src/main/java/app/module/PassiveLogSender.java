package app.module;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Workers.PassiveWorker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.storage.BackupRecord;
import app.storage.CounterDao;

public class PassiveLogSender {

    /**
     * Uploads exactly passiveCollectionQueueRate logPassive rows as one JSON array, and only when
     * at least that many exist. Rows are deleted only after a successful send.
     */
    public static void sendPassiveLogs(Context ctx, Integer passiveCollectionQueueRate) {

        AppDatabase db = AppDatabase.getInstance(ctx);
        CounterDao backupDataDao = db.backupDataDao();

        List<BackupRecord> backupDataDaoAll;

        try {
            backupDataDaoAll = backupDataDao.getAll();
        } catch (OutOfMemoryError err) {
            backupDataDao.deleteOlderThan(System.currentTimeMillis() - 3  * 24 * 60 * 60 * 1000);
            backupDataDaoAll = backupDataDao.getAll();
        }

        List<BackupRecord> backupRecords = new ArrayList<>();

        for(BackupRecord record: backupDataDaoAll) {
            EDebug.log(record.timestamp + "|" + record.name);

            // Rows of any name older than 604800000 ms (7 days) are deleted during the scan.
            if(System.currentTimeMillis() - record.timestamp > 7 * 24 * 60 * 60 * 1000) {
                backupDataDao.delete(record);
                continue;
            }

            if(record.name.contentEquals("logPassive")) {
                backupRecords.add(record);
            }
        }

        if (backupRecords.size() >= passiveCollectionQueueRate) {
            JSONArray jsons = new JSONArray();
            List<BackupRecord> recordsToDelete = new ArrayList<>();

            for(int i = 0; i < passiveCollectionQueueRate; i++) {

                // Unparsable rows are skipped and kept, so a batch may hold fewer entries than the
                // rate.
                try {
                    jsons.put(new JSONObject(backupRecords.get(i).data));
                    recordsToDelete.add(backupRecords.get(i));
                } catch (JSONException e) {
                    EDebug.log(e);
                }
            }

            boolean success = PassiveWorker.sendLogToServer(ctx, jsons.toString());

            if(success) {

                backupDataDao.delete(recordsToDelete.toArray(new BackupRecord[recordsToDelete.size()]));

                EDebug.log("PassiveMeasurements:SENT SUCCESS");
            } else {
                EDebug.log("PassiveMeasurements:SENT FAILED");
            }
            recordsToDelete.clear();
        }

    }
}
