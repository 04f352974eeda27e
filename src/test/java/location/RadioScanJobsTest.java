package location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import app.baro.BaroReader;
import app.baro.BaroReading;
import app.config2.LocationFix;
import app.config2.XpsConfig;
import app.context.AndroidFactory;
import app.diagnostics.Logger2;
import app.remote.LocationXmlWriter;
import app.scan.StationaryDetector;
import app.scan2.ScanSet;
import app.scheduler.HandlerExecutor;
import app.scheduler.TaskExecutor;
import app.wifi.NetworkScanResult;
import cell.CellMeasurement;
import cell.LteCellIdentity;
import gnss.LocationProvider;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.WifiScanResultBuilder;

/**
 * The engine's scanners read Robolectric's device (Wi-Fi, telephony, location and pressure sensor)
 * into the scan set and the location request XML. The scanner is built as the engine's
 * LocationWrapper builds it for XpsClient; this starts behind the API key check.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScanJobsTest {
    private Application app;
    private AndroidFactory context;
    private LocationScanner scanner;
    private final LinkedBlockingQueue<String> changes = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        context = new AndroidFactory(app);
        XpsConfig.registerListener(context);
        Logger2.init(context);
    }

    /** Opens the scanner as a request does, scanning every source with the given GPS period. */
    private void startScanner() throws Exception {
        onHandler(() -> {
            scanner = new LocationScanner(context, new ScanController() {
                @Override
                public void setAvailability(boolean wifi, boolean cell) {
                }

                @Override
                public void onSourceChange(boolean wifi, boolean cell, boolean gps) {
                    changes.add(wifi ? "wifi" : cell ? "cell" : "gps");
                }
            }, TaskExecutor.getInstance(), new StationaryDetector(), false);
            scanner.open();
            scanner.setEnabled(true);
            scanner.configure(30000, 30000, 1000, false);
            return null;
        });
    }

    private static <T> T onHandler(Callable<T> task) throws Exception {
        return HandlerExecutor.submit(task).get(5, TimeUnit.SECONDS);
    }

    /** Waits for the scanner to report the source, delivering broadcasts on the main thread. */
    private void awaitChange(String source) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            String change = changes.poll(10, TimeUnit.MILLISECONDS);
            if (source.equals(change)) {
                return;
            }
        }
        throw new AssertionError("no " + source + " reading");
    }

    private ScanSet scanData() throws Exception {
        return onHandler(() -> scanner.getScanData());
    }

    private static String requestXml(ScanSet scan) {
        return LocationXmlWriter.buildLocationRequest(null, scan, null, null, null,
                System.currentTimeMillis(), 0, false);
    }

    private void readLteCell() throws Exception {
        readLteCell(77, 5230);
    }

    private void readLteCell(int pci, int earfcn) throws Exception {
        CellInfo cell = CellInfoLteBuilder.newBuilder()
                .setRegistered(true)
                .setTimeStampNanos(SystemClock.elapsedRealtimeNanos())
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260")
                        .setCi(123456).setTac(4321).setPci(pci).setEarfcn(earfcn).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95)
                        .setRsrq(-10).setRssnr(12).setCqi(9).setTimingAdvance(3).build())
                .build();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setAllCellInfo(Collections.singletonList(cell));
        startScanner();
        awaitChange("cell");
    }

    @Test
    public void wifiScanReachesScanSetAndRequest() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Arrays.asList(
                new WifiScanResultBuilder().setBssid("00:11:22:33:44:55").setSsid("\"home\"")
                        .setRssi(-61).setFrequency(2437).setCapabilities("[WPA2-PSK-CCMP][ESS]").build(),
                new WifiScanResultBuilder().setBssid("66:77:88:99:aa:bb").setSsid("\"adhoc\"")
                        .setRssi(-70).setFrequency(2412).setCapabilities("[IBSS]").build()));

        startScanner();
        awaitChange("wifi");

        ScanSet scan = scanData();
        assertEquals(1, scan.getWifis().size());
        NetworkScanResult ap = scan.getWifis().get(0);
        assertEquals("001122334455", ap.getBssid().toString());
        assertEquals(-61, ap.getPrimaryChannel());
        assertEquals(2437, ap.getCenterChannel());
        assertTrue(requestXml(scan), requestXml(scan).contains(
                "<access-point><mac>001122334455</mac><ssid>home</ssid><signal-strength>-61</signal-strength>"));
    }

    @Test
    public void cellReadReachesScanSetAndRequest() throws Exception {
        readLteCell();

        ScanSet scan = scanData();
        assertEquals(1, scan.getCells().size());
        CellMeasurement cell = scan.getCells().get(0);
        LteCellIdentity identity = (LteCellIdentity) cell.getCellIdentity();
        assertEquals(310, identity.getPlmn().getMcc());
        assertEquals(260, identity.getPlmn().getMnc());
        assertEquals(123456, identity.getCi());
        assertEquals(77, identity.getPci());
        String xml = requestXml(scan);
        assertTrue(xml, xml.contains("<lte-tower><mcc>310</mcc><mnc>260</mnc><tac>4321</tac><eucid>123456</eucid><pci>77</pci><rsrp>-95</rsrp>"));
    }

    @Test
    public void cellOnChannelZeroWithPciZeroKeepsBothInTheRequest() throws Exception {
        readLteCell(0, 0);

        String xml = requestXml(scanData());
        assertTrue(xml, xml.contains("<pci>0</pci>"));
        assertTrue(xml, xml.contains("<earfcn>0</earfcn>"));
    }

    @Test
    public void gpsFixReachesScanSetAndRequestBesideACell() throws Exception {
        readLteCell();

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(42.3601);
        location.setLongitude(-71.0589);
        location.setAccuracy(6);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        location.setExtras(extras);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        awaitChange("gps");

        ScanSet scan = scanData();
        LocationFix fix = scan.getPrimaryGps();
        assertEquals(42.3601, fix.getLatitude(), 1e-9);
        assertEquals(7, fix.getSatelliteCount());
        assertEquals(1, scan.getGps().size());
        String xml = requestXml(scan);
        assertTrue(xml, xml.contains("<latitude>42.3601</latitude><longitude>-71.0589</longitude><hpe>6</hpe>"));
    }

    @Test
    public void pressureMedianReachesScanSetAndRequest() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(pressure);
        LinkedBlockingQueue<BaroReading> readings = new LinkedBlockingQueue<>();
        // built as the altitude provider builds it
        BaroReader reader = new BaroReader(context, readings::add, TaskExecutor.getInstance());
        reader.start(1000);

        float[] hectopascals = {1013.25f, 1012.0f, 1013.75f};
        for (int i = 0; i < hectopascals.length; i++) {
            if (i == hectopascals.length - 1) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
            }
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(pressure).setValues(new float[] {hectopascals[i]})
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
        BaroReading reading = readings.poll(5, TimeUnit.SECONDS);
        reader.stop();

        // the median, not the mean, of the window
        assertEquals(1013.25, reading.pressure, 1e-9);
        ScanSet scan = new ScanSet(Collections.<NetworkScanResult>emptyList(),
                Collections.<CellMeasurement>emptyList(), Collections.<LocationFix>emptyList(), reading);
        assertEquals(reading, scan.getBaro());
        assertTrue(requestXml(scan), requestXml(scan).contains("<barometric-reading><pressure>1013.25</pressure>"));
    }

    @Test
    public void wifiAndCellFollowTheNetworkProviderAndGpsTheGpsProvider() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        startScanner();
        assertFalse(onHandler(() -> scanner.isWifiAvailable()));
        assertFalse(onHandler(() -> scanner.isCellAvailable()));
        assertTrue(onHandler(() -> scanner.isGpsAvailable()));

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app.sendBroadcast(new android.content.Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        long end = System.currentTimeMillis() + 5000;
        while (!onHandler(() -> scanner.isWifiAvailable()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(onHandler(() -> scanner.isWifiAvailable()));
        assertTrue(onHandler(() -> scanner.isCellAvailable()));
    }

    @Test
    public void mockGpsFixesAreRefusedUnlessTrusted() throws Exception {
        List<LocationFix> seen = new CopyOnWriteArrayList<>();
        // created as GpsAdapter creates it
        LocationProvider gps = LocationProvider.create(context, "GPS");
        gps.setListener(item -> seen.add(((LocationProvider) item).getStatus()));
        onHandler(() -> {
            gps.setMinTimeMillis(1000);
            return null;
        });

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location mock = new Location(LocationManager.GPS_PROVIDER);
        mock.setLatitude(1.5);
        mock.setLongitude(1.5);
        mock.setMock(true);
        Location real = new Location(LocationManager.GPS_PROVIDER);
        real.setLatitude(42.3601);
        real.setLongitude(-71.0589);
        mock.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(mock);
        // a second fix within the requested period would not be delivered
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        real.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(real);
        long end = System.currentTimeMillis() + 5000;
        while (seen.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        onHandler(() -> null);
        assertEquals(1, seen.size());
        assertEquals(42.3601, seen.get(0).getLatitude(), 1e-9);
        gps.halt();
    }

    @Test
    public void noPressureSensorLeavesTheReaderUnavailable() {
        BaroReader reader = new BaroReader(context, reading -> { }, TaskExecutor.getInstance());
        assertFalse(reader.isAvailable());
    }
}
