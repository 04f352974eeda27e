/*
 * Tracks how many seconds of passive collection have been counted in the current 24-hour window,
 * and turns that count into a CollectionMode. The window is one JSON record in the backup table,
 * stored under a fixed type. loadActiveTime reads it, fills in missing keys and starts a fresh
 * window once 24 hours have passed; saveActiveTime replaces it. addCounter adds seconds to it, and
 * getMode first refreshes the daily limits from config. Both end in updateMode, which rebuilds the
 * shared mode object from the fraction of the day that has elapsed.
 */
package app.module;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;

import java.util.List;

import org.json.JSONObject;

import app.config.Config;
import com.bradania.android.sdk.Room.BackupData;
import dao.CounterDao;
import app.util.ConfigUtils;
import app.util.DebugManager;
import app.util.NetworkUtils;

public class CollectionModeHelper {

    private static CollectionModeHelper instance = null;

    /**
     * updateMode assigns a new object each time, so a CollectionMode returned earlier keeps its
     * old flags.
     */
    private volatile CollectionMode mode;
    /**
     * Created lazily from the first Context that reaches load or save.
     */
    private CounterDao activeTimeDao = null;
    /**
     * Both limits are static daily targets in seconds; getMode overwrites them from config when
     * values are present, otherwise the last values stay.
     */
    private static long expectedCollectionTimeSec = 60 * 60; //60 min
    private static long maxCollectionTimeSec = 12 * 60 * 60; //12 hours

    private CollectionModeHelper() {
        this.mode = new CollectionMode();
    }

