package app.speedcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.bradania.android.sdk.BroadcastReceivers.BootReceiver;
import com.bradania.android.sdk.BroadcastReceivers.GeofenceBroadcastReceiver;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Workers.AlarmReceiver;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import app.probe2.LaunchRequest;
import app.probe2.ProbeCommandsManager;
import app.util.ConfigUtils;
import app.util.DebugManager;
import app.util.SettingsStore;
import permission.PermissionChecker;
import dao.CounterDao;
import stubs.server.LocalServer;
import stubs.server.SdkHandler;

/** The SDK's jobs as its facade, workers and receivers join them, against the local SDK server. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {

    private Application app;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The SDK's process-wide singletons start afresh with each test's application.
        for (Class<?> type : new Class<?>[]{SettingsStore.class, PermissionChecker.class, AppDatabase.class, DebugManager.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // What the intro asks for: location, background location, activity recognition.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        server = LocalServer.start(0);
        System.setProperty("bradania.sdk.server", server.baseUrl() + "/sdk");
        System.setProperty("bradania.sdk.logger", server.baseUrl() + "/sdk");
        SdkHandler.clear();
        ReflectionHelpers.setStaticField(ConfigUtils.class, "lastConfigFetch", 0L);
        AppDatabase.getInstance(app).backupDataDao().deleteAll();
        // WorkManager starts as the app's start-up provider starts it (fresh for each test's application).
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        // The passive service runs in its own process; here a messenger that takes its messages answers the bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app.getPackageName(), "com.bradania.android.sdk.Services.PassiveMeasurementsService"),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // A device names the app's default process after its package; WorkManager runs work only there.
        app.getApplicationInfo().processName = app.getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Location berlin() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5200);
        location.setLongitude(13.4050);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The device's active network, at home (not roaming), over Wi-Fi or mobile data. */
    private void connect(boolean wifi) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper while background threads and workers work, until the condition holds. */
    private static void await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue("condition not met in " + millis + " ms", condition.call());
    }

    /** The config download as the SDK makes it off the main thread; afterwards it is cached. */
    private void downloadConfig() throws Exception {
        // A config worker that an earlier test's launch started may have just taken the once-a-minute fetch,
        // or cached the config of that test's server, whose results address is gone.
        for (int i = 0; i < 3 && !hasThisServersConfig(); i++) {
            ReflectionHelpers.setStaticField(ConfigUtils.class, "lastConfigFetch", 0L);
            Thread download = new Thread(() -> ConfigUtils.getConfig2(app, berlin()));
            download.start();
            download.join();
        }
        assertTrue(hasThisServersConfig());
    }

    private boolean hasThisServersConfig() {
        app.config.Config config = ConfigUtils.getCachedConfig(app);
        return config != null && config.getSettings().getSendingResults().getUrl(app).startsWith(server.baseUrl());
    }

    /** On Wi-Fi, the SDK's last location in the grid job's test area, the config downloaded. */
    private void onWifiInBerlin() throws Exception {
        connect(true);
        app.getSharedPreferences("bradania_sdk_settings", 0).edit()
                .putString("lastLocation", new com.google.gson.Gson().toJson(model.LocationModel.fromLocation(berlin()))).commit();
        downloadConfig();
    }

    private List<WorkInfo> work(String uniqueName) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get();
    }

    @Test
    public void launchTestSchedulesWorkersAndRunsLaunchCommands() throws Exception {
        connect(false);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin());
        downloadConfig();

        SpeedProbe.runLaunchTest(app);

        await(() -> SdkHandler.received("logc").size() >= 2, 60000);
        String results = SdkHandler.received("logc").toString();
        assertTrue(results, results.contains("type=LaunchTest"));
        assertTrue(results, results.contains("ResponseCode=200"));
        // the manifest's version name, as the app's analytics events report it
        assertTrue(results, results.contains("\"Version\":\"4.2.256|1.0.88\""));
        await(() -> !work("CONFIG_COMMAND_WORKER").isEmpty() && !work("PASSIVE_WORKER").isEmpty()
                && !work("BackupWorker").isEmpty(), 10000);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void configCheckRunsGridJobWhoseResultsReachLogc() throws Exception {
        onWifiInBerlin();

        SpeedProbe.ProbeScheduler.startConfig(app);

        await(() -> SdkHandler.received("logc").stream().anyMatch(r -> r.contains("grid-http")), 90000);
        String result = SdkHandler.received("logc").stream().filter(r -> r.contains("grid-http")).findFirst().get();
        JSONObject record = new JSONObject(result);
        assertTrue(result, record.getString("CommandResult").contains("ResponseCode=200"));
        assertTrue(result, record.getString("CommandResult").contains("/probe/file?size=4096"));
    }

    @Test
    public void backgroundTestingSwitchOffStopsTheConfigCheck() throws Exception {
        onWifiInBerlin();
        SpeedProbe.setDataCollection(app, false);

        SpeedProbe.ProbeScheduler.startConfig(app);

        await(() -> work("CONFIG_COMMAND_WORKER_ONE_TIME").stream().anyMatch(w -> w.getState().isFinished()), 60000);
        assertTrue(SdkHandler.received("logc").toString(), SdkHandler.received("logc").isEmpty());
    }

    @Test
    public void failedUploadIsStoredAndResentByBackupWorker() throws Exception {
        connect(true);
        downloadConfig();
        int port = server.port();
        server.stop();
        LaunchRequest request = new LaunchRequest();
        request.commands = "PROBE|id=backup<CMD>DEVICEINFO|";
        request.resultTargets = "logc";
        request.timeLimit = 60000;

        ProbeCommandsManager.runCommand(app, request);

        CounterDao dao = AppDatabase.getInstance(app).backupDataDao();
        assertEquals(1, dao.getByName("logC").size());
        assertTrue(SdkHandler.received("logc").isEmpty());

        server = LocalServer.start(port);
        SpeedProbe.ProbeScheduler.initBackup(app);

        await(() -> SdkHandler.received("logc").size() == 1 && dao.getByName("logC").isEmpty(), 30000);
        JSONObject resent = new JSONObject(SdkHandler.received("logc").get(0));
        assertEquals("PROBE|id=backup<CMD>DEVICEINFO|", resent.getString("CommandName"));
        assertTrue(resent.has("Backup"));
    }

    @Test
    public void debugSnapshotReachesLogDbg() throws Exception {
        // a config whose debug command names this app
        SettingsStore.getInstance(app).saveConfig(new com.google.gson.Gson().fromJson("{checkInterval: 3600, settings: {debug: "
                + "{debugCommands: [{appIds: ['" + app.getPackageName() + "']}]}}}", app.config.Config.class));
        SettingsStore.getInstance(app).setConfigSaveTime(System.currentTimeMillis());
        CounterDao dao = AppDatabase.getInstance(app).backupDataDao();
        DebugManager.getInstance().takeSnapshot(app, DebugManager.DebugEvent.INIT_SDK);
        await(() -> !dao.getByName("logSdkDebug").isEmpty(), 10000);

        SpeedProbe.ProbeScheduler.initBackup(app);

        await(() -> SdkHandler.received("logDbg").stream().anyMatch(r -> r.contains("\"action\":\"INIT_SDK\"")), 30000);
    }

    @Test
    public void geofenceExitStartsForcedConfigCheck() throws Exception {
        connect(true);
        downloadConfig();
        // a check ran a minute ago: only a forced one runs again this soon
        SettingsStore.getInstance(app).setLastConfigTime(System.currentTimeMillis() - 60000);
        Geofence mainArea = new Geofence.Builder().setRequestId("MainArea").setCircularRegion(52.52, 13.405, 70)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
        Intent intent = new Intent(app, GeofenceBroadcastReceiver.class);
        intent.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT);
        intent.putExtra("com.google.android.location.intent.extra.triggering_location", berlin());
        SafeParcelableSerializer.serializeIterableToIntentExtra(Collections.singletonList(
                (com.google.android.gms.common.internal.safeparcel.SafeParcelable) mainArea), intent,
                "com.google.android.location.intent.extra.geofence_list");

        new GeofenceBroadcastReceiver().onReceive(app, intent);

        assertEquals(1, work("CONFIG_COMMAND_WORKER_ONE_TIME").size());
        // the grid job runs at the exit point and its record reaches /logc
        await(() -> SdkHandler.received("logc").stream().anyMatch(r -> r.contains("grid-http")), 90000);
    }

    @Test
    public void bootReArmsTheAlarmAndEnablesBootReceiver() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.bradania.android.action.ALARM", fired.getAction());
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
    }
}
