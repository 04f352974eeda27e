package positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.config2.XpsConfig;
import app.context.AndroidFactory;
import app.scan2.ScanSet;
import app.wifi.MacAddress2;
import app.wifi.NetworkScanResult;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** Local positioning files written by the test's own writer and read back through the engine's readers. */
@RunWith(RobolectricTestRunner.class)
public class PositioningFileTest {
    static final String REALM = "test-realm";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static File writeFile(File file) throws Exception {
        return new PositioningFileWriter(REALM, 40.0, -4.0)
                .add("00:11:22:33:44:01", 40.41680, -3.70380, 2, 9)
                .add("00:11:22:33:44:02", 40.41700, -3.70300, 5, 0)
                .add("a4:b1:c2:d3:e4:03", 40.41650, -3.70420, 7, 15)
                .write(file);
    }

    static NetworkScanResult scan(String mac) {
        return new NetworkScanResult(new MacAddress2(mac), 6, 0L, null, "net", 6, 0, false);
    }

    @Test
    public void fileIsReadBackThroughTheReaders() throws Exception {
        LocationProvider file = LocationProvider.create(REALM, writeFile(folder.newFile("aps.wps")).getPath());
        file.load();
        assertTrue(file.isAvailable());

        CellLocation2 ap = file.query(new MacAddress2("a4:b1:c2:d3:e4:03"));
        assertEquals(40.41650, ap.getLatitude(), 1e-4);
        assertEquals(-3.70420, ap.getLongitude(), 1e-4);
        assertEquals(25, (int) ap.getCellRadius());
        assertEquals(15 / 45.0 + 1 / 6.0, ap.getSpeed(), 1e-9);
        assertEquals(40.41700, file.query(new MacAddress2("00:11:22:33:44:02")).getLatitude(), 1e-4);
        assertNull(file.query(new MacAddress2("00:11:22:33:44:99")));
        // the V2 reader holds no user APs
        assertNull(file.queryCell(new MacAddress2("00:11:22:33:44:01")));
    }

    @Test
    public void fileOfAnotherRealmOrFormatOrPastItsExpiryIsRefused() throws Exception {
        File path = writeFile(folder.newFile("aps.wps"));
        try {
            LocationProvider.create("other-realm", path.getPath()).load();
            fail("footer of another realm accepted");
        } catch (FileReadException expected) {
            assertEquals("bad footer", expected.getMessage());
        }
        File other = folder.newFile("bad.wps");
        try (FileOutputStream out = new FileOutputStream(other)) {
            out.write("WPS9 and more".getBytes("US-ASCII"));
        }
        try {
            LocationProvider.create(REALM, other.getPath()).load();
            fail("unknown format accepted");
        } catch (FileReadException expected) {
            assertEquals("unsupported format", expected.getMessage());
        }
        // a WPS3 tile past its expiry day (day 1 after 1970) is refused
        File expired = folder.newFile("expired.wps");
        try (FileOutputStream out = new FileOutputStream(expired)) {
            out.write(new byte[] {'W', 'P', 'S', '3', 1, 0, 0, 0});
        }
        try {
            LocationProvider.create(REALM, expired.getPath()).load();
            fail("expired tile accepted");
        } catch (FileReadException expected) {
            assertEquals("tile is expired", expected.getMessage());
        }
    }

    @Test
    public void determinerLocatesScannedApsFromTheLocalFilesSetting() throws Exception {
        ShadowSystemProperties.override("wps.LocalFiles", writeFile(folder.newFile("aps.wps")).getPath());
        XpsConfig.registerListener(new AndroidFactory(RuntimeEnvironment.getApplication()));
        LocationDeterminer determiner = new LocationDeterminer(null, null, null);
        determiner.setRealm(REALM);

        List<NetworkScanResult> wifis = new ArrayList<>(Arrays.asList(
                scan("00:11:22:33:44:01"), scan("a4:b1:c2:d3:e4:03"), scan("00:11:22:33:44:77")));
        LocationResultSet found = new LocationResultSet();
        found.addLocation(new CellLocation2(new MacAddress2("00:11:22:33:44:02"), 40.417, -3.703, 23, 0.2, null, Location2.Source.HQ));
        determiner.resolveCells(new ScanSet(wifis), found, new ArrayList<CellTower>(), true);

        List<String> located = new ArrayList<>();
        for (CellLocation2 ap : found.getLocations()) {
            located.add(ap.getBssid().toString());
        }
        // the earlier location stays; fillFrom leaves a filled list as it is
        assertEquals(Arrays.asList("001122334402"), located);

        LocationResultSet empty = new LocationResultSet();
        determiner.resolveCells(new ScanSet(wifis), empty, new ArrayList<CellTower>(), true);
        located.clear();
        for (CellLocation2 ap : empty.getLocations()) {
            located.add(ap.getBssid().toString());
        }
        java.util.Collections.sort(located);
        assertEquals(Arrays.asList("001122334401", "A4B1C2D3E403"), located);
    }
}
