package app.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupData;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.Config;
import app.util.SettingsStore;
import dao.CounterDao;

/**
 * The collection-mode rule: with 3600 s expected and 43200 s at most per 24 h, both
 * scaled by the part of the period gone, too little collected time (or a charger) asks for
 * aggressive location, and reaching the scaled maximum ends collection.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionModeHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final CounterDao dao = AppDatabase.getInstance(context).backupDataDao();

    /** The period began hoursAgo hours ago with this many seconds collected. */
    private void collected(double hoursAgo, long seconds) throws Exception {
        BackupData row = new BackupData();
        row.type = "pm_total_active_time";
        row.timestamp = System.currentTimeMillis();
        row.data = new JSONObject()
                .put("init_time", System.currentTimeMillis() - (long) (hoursAgo * 3600000))
                .put("counter", seconds).toString();
        dao.deleteByName("pm_total_active_time");
        dao.insert(row);
    }

    @Test
    public void modeFollowsCollectedTimeWithinThePeriod() throws Exception {
        // This app's limits as the config gives them: 3600 s expected, 43200 s at most.
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.saveConfig(new Gson().fromJson("{checkInterval: 3600, settings: {passiveMeasurement: {appIds: ['"
                + context.getPackageName() + "'], expectedCollectionTimeSec: 3600, maxCollectionTimeSec: 43200}}}",
                Config.class));
        settings.setConfigSaveTime(System.currentTimeMillis());
        CollectionModeHelper helper = CollectionModeHelper.getInstance();

        // Half a day gone: 1800 s expected by now, at most 21600 s.
        collected(12, 100);
        CollectionMode mode = helper.getMode(context);
        assertTrue(mode.aggressiveLocationRequest);
        assertFalse(mode.reachMaxCollectionTime);

        collected(12, 5000);
        mode = helper.getMode(context);
        assertFalse(mode.aggressiveLocationRequest);
        assertFalse(mode.reachMaxCollectionTime);

        // Collected time handed in by the passive thread counts towards the cap.
        helper.addCounter(context, 17000);
        assertTrue(helper.getMode(context).reachMaxCollectionTime);

        // A period older than 24 h starts again from zero.
        collected(25, 30000);
        mode = helper.getMode(context);
        assertTrue(mode.aggressiveLocationRequest);
        assertFalse(mode.reachMaxCollectionTime);

        // On a charger location is always asked for aggressively.
        collected(12, 5000);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertTrue(helper.getMode(context).aggressiveLocationRequest);
    }
}
