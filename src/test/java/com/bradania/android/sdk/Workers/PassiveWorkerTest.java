package com.bradania.android.sdk.Workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.MLSData;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import app.config.Config;
import app.module.PassiveMeasurementThread;
import app.util.LocationUtils;
import app.util.SettingsStore;
import stubs.server.LocalServer;
import stubs.server.SdkHandler;

/**
 * A one-time passive worker binds the passive service found through its intent filter, the service's
 * thread samples every second from its sources and the stored logPassive rows reach /logPM.
 */
@RunWith(RobolectricTestRunner.class)
public class PassiveWorkerTest {

    private static final String BSSID = "02:11:22:33:44:55";

    private LocalServer server;
    private ServiceController<PassiveMeasurementsService> service;

    @Before
    public void startServer() throws Exception {
        server = LocalServer.start(0);
        SdkHandler.clear();
        System.setProperty("bradania.sdk.server", server.baseUrl() + "/sdk");
    }

    @After
    public void stop() throws Exception {
        if (service != null) {
            // As the process's end would: the sampling thread stops, then the service's own finish path.
            PassiveMeasurementThread.getInstance().requestStop(1);
            Thread.sleep(1500);
            service.get().onLowMemory();
        }
        server.stop();
        System.clearProperty("bradania.sdk.server");
    }

    @Test
    public void oneTimeWorkerSamplesReachLogPM() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        SettingsStore settings = SettingsStore.getInstance(app);
        // This app's passive settings: a 20 s session and locations valid for 1 s.
        settings.saveConfig(new Gson().fromJson("{checkInterval: 3600, settings: {passiveMeasurement: {appIds: ['"
                + app.getPackageName() + "'], maxWorkerSessionTime: 20, maxWorkerSessionTimeInCharging: 20,"
                + " maxValidLocationTime: 1}}}", Config.class));
        settings.setConfigSaveTime(System.currentTimeMillis());

        // One SIM in service on LTE with its serving cell.
        SubscriptionManager subscriptions = app.getSystemService(SubscriptionManager.class);
        shadowOf(subscriptions).setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder
                .newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultSubscriptionId(1);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setNetworkOperator("26201");
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setServiceState(ServiceStateBuilder.newBuilder()
                .setVoiceRegState(ServiceState.STATE_IN_SERVICE).build());
        CellInfo cell = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01")
                        .setCi(12345).setPci(7).setTac(100).setEarfcn(1300).build()).build();
        shadowOf(telephony).setAllCellInfo(Collections.singletonList(cell));

        // Wi-Fi joined to a router whose location is cached.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID(BSSID);
        shadowOf(wifi).setNetworkId(1);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities onWifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(onWifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), onWifi);
        Location router = new Location("network");
        router.setLatitude(52.52);
        router.setLongitude(13.405);
        router.setAccuracy(20);
        router.setTime(System.currentTimeMillis());
        MLSData cached = new MLSData();
        cached.bssid = BSSID;
        cached.locationJson = LocationUtils.convertLocationToJson(router).toString();
        AppDatabase.getInstance(app).mlsDataDao().insert(cached);

        // The service the worker finds through the manifest's intent filter.
        Intent bind = new Intent("com.bradania.android.sdk.passive.START_SERVICE")
                .setComponent(new ComponentName(app, PassiveMeasurementsService.class));
        service = Robolectric.buildService(PassiveMeasurementsService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                service.get().onBind(bind));

        // As on a device: WorkManager, started by the start-up provider, runs work in the default process.
        app.getApplicationInfo().processName = app.getPackageName();
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PassiveWorker.class)
                .setInputData(new Data.Builder().putBoolean("IS_FORCE_KEY", true).build()).build();
        WorkManager.getInstance(app).enqueue(request);
        WorkInfo info = null;
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            info = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
            if (info.getState().isFinished()) break;
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());

        List<String> uploads = SdkHandler.received("logPM");
        assertTrue("no upload reached /logPM", !uploads.isEmpty());
        JSONArray rows = new JSONArray(uploads.get(0));
        assertEquals(10, rows.length());
        JSONObject row = rows.getJSONObject(rows.length() - 1);
        assertTrue(row.has("Location") && row.has("UniqueID"));
        JSONObject sim = row.getJSONObject("Subscriptions").getJSONObject("subId_1");
        // Values of the sources: service state counters, SIM state, LTE time and the cell list.
        assertTrue(sim.toString(), sim.has("in_serv_state_tim") && sim.has("SimState") && sim.has("tim_4G")
                && sim.getJSONObject("CellList").has("Servers"));

        // The running service follows the speed test's state broadcasts.
        for (String state : new String[]{"WST_STARTED", "WST_FINISHED"}) {
            app.sendBroadcast(new Intent("com.bradania.android.sdk.STATE").setPackage(app.getPackageName()).putExtra("state", state));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(state, state.equals("WST_STARTED"), PassiveMeasurementsService.speedTestRunning);
        }
    }
}
