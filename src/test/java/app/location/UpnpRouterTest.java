package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import app.model.RouterInfo;
import stubs.upnp.RouterServer;

/** Router discovery (SSDP + description) and its byte counters, against the stand-in router on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UpnpRouterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private RouterServer router;

    @Before
    public void onWifi() throws Exception {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiManager wifi = context.getSystemService(WifiManager.class);
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1 as the DHCP info holds it
        shadowOf(wifi).setDhcpInfo(dhcp);
        router = RouterServer.start(0);
        System.setProperty("bradania.ssdp.address", "127.0.0.1");
        System.setProperty("bradania.ssdp.port", String.valueOf(router.ssdpPort()));
    }

    @After
    public void stop() {
        router.stop();
        System.clearProperty("bradania.ssdp.address");
        System.clearProperty("bradania.ssdp.port");
    }

    @Test
    public void findsTheRouterReadsItsDescriptionAndCountersGiveARate() throws Exception {
        UpnpGatewayFinder finder = new UpnpGatewayFinder(context);
        finder.start();
        finder.join();
        RouterInfo found = finder.findDeviceForNetwork(context);
        assertNotNull(finder.getStatus(), found);
        assertEquals("Stub Router", found.getFriendlyName());
        assertEquals("Stub Gateway", found.getModelName());
        assertEquals(router.descriptionUrl(), found.getLocation());

        final List<Long> sent = new ArrayList<>();
        final List<Long> received = new ArrayList<>();
        UpnpTrafficQuery query = new UpnpTrafficQuery(context, (code, response) -> {
            if (code == 200) sent.add(Long.parseLong((String) response));
            if (code == 100) received.add(Long.parseLong((String) response));
        });
        query.start();
        query.join();
        assertTrue(query.isFinished());
        assertTrue(query.isResultUsable());
        long start = System.currentTimeMillis();
        query.pollTrafficLoop();
        query.pollTrafficLoop();
        long seconds = (System.currentTimeMillis() - start) / 1000;
        assertEquals(2, received.size());
        long receivedRate = (received.get(1) - received.get(0)) / Math.max(1, seconds);
        // One poll round takes about a second, so the counters moved by about a second of traffic.
        assertTrue("received " + received, receivedRate > RouterServer.RECEIVED_BYTES_PER_SECOND / 2);
        assertTrue("sent " + sent, sent.get(1) > sent.get(0));
    }

    @Test
    public void withoutARouterTheQueryReportsNoDevice() throws Exception {
        // Something listens where the search goes, but nothing answers.
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        System.setProperty("bradania.ssdp.port", String.valueOf(silent.getLocalPort()));
        final List<String> errors = new ArrayList<>();
        UpnpTrafficQuery query = new UpnpTrafficQuery(context, (code, response) -> {
            if (code == 300) errors.add((String) response);
        });
        query.start();
        query.join();
        silent.close();
        assertTrue(query.isFinished());
        assertFalse(query.isResultUsable());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("Devices not found"));
    }
}
