/*
 * Uploads queued passive measurement records in fixed-size batches. It reads the whole backup
 * table, deletes entries older than seven days and collects those of type logPassive in the order
 * returned. When at least the requested number is queued, it sends exactly that many as one JSON
 * array; sent records are deleted only after a successful upload.
 */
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

import com.bradania.android.sdk.Room.BackupData;
import dao.CounterDao;

public class PassiveLogSender {

    public static void sendPassiveLogs(Context ctx, Integer passiveCollectionQueueRate) {

        AppDatabase db = AppDatabase.getInstance(ctx);
        CounterDao backupDataDao = db.backupDataDao();

        List<BackupData> backupDataDaoAll;

        try {
            // If loading every record runs out of memory, rows older than three days are deleted
            // and the load is retried once; a second failure propagates to the caller.
            backupDataDaoAll = backupDataDao.getAllRecords();
        } catch (OutOfMemoryError err) {
            backupDataDao.deleteOlderThan(System.currentTimeMillis() - 3  * 24 * 60 * 60 * 1000);
            backupDataDaoAll = backupDataDao.getAllRecords();
        }

        List<BackupData> backupRecords = new ArrayList<>();

        for(BackupData record: backupDataDaoAll) {
            EDebug.log(record.timestamp + "|" + record.type);

            if(System.currentTimeMillis() - record.timestamp > 7 * 24 * 60 * 60 * 1000) {
                backupDataDao.delete(record);
                continue;
            }

            if(record.type.contentEquals("logPassive")) {
                backupRecords.add(record);
            }
        }

        // Fewer queued records than the rate means nothing is sent. Example: with rate 10, seven
        // queued records send nothing, while twelve send the first ten and leave two.
        if (backupRecords.size() >= passiveCollectionQueueRate) {
            JSONArray jsons = new JSONArray();
            List<BackupData> recordsToDelete = new ArrayList<>();

            for(int i = 0; i < passiveCollectionQueueRate; i++) {

                try {
                    jsons.put(new JSONObject(backupRecords.get(i).data));
                    recordsToDelete.add(backupRecords.get(i));
                } catch (JSONException e) {
                    EDebug.log(e);
                }
            }

            boolean success = PassiveWorker.sendLogToServer(ctx, jsons.toString());

            if(success) {

                backupDataDao.delete(recordsToDelete.toArray(new BackupData[recordsToDelete.size()]));

                EDebug.log("PassiveMeasurements:SENT SUCCESS");
            } else {
                EDebug.log("PassiveMeasurements:SENT FAILED");
            }
            recordsToDelete.clear();
        }

    }
}
