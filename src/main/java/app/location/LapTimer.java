package app.location;

import android.content.Context;

import com.bradania.android.sdk.Room.BackupData;
import dao.CounterDao;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Accumulates elapsed milliseconds per key. Totals persist as a single JSON object in one backup
 * record; lap start times live only in memory.
 */
public class LapTimer {
    private HashMap<String, Long> lapStartTimes = new HashMap<>();

    private static LapTimer instance;

    private LapTimer() {
    }

    public static LapTimer getInstance() {
        if (instance == null) {
            synchronized (LapTimer.class) {
                if (instance == null) {
                    instance = new LapTimer();
                }
            }
        }
        return instance;
    }

    /**
     * 30 days = 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, which is beyond int range, hence the L
     * suffix.
     */
    private final long retentionMillis = 30L * 24 * 3600 * 1000;

    /**
     * Only the first stored record is read. A missing record or unparsable JSON yields an empty
     * object.
     */
    private synchronized JSONObject loadLaps(Context context) {
        List<BackupData> rec = AppDatabase.getInstance(context).backupDataDao().getByName("counter_pm_total_active_time");

        if (rec != null && !rec.isEmpty()) {
            String json = rec.get(0).data;
            JSONObject savedInfo = null;
            try { savedInfo = new JSONObject(json); }
            catch (Exception ignored) { }
            savedInfo = savedInfo == null ? new JSONObject() : savedInfo;

            return savedInfo;
        }
        return new JSONObject();
    }

    private synchronized void storeLaps(Context context, String json) {
        BackupData record = new BackupData();
        record.type = "counter_pm_total_active_time";
        record.timestamp = System.currentTimeMillis();
        record.data = json;

        CounterDao dao = AppDatabase.getInstance(context).backupDataDao();

        //Перед сохранением удаляем прежнюю запись
        dao.deleteByName("counter_pm_total_active_time");

        //сохранить новый JSON
        dao.insert(record);
    }

    /**
     * Adds the running lap to the stored total and restarts the lap. Nothing is saved unless
     * startLap was called for the key.
     */
    public synchronized void saveLap(Context context, String key) {
        try {
            long now = System.currentTimeMillis();
            if (context == null || key == null) {
                EDebug.log("@ TimerHelper::saveLap: context == null || name == null");
                return;
            }

            if (!lapStartTimes.containsKey(key) || lapStartTimes.get(key) == null) {
                EDebug.log("@ TimerHelper::saveLap: map != key name");
                return;
            }

            long startTime = lapStartTimes.get(key);

            JSONObject laps = loadLaps(context);

            long spanTotal = 0;
            if (laps.has(key)) {
                try { spanTotal = laps.getLong(key); } catch (Exception ex) { EDebug.log(ex); }
            }

            // Example: stored 50000 plus a lap of 500 gives place1=50500.
            spanTotal = spanTotal + (now - startTime);
            //например: place1=50500

            try { laps.put(key, spanTotal); } catch (Exception ex) { EDebug.log(ex); }

            //сохранить новый JSON
            storeLaps(context, laps.toString());

            //после сохранения и записи стартуем заново
            startLap(key);
        } catch (Exception ex) { EDebug.log(ex); }
    }

    public void startLap(String key) {
        lapStartTimes.put(key, System.currentTimeMillis());
    }

    /**
     * Stored total plus the running lap. With no lap started, only the stored total is returned.
     * Returns null on error.
     */
    public synchronized Long getElapsedTime(Context context, String key) {
        try {
            long now = System.currentTimeMillis();

            JSONObject laps = loadLaps(context);
            long spanTotal = 0;

            if (laps.has(key)) {
                try{ spanTotal = laps.getLong(key); } catch (Exception ex) { EDebug.log(ex); }
            }

            //если стартового времени нет, значит просто возвращаем
            long startTime = now;
            if (lapStartTimes.containsKey(key) && lapStartTimes.get(key) != null) {
                startTime = lapStartTimes.get(key);
            }

            return (now - startTime) + spanTotal;
        } catch (Exception ex) { EDebug.log(ex); }

        return null;
    }

    /**
     * Returns the elapsed time, then deletes the stored total and restarts the lap, so the next
     * reading counts from now.
     */
    public synchronized Long stopLap(Context context, String key) {
        Long value = getElapsedTime(context, key);

        //удаляем
        JSONObject laps = loadLaps(context);
        laps.remove(key);

        //сохранить новый JSON
        storeLaps(context, laps.toString());

        startLap(key);

        return value;
    }
}
