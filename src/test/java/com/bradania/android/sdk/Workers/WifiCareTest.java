package com.bradania.android.sdk.Workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.bradania.android.sdk.Public.Model.WifiCare.DeviceConfig;
import com.bradania.android.sdk.Public.Model.WifiCare.Settings;
import com.bradania.android.sdk.Room.AppDatabase;
import app.util.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.LocalServer;
import stubs.server.WifiCareHandler;

/**
 * Wi-Fi care against the local Wi-Fi care server, with Robolectric's Wi-Fi shadow as the device:
 * connected to an access point on the server's BSSID list, one network in the scan.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiCareTest {

    private Application app;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start(0);
        System.setProperty("bradania.sdk.server", server.baseUrl() + "/sdk");
        System.setProperty("bradania.sdk.wifiscan", server.baseUrl());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE);

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("aa:bb:cc:00:11:22");
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult scan = new ScanResult();
        scan.BSSID = "aa:bb:cc:00:11:99";
        scan.SSID = "neighbour";
        scan.level = -61;
        scan.frequency = 2437;
        shadowOf(wifi).setScanResults(Collections.singletonList(scan));

        // What WorkManager's start-up provider does in the app (the process named: with this manifest
        // Robolectric leaves ApplicationInfo.processName unset).
        Configuration configuration = new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("bradania.sdk.server");
        System.clearProperty("bradania.sdk.wifiscan");
    }

    /** Downloads the device config as BradaniaSDK.WifiCare and WifiCareConfigWorker do; returns the code. */
    private int downloadSettings(AtomicReference<Settings> settings) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicInteger code = new AtomicInteger();
        WifiCareWorker.downloadSettings(app, (downloaded, status) -> {
            settings.set(downloaded);
            code.set(status);
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return code.get();
    }

    /** Waits for the work with this tag to finish. */
    private WorkInfo.State finished(String tag) throws Exception {
        long deadline = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
            if (!infos.isEmpty() && infos.get(0).getState().isFinished()) return infos.get(0).getState();
            Thread.sleep(200);
        }
        throw new AssertionError(tag + " did not finish");
    }

    /** Sends the Wi-Fi care alarm and waits for the worker it queues. */
    private WorkInfo.State fireAlarm() throws Exception {
        app.sendBroadcast(new Intent("com.bradania.android.action.ALARM_WIFI_CARE").setPackage(app.getPackageName()));
        return finished("WifiCareWorker_ONE_TIME");
    }

    @Test
    public void alarmRunsWorkerThatScansTestsAndUploads() throws Exception {
        assertEquals(200, downloadSettings(new AtomicReference<>()));
        String deviceId = NetworkUtils.getCustomerDeviceId(app);

        assertEquals(WorkInfo.State.SUCCEEDED, fireAlarm());

        JsonObject sent = null;
        for (JsonObject result : WifiCareHandler.results()) {
            if (result.get("UniqueID").getAsString().equals(deviceId)) sent = result;
        }
        assertNotNull(sent);
        assertEquals(app.getPackageName(), sent.get("AppID").getAsString());
        JsonObject result = sent.getAsJsonObject("Result");
        assertEquals("aa:bb:cc:00:11:99", result.getAsJsonArray("wifiNetwork").get(0).getAsJsonObject().get("BSSID").getAsString());
        JsonObject speed = result.getAsJsonObject("wifiTestResult");
        assertTrue(speed.get("downloadedBytes").getAsLong() > 0);
        assertTrue(speed.get("downloadSpeed").getAsDouble() > 0);
    }

    @Test
    public void accessPointOffTheListIsNotTested() throws Exception {
        assertEquals(200, downloadSettings(new AtomicReference<>()));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("aa:bb:cc:00:11:99");
        shadowOf(wifi).setConnectionInfo(info);

        int sent = WifiCareHandler.results().size();

        assertEquals(WorkInfo.State.SUCCEEDED, fireAlarm());

        assertEquals(sent, WifiCareHandler.results().size());
    }

    @Test
    public void failedUploadIsStoredAsResult() throws Exception {
        assertEquals(200, downloadSettings(new AtomicReference<>()));
        server.stop();

        assertEquals(WorkInfo.State.SUCCEEDED, fireAlarm());

        try (Cursor rows = AppDatabase.getInstance(app).getOpenHelper().getReadableDatabase()
                .query("SELECT type, data FROM ResultEntity")) {
            assertTrue(rows.moveToLast());
            assertEquals("wifiCare", rows.getString(0));
            JsonObject stored = new Gson().fromJson(rows.getString(1), JsonObject.class);
            assertEquals(NetworkUtils.getCustomerDeviceId(app), stored.get("UniqueID").getAsString());
            assertTrue(stored.has("ResultJSON"));
        }
        server = LocalServer.start(0);
    }

    @Test
    public void settingsUploadThenDownloadComeBackAndSetTheAlarm() throws Exception {
        Settings settings = new Settings();
        settings.setWifiCareScan(true);
        settings.setWifiCareScanFrequency(60);
        CountDownLatch uploaded = new CountDownLatch(1);
        AtomicInteger uploadCode = new AtomicInteger();
        WifiCareWorker.uploadSettings(app, settings, (code, body) -> {
            uploadCode.set(code);
            uploaded.countDown();
        });
        assertTrue(uploaded.await(20, TimeUnit.SECONDS));
        assertEquals(200, uploadCode.get());

        AtomicReference<Settings> downloaded = new AtomicReference<>();
        assertEquals(200, downloadSettings(downloaded));
        assertEquals(60, (int) downloaded.get().getWifiCareScanFrequency());

        DeviceConfig stored = new Gson().fromJson(app.getSharedPreferences("bradania_sdk_settings", Context.MODE_PRIVATE)
                .getString("wifiCareDeviceConfig", null), DeviceConfig.class);
        assertTrue(stored.getBSSIDs().contains("AA:BB:CC:00:11:22"));
        assertTrue(System.currentTimeMillis() - stored.getTimestamp() < 60000);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(TimeUnit.MINUTES.toMillis(60), shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void configWorkerStoresTheConfigWithItsTimeAndSetsTheAlarm() throws Exception {
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(WifiCareConfigWorker.class).addTag("config").build());
        assertEquals(WorkInfo.State.SUCCEEDED, finished("config"));

        DeviceConfig stored = new Gson().fromJson(app.getSharedPreferences("bradania_sdk_settings", Context.MODE_PRIVATE)
                .getString("wifiCareDeviceConfig", null), DeviceConfig.class);
        assertTrue(stored.getSettings().getWifiCareScan());
        assertTrue(System.currentTimeMillis() - stored.getTimestamp() < 60000);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(TimeUnit.MINUTES.toMillis(30), shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void stateBroadcastRecordsTheCollectionStart() {
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent("com.bradania.android.sdk.STATE").setPackage(app.getPackageName()).putExtra("state", "ARE"));
        shadowOf(Looper.getMainLooper()).idle();
        android.content.SharedPreferences prefs = app.getSharedPreferences("bradania_sdk_settings", Context.MODE_PRIVATE);
        assertEquals(0L, prefs.getLong("wifiCareCollectStartTime", 0L));

        app.sendBroadcast(new Intent("com.bradania.android.sdk.STATE").setPackage(app.getPackageName()).putExtra("state", "CW_START"));
        shadowOf(Looper.getMainLooper()).idle();
        long start = prefs.getLong("wifiCareCollectStartTime", 0L);
        assertTrue(start >= before && start <= System.currentTimeMillis());
    }
}
