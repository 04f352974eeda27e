package speedtest.akamai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupData;
import com.bradania.android.sdk.Workers.AkamaiWorker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.config.Config;
import app.probe2.NetworkUtils;
import app.probe2.ProbeCommands;
import app.util.SettingsStore;
import stubs.udp.EchoServer;

/**
 * The AKAMAI command: AkamaiWorker runs the latency test against the stand-in echo server (UDP or
 * TCP) and posts its record to /loga; after four refused posts the record is kept as a logA row.
 */
@RunWith(RobolectricTestRunner.class)
public class AkamaiWorkerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    private volatile int status = 200;
    private HttpServer server;
    private EchoServer echo;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/loga", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                posts.add(body.toString(StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("bradania.sdk.server", "http://127.0.0.1:" + server.getAddress().getPort());
        echo = EchoServer.start(0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location("gps");
        fix.setLatitude(45.07);
        fix.setLongitude(7.68);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        SettingsStore.getInstance(app).saveLocation(fix);
        // The config the command came with (the test's record goes out with it).
        SettingsStore.getInstance(app).saveConfig(new Config());
        // WorkManager as on a device, for this test's application: started by the start-up provider and
        // running work in the default process, which is named after the package.
        app.getApplicationInfo().processName = app.getPackageName();
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
        echo.stop();
        System.clearProperty("bradania.sdk.server");
    }

    private boolean akamaiWorkFinished() throws Exception {
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(AkamaiWorker.class.getName()).get()) {
            if (!info.getState().isFinished()) return false;
        }
        return true;
    }

    /** Schedules the test as the AKAMAI command does and waits until its worker ends and `posts` holds that many bodies. */
    private void runAkamai(String protocol, int expectedPosts) throws Exception {
        assertEquals("|AKAMAI=Scheduled", ProbeCommands.scheduleAkamaiWorker(app, "AKAMAI|protocol=" + protocol
                + "|host=127.0.0.1|port=" + echo.port() + "|testDuration=2|sleep=100"));
        long deadline = System.currentTimeMillis() + 120000;
        while ((posts.size() < expectedPosts || !akamaiWorkFinished()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(expectedPosts, posts.size());
    }

    private static JsonObject testResult(String post) {
        JsonObject body = JsonParser.parseString(post).getAsJsonObject();
        return JsonParser.parseString(NetworkUtils.decompressString(body.get("TestResult").getAsString())).getAsJsonObject();
    }

    /** Every probe sent ("index|sentMs|error|code|rtt") came back without error and with a round-trip time. */
    private static void assertAllEchoed(JsonObject result, String protocol) {
        assertEquals(protocol, result.getAsJsonObject("configuration").get("protocol").getAsString());
        JsonArray messages = result.getAsJsonArray("messages");
        assertTrue(messages.toString(), messages.size() >= 15);
        for (int i = 0; i < messages.size(); i++) {
            String[] fields = messages.get(i).getAsString().split("\\|", -1);
            assertEquals(messages.get(i).getAsString(), "false", fields[2]);
            assertFalse(messages.get(i).getAsString(), fields[4].isEmpty());
        }
    }

    @Test
    public void udpTestResultReachesLoga() throws Exception {
        runAkamai("UDP", 1);
        assertAllEchoed(testResult(posts.get(0)), "UDP");
    }

    @Test
    public void tcpTestResultReachesLoga() throws Exception {
        // flags come as the worker reads them, booleans
        runAkamai("TCP|tcpNoDelay=false|routerPing=false", 1);
        assertAllEchoed(testResult(posts.get(0)), "TCP");
    }

    @Test
    public void afterFourRefusedPostsTheResultIsKeptForTheBackupWorker() throws Exception {
        status = 500;
        runAkamai("UDP", 4);
        for (int retry = 0; retry < 4; retry++) {
            assertEquals(String.valueOf(retry), JsonParser.parseString(posts.get(retry)).getAsJsonObject().get("Retry").getAsString());
        }
        // The row is written after the fourth answer.
        long deadline = System.currentTimeMillis() + 10000;
        List<BackupData> rows = AppDatabase.getInstance(app).backupDataDao().getByName("logA");
        while (rows.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            rows = AppDatabase.getInstance(app).backupDataDao().getByName("logA");
        }
        assertEquals(1, rows.size());
        assertEquals(testResult(posts.get(3)), testResult(rows.get(0).data));
    }
}