    public static CollectionModeHelper getInstance() {
        if (instance == null) {
            synchronized (CollectionModeHelper.class) {
                if (instance == null) {
                    instance = new CollectionModeHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Adds counter seconds to the stored total, then persists it and recomputes the mode. The
     * total may first drop to zero if loadActiveTime finds the 24-hour window expired, and a
     * missing or unreadable counter counts as 0.
     */
    public void addCounter(Context context, int counter) {

        JSONObject getJson = loadActiveTime(context);

        long count = 0;

        try {
            count = getJson.getLong("counter");
        } catch (Exception ex) {
            EDebug.log(ex);
        }

        count += counter;

        try {
            getJson.put("counter", count);
        } catch (Exception ex) {
            EDebug.log(ex);
        }

        saveActiveTime(context, getJson);

        updateMode(context, getJson);
    }

    private synchronized void saveActiveTime(Context context, JSONObject timeJson) {

        if(activeTimeDao == null) {
            AppDatabase db = AppDatabase.getInstance(context);
            activeTimeDao = db.backupDataDao();
        }

        BackupData record = new BackupData();
        record.data = timeJson.toString();
        record.type = "pm_total_active_time";
        record.timestamp = System.currentTimeMillis();

        // Delete then insert keeps a single record of this type, so reading index 0 in
        // loadActiveTime gets the current one.
        activeTimeDao.deleteByName("pm_total_active_time");
        activeTimeDao.insert(record);

    }

    /**
     * Missing keys get defaults: init_time becomes now and counter becomes 0. An unparsable stored
     * string is logged and replaced by an empty object, which then gets those defaults. Defaults
     * alone are not written back; only a window rollover saves here.
     */
    private synchronized JSONObject loadActiveTime(Context context) {

        if(activeTimeDao == null) {
            AppDatabase db = AppDatabase.getInstance(context);
            activeTimeDao = db.backupDataDao();
        }

        List<BackupData> records = activeTimeDao.getByName("pm_total_active_time");

        JSONObject getJson = new JSONObject();
        try {
            if (records != null && !records.isEmpty()) {
                getJson = new JSONObject(records.get(0).data);
            }
        } catch (Exception ex) {
            EDebug.log(ex);
        }

        if(!getJson.has("init_time")) {
            try {
                getJson.put("init_time", System.currentTimeMillis());
            } catch (Exception ex) {
                EDebug.log(ex);
            }
        }

        if(!getJson.has("counter")) {
            try {
                getJson.put("counter", 0);
            } catch (Exception ex) {
                EDebug.log(ex);
            }
        }

        long initTimestamp = System.currentTimeMillis();

        try {
            initTimestamp = getJson.getLong("init_time");
        }catch (Exception ex) {
            EDebug.log(ex);
        }

        // Example: an init_time set 25 hours ago is past the 86,400,000 ms window, so the window
        // restarts at now with counter 0 and is saved at once. saveActiveTime locks the same
        // monitor, which Java's reentrant locks allow.
        if(initTimestamp + 24 * 60 * 60 * 1000 < System.currentTimeMillis()) {
            //next period

            try {
                getJson.put("init_time", System.currentTimeMillis());
                getJson.put("counter", 0);
                saveActiveTime(context, getJson);
            } catch (Exception ex) {
                EDebug.log(ex);
            }
        }

        return getJson;
    }

    /**
     * Config values replace the static limits only when the nested settings exist and each getter
     * returns non-null. The mode is then recomputed from the stored window.
     */
    public synchronized CollectionMode getMode(Context context) {

        Config config = ConfigUtils.getConfig2(context, null);

        if(config == null || config.getSettings() == null || config.getSettings().getPassiveMeasurement() == null) {
            //error in config
        } else {

            if(config.getSettings().getPassiveMeasurement().getExpectedCollectionTimeSec(context) != null) {
                expectedCollectionTimeSec = config.getSettings().getPassiveMeasurement().getExpectedCollectionTimeSec(context);
            }

            if(config.getSettings().getPassiveMeasurement().getMaxCollectionTimeSec(context) != null) {
                maxCollectionTimeSec = config.getSettings().getPassiveMeasurement().getMaxCollectionTimeSec(context);
            }
        }

        updateMode(context, loadActiveTime(context));

        return mode;
    }

    private void updateMode(Context context, JSONObject getJson) {
        mode = new CollectionMode();
        long count = 0;

        try {
            count = getJson.getLong("counter");
        } catch (Exception ex) {
            EDebug.log(ex);
        }

        long initTimestamp = System.currentTimeMillis();

        try {
            initTimestamp = getJson.getLong("init_time");
        }catch (Exception ex) {
            EDebug.log(ex);
        }


        // The elapsed fraction of the day scales both daily targets. Example: init_time 6 hours
        // ago gives percentDay 0.25, so the defaults become 900 s expected and 10,800 s max. A
        // counter of 600 is below 900, so aggressive requests turn on, and reachMaxCollectionTime
        // stays false until the counter reaches 10,800. The +1 ms keeps the fraction above zero at
        // window start, so a fresh window with counter 0 still counts as under target.
        double percentDay = (System.currentTimeMillis() + 1 - initTimestamp) * 1.0 / (24 * 60 * 60 * 1000);
        double expectedCollectionTimeNow = expectedCollectionTimeSec * percentDay;
        double maxCollectionTimeNow = maxCollectionTimeSec * percentDay;

        String log = "setNewMode(): percentDay = " + percentDay
                + " | expectedCollectionTimeNow = " + expectedCollectionTimeNow
                + " | collectedTimeSec = " + count
                + " | maxCollectionTimeNow = " + maxCollectionTimeNow
                + " | initTimestamp: " + initTimestamp + " | EXPECTED_COLLECTION_TIME_SEC: " + expectedCollectionTimeSec
                + " | MAX_COLLECTION_TIME_SEC: " + maxCollectionTimeSec;
        EDebug.log("PMModeHelper::" + log);

        DebugManager.getInstance().takeSnapshotWithMessage(context, DebugManager.DebugEvent.PM_MODE_PROGRESS, log);

        Boolean isCharging = NetworkUtils.isCharging2(context);

        // Charging forces aggressive mode whatever the counter; a null charging state counts as
        // not charging.
        if ((isCharging != null && isCharging) || (count < expectedCollectionTimeNow)) {
            //aggresive location
            mode.aggressiveLocationRequest = true;
        } else {
            //regular
            mode.aggressiveLocationRequest = false;
        }

        // Charging has no effect here: only the counter against the scaled maximum decides this
        // flag.
        if (count >= maxCollectionTimeNow) {
            mode.reachMaxCollectionTime = true;
        } else {
            mode.reachMaxCollectionTime = false;
        }
    }
}
