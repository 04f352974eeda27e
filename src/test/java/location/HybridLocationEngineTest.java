package location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import app.config2.Address3;
import app.config2.ContinueStatus;
import app.config2.LocationFix;
import app.config2.StreetAddressLookup;
import app.config2.WpsStatus;
import app.config2.XpsConfig;
import app.context.AndroidFactory;
import app.context.Context2;
import app.diagnostics.Logger2;
import app.geo.ItemListener;
import app.remote.AuthManager;
import app.remote.LocationRemote;
import app.remote.PeriodicRemoteLocation;
import app.scan.StationaryDetector;
import app.scan2.ScanSet;
import app.scheduler.TaskExecutor;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import positioning.LocationDeterminer;
import positioning.PositioningFileWriter;
import tiling.cache.ScanCache;

/**
 * The engine behind the key check, built as AbstractWps builds it, with the realm a key would give
 * set on the determiner and Wi-Fi scans from the shadow Wi-Fi manager: APs in the local positioning
 * file get a local fix near them; unknown APs fall to the remote cache and the remote request, which
 * without a key is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class HybridLocationEngineTest {
    private static final String REALM = "test-realm";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());

    private static ScanResult ap(String bssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = "net";
        result.level = level;
        result.frequency = 2437;
        result.timestamp = SystemClock.elapsedRealtime() * 1000;
        return result;
    }

    private void locate(String... bssids) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        List<ScanResult> results = new ArrayList<>();
        for (String bssid : bssids) {
            results.add(ap(bssid, -60 - 5 * results.size()));
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        File file = new PositioningFileWriter(REALM, 40.0, -4.0)
                .add("00:11:22:33:44:01", 40.41680, -3.70380, 2, 9)
                .add("10:21:32:43:54:02", 40.41700, -3.70300, 5, 0)
                .add("a4:b1:c2:d3:e4:03", 40.41650, -3.70420, 7, 15)
                .write(folder.newFile("aps.wps"));
        ShadowSystemProperties.override("wps.LocalFiles", file.getPath());

        Context2 context = new AndroidFactory(app);
        XpsConfig.registerListener(context);
        Logger2.init(context);
        AuthManager.init(context);
        ScanCache cache = new ScanCache();
        StationaryDetector stationary = new StationaryDetector();
        TaskExecutor executor = TaskExecutor.getInstance();
        LocationDeterminer determiner = new LocationDeterminer(context, cache, executor);
        determiner.setRealm(REALM);
        // records the requests the engine hands to the remote source
        LocationRemote locationRemote = new LocationRemote(cache) {
            @Override
            public synchronized boolean request(Address3 address, ItemListener callback, ScanSet fingerprint,
                                                int iteration, int scansCompleted, boolean withScore) {
                events.add("remote request");
                return super.request(address, callback, fingerprint, iteration, scansCompleted, withScore);
            }
        };
        PeriodicRemoteLocation remote = new PeriodicRemoteLocation(context, locationRemote, executor);
        LocationWrapper wrapper = new LocationWrapper(context, cache, stationary, determiner, remote, false, true);

        LocationListener2 listener = new LocationListener2() {
            public void onStatus(boolean active) {
            }

            public ContinueStatus onLocation(LocationFix fix) {
                events.add(fix);
                return ContinueStatus.WPS_STOP;
            }

            public ContinueStatus onError(WpsStatus error) {
                events.add(error);
                return ContinueStatus.WPS_STOP;
            }

            public void onComplete() {
                events.add("complete");
            }
        };
        wrapper.request(LocationRequests.createRequest(listener, 0L, new Address3(StreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, false)),
                LocationRequests.getEnabledSources());
        // the engine runs on its own handler thread: each step lets every looper finish what is due,
        // then moves the clock on
        for (int i = 0; i < 400 && !events.contains("complete"); i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    @Test
    public void apsInTheLocalFileGetALocalFixNearThem() throws Exception {
        locate("00:11:22:33:44:01", "10:21:32:43:54:02", "a4:b1:c2:d3:e4:03");
        assertEquals(2, events.size());
        LocationFix fix = (LocationFix) events.get(0);
        assertEquals(40.4168, fix.getLatitude(), 0.001);
        assertEquals(-3.7037, fix.getLongitude(), 0.001);
        assertEquals(3, fix.getApCount());
        assertTrue(fix.getHorizontalAccuracy() > 0 && fix.getHorizontalAccuracy() < 200);
        assertEquals("complete", events.get(1));
    }

    @Test
    public void unknownApsFallToTheRemoteSourceWhichIsRefusedWithoutAKey() throws Exception {
        locate("00:11:22:33:44:91", "10:21:32:43:54:92", "a4:b1:c2:d3:e4:93");
        assertTrue(events.size() >= 3);
        assertEquals("remote request", events.get(0));
        assertEquals(WpsStatus.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, events.get(events.size() - 2));
        assertEquals("complete", events.get(events.size() - 1));
    }
}
