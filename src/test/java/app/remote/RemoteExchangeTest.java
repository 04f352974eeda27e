package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import app.baro.AltitudeListener;
import app.baro.BaroAltitudeClient;
import app.baro.BaroBias;
import app.baro.BaroReading;
import app.config2.Address3;
import app.config2.LocationFix;
import app.config2.WpsStatus;
import app.config2.XpsClient;
import app.context.AndroidFactory;
import app.context.Context2;
import app.geo.CollectionUtils;
import app.geo.Listenable;
import app.net.RestClient;
import app.prefs.Preferences;
import app.scan2.ScanSet;
import app.scheduler.TaskExecutor;
import app.server.ServerInfo;
import app.time.Timestamp;
import app.wifi.MacAddress2;
import app.wifi.NetworkScanResult;
import cell.CellMeasurement;
import cell.GsmCellIdentity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import stubs.server.LocalServer;
import tiling.cache.IndexedSnapshotCache;
import tiling.cache.ScanCache;
import tiling.cache.TileInfo;
import tiling.cache.TileInfo.RadioType;
import tiling.cache.TilingCallback;
import tiling.cache.TilingClient;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The engine's exchanges with its server, begun behind the key check (an API key already accepted
 * by setKey), against the stand-in server from stubs/ on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteExchangeTest {

    private LocalServer server;
    private Context2 context;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0);
        RestClient.setServerUrl(server.baseUrl() + "/wps2");
        context = new AndroidFactory(RuntimeEnvironment.getApplication());
        AuthManager.init(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static NetworkScanResult ap(String mac, int rssi) {
        return new NetworkScanResult(new MacAddress2(mac), rssi, System.currentTimeMillis(), Timestamp.now(),
                "net", 2412, 20, false);
    }

    private static List<NetworkScanResult> knownAps() {
        return Arrays.asList(ap("00:24:A5:11:22:01", -50), ap("00:24:A5:11:22:02", -60),
                ap("00:24:A5:11:22:03", -70));
    }

    /** Builds the remote locator as AbstractWps does and runs one scan through it. */
    private static final class Locator {
        final PeriodicRemoteLocation remote;
        final BlockingQueue<Listenable> ready = new ArrayBlockingQueue<>(4);

        Locator(Context2 context) {
            remote = new PeriodicRemoteLocation(context, new LocationRemote(new ScanCache()),
                    TaskExecutor.getInstance());
        }

        RemoteResult locate(ScanSet scan, int iteration) {
            return remote.locate(scan, true, iteration, iteration, Address3.NO_ADDRESS, ready::add);
        }

        /** The network session is scheduled and starts, the request goes out and its answer is collected. */
        RemoteResult send() throws InterruptedException {
            remote.startSessionIfScheduled();
            Listenable item = ready.poll(20, TimeUnit.SECONDS);
            assertNotNull("no answer from the remote request", item);
            return remote.resolveLocation(Collections.singletonList(item));
        }
    }

    @Test
    public void knownScanGetsServerFixAndRepeatIsAnsweredFromCache() throws Exception {
        AuthManager.setApiKey("test-key-location");
        Locator locator = new Locator(context);
        ScanSet scan = new ScanSet(knownAps());

        RemoteResult first = locator.locate(scan, 0);
        assertEquals(WpsStatus.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, first.status);
        assertTrue(locator.remote.hasScheduledRequest());

        RemoteResult result = locator.send();
        assertEquals(WpsStatus.WPS_OK, result.status);
        LocationFix fix = result.location;
        assertEquals("skyhook_network", fix.getProvider());
        assertTrue(fix.isSkyhookNetworkProvider());
        assertEquals(3, fix.getApCount());
        // weights 10^2.5, 10^2, 10^1.5 over the three known APs; spread plus mean radius
        assertEquals(42.360131, fix.getLatitude(), 1e-6);
        assertEquals(-71.058768, fix.getLongitude(), 1e-6);
        assertEquals(51, fix.getHorizontalAccuracy());

        RemoteResult again = locator.locate(new ScanSet(knownAps()), 1);
        assertEquals(WpsStatus.WPS_OK, again.status);
        assertEquals("skyhook_cached", again.location.getProvider());
        assertEquals(fix.getLatitude(), again.location.getLatitude(), 1e-9);
        assertEquals(51, again.location.getHorizontalAccuracy());
        assertFalse(locator.remote.hasScheduledRequest());
    }

    @Test
    public void cacheKeysMatchOnlyWhenEqualAndAGpsTrackEndsWithItsSuffix() {
        // the cache matches a scan by its sorted LAC keys, ScanSet.isSameAs a GPS track by its suffix
        assertEquals(0, CollectionUtils.compareNaturalOrder(Arrays.asList(1, 2), Arrays.asList(1, 2)));
        assertNotEquals(0, CollectionUtils.compareNaturalOrder(Arrays.asList(1, 2), Arrays.asList(3, 4)));
        assertTrue(CollectionUtils.hasSuffix(Arrays.asList(1, 2, 3), Arrays.asList(2, 3), Comparator.naturalOrder()));
        assertFalse(CollectionUtils.hasSuffix(Arrays.asList(3), Arrays.asList(2, 3), Comparator.naturalOrder()));
        // an AP read without a scan's identity equals the same BSSID read in a scan: one key in a hash set
        NetworkScanResult unscanned = new NetworkScanResult(new MacAddress2("00:24:A5:11:22:01"), -50, 0L, null, "net", 2412, 20, false);
        assertEquals(1, new HashSet<>(Arrays.asList(unscanned, ap("00:24:A5:11:22:01", -50))).size());
    }

    @Test
    public void unknownScanGetsServerErrorAndIsNotAskedAgain() throws Exception {
        AuthManager.setApiKey("test-key-unknown");
        Locator locator = new Locator(context);
        List<NetworkScanResult> unknown = Arrays.asList(ap("02:00:00:00:00:01", -55),
                ap("02:00:00:00:00:02", -65));

        locator.locate(new ScanSet(unknown), 0);
        RemoteResult result = locator.send();
        assertEquals(WpsStatus.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, result.status);
        assertNull(result.location);

        // the no-location is cached: the same scan schedules no second request
        locator.locate(new ScanSet(unknown), 1);
        assertFalse(locator.remote.hasScheduledRequest());
    }

    @Test
    public void knownCellsLocateWhenNoApIsKnown() throws Exception {
        AuthManager.setApiKey("test-key-cell");
        Locator locator = new Locator(context);
        // created as the cell adapter creates it: (mcc, mnc, cid, lac, bsic, arfcn)
        CellMeasurement gsm = new CellMeasurement(GsmCellIdentity.createIfValid(310, 410, 40211, 2301, -1, -1),
                -1, -75, System.currentTimeMillis(), Timestamp.now(), true);

        locator.locate(new ScanSet(Collections.emptyList(), Collections.singletonList(gsm)), 0);
        RemoteResult result = locator.send();
        assertEquals(WpsStatus.WPS_OK, result.status);
        assertEquals(1, result.location.getCellCount());
        assertEquals(42.361, result.location.getLatitude(), 1e-6);
        assertEquals(900, result.location.getHorizontalAccuracy());
    }

    @Test
    public void unauthorizedAnswerStartsBackOff() throws Exception {
        AuthManager.setApiKey("test-key-refused");
        LocationDeterminationRemote remote = new LocationDeterminationRemote(null);
        ScanSet scan = new ScanSet(knownAps());
        BlockingQueue<Listenable> ready = new ArrayBlockingQueue<>(1);

        // the key header is lost on the way: the server answers 401
        RestClient.removeHeader("Skyhook-Auth-Key");
        try {
            assertEquals(WpsStatus.WPS_ERROR_UNAUTHORIZED,
                    remote.submit(Address3.NO_ADDRESS, scan, false, ready::add).get(20, TimeUnit.SECONDS).first);
        } finally {
            RestClient.setHeader("Skyhook-Auth-Key", "test-key-refused");
        }
        // with the header back the server would answer, but the key is backing off: nothing is sent
        assertEquals(WpsStatus.WPS_ERROR_SERVER_UNAVAILABLE,
                remote.submit(Address3.NO_ADDRESS, scan, false, ready::add).get(20, TimeUnit.SECONDS).first);
    }

    @Test
    public void sysInfoReadsServerVersions() {
        ServerInfo info = SysInfo.fetchSysInfo();
        assertEquals("OK", info.status);
        assertEquals(server.baseUrl() + "/wps2", info.endpoint);
        assertEquals("stub-wps-1", info.serverVersion);
        assertEquals(Integer.valueOf(8), info.dbBeaconsVersion);
        assertEquals("2026-12-01", info.dbBeaconsDate);
    }

    @Test
    public void baroCalibrationUploadGetsBiasFromTiling() throws Exception {
        AuthManager.setApiKey("test-key-calibration");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(pressure);
        new XpsClient(app); // the engine as the app builds it
        Preferences store = Preferences.create(context);
        store.open("baro:");

        // a GPS fix that another app caused reaches the passive provider
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(42.3601);
        gps.setLongitude(-71.0589);
        gps.setAltitude(110.9);
        gps.setVerticalAccuracyMeters(3);
        gps.setAccuracy(5);
        gps.setTime(System.currentTimeMillis());
        gps.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        gps.setExtras(extras);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
        // while pressure readings come in
        for (int i = 0; i < 100 && store.getLong("interval") == null; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure)
                    .setValues(new float[] {1003.0f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            ShadowSystemClock.advanceBy(Duration.ofMillis(250));
            Thread.sleep(200);
        }
        // the bias from the tiling exchange is kept in its store:
        // 1003 hPa read at 110.9 m puts the sea-level pressure 3.04 hPa above the standard one
        assertEquals(Long.valueOf(1), store.getLong("generation"));
        assertEquals(3.04, store.getDouble("bias"), 0.01);
        assertEquals(Long.valueOf(3600), store.getLong("interval"));
    }

    @Test
    public void tilingAnswersCoveringTilesAndMaxRqSize() throws Exception {
        AuthManager.setApiKey("test-key-tiling");
        ScanSet scan = new ScanSet(knownAps());
        IndexedSnapshotCache snapshot = new IndexedSnapshotCache(100);
        snapshot.put(scan);
        BlockingQueue<Object> received = new ArrayBlockingQueue<>(1);
        BlockingQueue<Integer> maxSize = new ArrayBlockingQueue<>(1);
        TilingCallback callback = new TilingCallback() {
            public void onMaxRqSize(int maxByteCount) { maxSize.add(maxByteCount); }
            public void onMaxRqSizeMissing() { maxSize.add(-1); }
            public void onTilesReceived(List<TileInfo> fullOnly, List<TileInfo> partialsOnly, boolean replace,
                    List<TileInfo> cellularReceived, BaroBias baroBias, Set<RadioType> radioTypes) {
                received.add(fullOnly);
            }
            public void onError(int statusCode, String reason) { received.add(statusCode + " " + reason); }
        };

        assertTrue(new TilingClient(100, 100, "meta", null, callback)
                .start(snapshot, scan, null, null, EnumSet.of(RadioType.AP), false, false));
        assertEquals(Integer.valueOf(65536), maxSize.poll(20, TimeUnit.SECONDS));
        Object answer = received.poll(20, TimeUnit.SECONDS);
        assertTrue("tiling failed: " + answer, answer instanceof List);
        List<?> tiles = (List<?>) answer;
        assertEquals(1, tiles.size());
        assertTrue(tiles.get(0).toString().contains("14/4952/6060"));
    }

    @Test
    public void baroAltitudeComesFromPressure() throws Exception {
        AuthManager.setApiKey("test-key-baro");
        BlockingQueue<LocationFix> fixes = new ArrayBlockingQueue<>(1);
        BaroAltitudeClient client = new BaroAltitudeClient(TaskExecutor.getInstance(), new AltitudeListener() {
            public void onLocation(LocationFix location, BaroBias newBaroBias) { fixes.add(location); }
            public void onError(String message) { fixes.add(new LocationFix()); }
        });
        BaroReading reading = new BaroReading(1000.0, 0.1, Timestamp.now());
        BaroBias bias = new BaroBias(-2.0, 0.2, 0.0, "{}", Timestamp.now(), 1, null);

        client.requestLocation(new ScanSet(knownAps(), Collections.emptyList(), Collections.emptyList(), reading),
                bias, Collections.emptyList(), Collections.emptyList(), false, Collections.emptyMap());
        LocationFix fix = fixes.poll(20, TimeUnit.SECONDS);
        assertNotNull(fix);
        assertEquals(3, fix.getApCount());
        // sea level 1011.25 hPa (the bias sent), 1000 hPa read: 94.3 m
        assertEquals(94.3, fix.getAltitude(), 0.1);
    }
}
