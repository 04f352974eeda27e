package dao;

import static org.junit.Assert.assertEquals;


import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupData;
import com.bradania.android.sdk.Room.MLSData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CounterDaoTest {

    private static BackupData row(String type, long timestamp) {
        BackupData record = new BackupData();
        record.type = type;
        record.timestamp = timestamp;
        record.data = "{}";
        return record;
    }

    /** BackupWorker and PassiveLogSender drop rows older than a cut-off and send the rest. */
    @Test
    public void deleteOlderThanKeepsNewerRowsAndNameSelectsByType() {
        CounterDao dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).backupDataDao();
        long now = System.currentTimeMillis();
        dao.insert(row("logA", now - 604800000L - 1), row("logPassive", now), row("logC", now - 1000));

        dao.deleteOlderThan(now - 604800000L);

        List<BackupData> kept = dao.getAllRecords();
        assertEquals(2, kept.size());
        assertEquals(1, dao.getByName("logPassive").size());
        dao.deleteByName("logPassive");
        assertEquals("logC", dao.getAllRecords().get(0).type);
    }

    /** The MLS cache keeps one location per BSSID: a second insert replaces the first. */
    @Test
    public void mlsInsertReplacesByBssid() {
        MlsDataDao dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).mlsDataDao();
        MLSData first = new MLSData();
        first.bssid = "aa:bb";
        first.locationJson = "1";
        dao.insert(first);
        MLSData second = new MLSData();
        second.bssid = "aa:bb";
        second.locationJson = "2";
        dao.insert(second);
        assertEquals("2", dao.findByBssid("aa:bb").locationJson);
    }
}
