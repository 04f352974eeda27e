package app.probe2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.location.Location;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.location.ConfigJobHelper;
import app.util.SettingsStore;
import org.json.JSONObject;
import stubs.server.LocalServer;
import stubs.server.SdkHandler;
import stubs.upnp.RouterServer;

/**
 * The probe commands as ProbeCommandsManager.runCommand runs them, one test per command family and
 * the run rules, against the stand-in probe targets of stubs/ on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProbeCommandsTest.RenderingWebView.class)
public class ProbeCommandsTest {

    // one server for the class: the SDK keeps the config (and the upload URL in it) between runs
    private static LocalServer server;
    private static String base;
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.start(0);
        base = server.baseUrl();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("bradania.sdk.server", base + "/sdk");
        // no router answers here: discovery of the router info appended on Wi-Fi ends at once
        System.setProperty("bradania.ssdp.address", "127.0.0.1");
        System.setProperty("bradania.ssdp.port", String.valueOf(closedPort()));
        context = RuntimeEnvironment.getApplication();
        setMobileNetwork(true);
    }

    /** The active network is mobile, at home or roaming. */
    private void setMobileNetwork(boolean home) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        if (home) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @After
    public void tearDown() {
        System.clearProperty("bradania.sdk.server");
        System.clearProperty("bradania.ssdp.address");
        System.clearProperty("bradania.ssdp.port");
    }

    private String run(String commands, long timeLimit) {
        LaunchRequest lr = new LaunchRequest();
        lr.commandId = "test";
        lr.commands = "PROBE|id=test" + commands;
        lr.resultTargets = "";
        lr.timeLimit = timeLimit;
        return ProbeCommandsManager.runCommand(context, lr);
    }

    private static String[] results(String response) {
        return response.split(Pattern.quote("<CMD>"), -1);
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void connectWifi() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = new WifiInfo.Builder().setSsid("probe-net".getBytes()).setBssid("02:00:00:00:01:00").setRssi(-55).setNetworkId(3).build();
        info.setLinkSpeed(300);
        info.setFrequency(5180);
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0b01a8c0;   // 192.168.1.11, little-endian as Android holds it
        dhcp.gateway = 0x0101a8c0;     // 192.168.1.1
        dhcp.netmask = 0x00ffffff;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        ScanResult home = new ScanResult();
        home.SSID = "home";
        home.BSSID = "02:00:00:00:02:00";
        home.level = -60;
        home.frequency = 2412;
        ScanResult cafe = new ScanResult();
        cafe.SSID = "cafe";
        cafe.BSSID = "02:00:00:00:03:00";
        cafe.level = -80;
        cafe.frequency = 5200;
        shadowOf(wifiManager).setScanResults(Arrays.asList(home, cafe));
    }

    @Test
    public void deviceAndNetworkFactsComeFromTheDevice() {
        connectWifi();
        String[] r = results(run("<CMD>WIFIINFO|<CMD>DHCPINFO|<CMD>WIFISCAN|<CMD>SCREENSIZE|<CMD>DEVICEINFO|<CMD>PUBLICIP|<CMD>NETWORKINFO|<CMD>TELEPHONYMANAGER|<CMD>ROUTERINFO|", 0));

        assertEquals(9, r.length);
        assertTrue(r[0], r[0].contains("|SSID=\"probe-net\"|BSSID=02:00:00:00:01:00|RSSI=-55|LinkSpeed=300|Frequency=5180"));
        assertTrue(r[1], r[1].contains("|IpAddress=192.168.1.11|Gateway=192.168.1.1|Netmask=255.255.255.0"));
        assertTrue(r[2], r[2].contains("|WifiCount=2|Wifi=home#02:00:00:00:02:00#-60#2412^cafe#02:00:00:00:03:00#-80#5200"));
        assertTrue(r[3], r[3].matches("\\|Width=\\d+\\|Height=\\d+.*"));
        assertTrue(r[4], r[4].contains("|Model=" + Build.MODEL + "|"));
        // the echo reports the address the request came from
        assertEquals("127.0.0.1", r[5]);
        assertTrue(r[6], r[6].contains("|State=CONNECTED|Connected=true|Roaming=false|") && r[6].endsWith("|ActiveConnection=WIFI"));
        assertTrue(r[7], r[7].contains("|SimState=") && r[7].contains("|NetworkType="));
        // no router answers the UPnP search here
        assertTrue(r[8], r[8].startsWith("|ERROR=RouterNotFound"));
    }

    @Test
    public void reachabilityMeasuresConnectsAndLookups() throws Exception {
        int port = server.port();
        int closed = closedPort();
        String[] r = results(run("<CMD>TCPPING|host=127.0.0.1|port=" + port + "|count=3"
                + "<CMD>TCPCONNECT|host=127.0.0.1|port=" + port
                + "<CMD>TCPCONNECT|host=127.0.0.1|port=" + closed + "|timeout=1000"
                + "<CMD>DN2IP|host=localhost"
                + "<CMD>IP2DN|ip=127.0.0.1", 0));

        assertTrue(r[0], r[0].contains("|Port=" + port + "|") && r[0].contains("|Sent=3|Received=3|"));
        assertTrue(r[1], r[1].contains("|IP=127.0.0.1|Connected=true|ConnectTime="));
        assertTrue(r[2], r[2].contains("|Connected=false|ERROR="));
        assertTrue(r[3], r[3].contains("|IPs=") && r[3].contains("127.0.0.1"));
        assertTrue(r[4], r[4].matches("\\|IP=127\\.0\\.0\\.1\\|Host=[^|]+\\|Time=\\d+"));
    }

    @Test
    public void httpCommandsReportStatusSizesAndBodies() throws Exception {
        String page = base + "/probe/page?links=https://r4---sn-a5m7zu7s.googlevideo.com/videoplayback,https://example.org/x&size=3000";
        String[] r = results(run("<CMD>HTTPGET|url=" + page
                + "<CMD>HTTPGETFULL|url=" + page
                + "<CMD>HTTPGETGGC|url=" + page
                + "<CMD>HTTPPOSTFULL|url=" + base + "/probe/upload|size=5000"
                + "<CMD>HTTPGET|url=" + base + "/probe/nothing", 0));

        String body = fetch(page);
        assertTrue(r[0], r[0].contains("|ResponseCode=200|") && r[0].endsWith("|Size=" + body.length()));
        String full = r[1].substring(r[1].indexOf("|Body=") + 6);
        assertEquals(body, NetworkUtils.decompressString(full));
        assertTrue(r[1], r[1].contains("|ContentType=text/html") && r[1].matches(".*\\|RequestHeadersSize=[1-9]\\d*\\|.*"));
        assertTrue(r[2], r[2].contains("|GGC=r4---sn-a5m7zu7s.googlevideo.com|Count=1|"));
        assertTrue(r[3], r[3].contains("|ResponseCode=200|") && r[3].contains("|SentBytes=5000|"));
        assertEquals("{\"received\":5000}", NetworkUtils.decompressString(r[3].substring(r[3].indexOf("|Body=") + 6)));
        assertTrue(r[4], r[4].contains("|ResponseCode=404|"));
    }

    @Test
    public void pageLoadReportsItsLoadTimeAndUserAgent() throws Exception {
        FutureTask<String> task = new FutureTask<>(() -> run("<CMD>PAGELOADWPTCEF|url=" + base + "/probe/page?size=2000|timeout=20", 0));
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String r = task.get();

        assertTrue(r, r.startsWith("|URL=" + base + "/probe/page?size=2000|"));
        assertTrue(r, r.matches(".*\\|fullyLoaded=\\d+\\|UserAgent=.+"));
    }

    @Test
    public void throughputCommandsMoveDataAndSpeedTestGetsItsStatus() throws Exception {
        String[] r = results(run("<CMD>NETFLIXDLSPEEDTEST|url=" + base + "/probe/targets?count=2&size=2000000|duration=1"
                + "<CMD>SPEEDTESTCLIENT|server=" + base + "/probe|duration=1|threads=1|size=2000000"
                + "<CMD>SPEEDTESTCLIENT|server=http://127.0.0.1:" + closedPort() + "/probe|duration=1"
                + "<CMD>VIDEOTEST|url=" + base + "/probe/file?size={size}|bitrate=1000|segments=3"
                + "<CMD>VIDEOTESTADAPTIVE|url=" + base + "/probe/file?size={size}&kbps={bitrate}|bitrates=200,800|segments=4", 0));

        assertTrue(r[0], r[0].contains("|Targets=2|DLSpeed=") && !r[0].contains("|DLSpeed=0.0|"));
        assertTrue(r[1], r[1].contains("|Download=") && !r[1].contains("|Upload=0.0|") && r[1].endsWith("|TestStatus=OK"));
        assertTrue(r[2], r[2].endsWith("|ERROR=ServerUnreachable|TestStatus=ERROR"));
        // 3 segments of 2 s at 1000 kbps
        assertTrue(r[3], r[3].contains("|Segments=3|StartupDelay=") && r[3].contains("|Bytes=750000|"));
        // starts low, then loopback throughput lets it climb to the top bitrate
        assertTrue(r[4], r[4].endsWith("|BitrateSwitches=1|Bitrates=200,800,800,800"));
    }

    @Test
    public void runRulesJoinSlotsCancelOnTimeLimitAndSkipRoaming() throws Exception {
        // an unknown prefix keeps its (empty) slot between the separators
        String[] r = results(run("<CMD>DEVICEINFO|<CMD>NOSUCHCOMMAND|<CMD>SCREENSIZE|", 0));
        assertEquals(3, r.length);
        assertEquals("", r[1]);
        assertTrue(r[2].startsWith("|Width="));

        // the limit is checked between commands: the first runs, the rest is cancelled
        String cancelled = run("<CMD>HTTPGET|url=" + base + "/probe/file?size=3000000<CMD>DEVICEINFO|", 1);
        assertTrue(cancelled, cancelled.endsWith("|CANCELLED"));
        assertFalse(cancelled, cancelled.contains("|Model="));

        // roaming on a mobile network: nothing runs unless the request allows roaming
        setMobileNetwork(false);
        assertNull(run("<CMD>DEVICEINFO|", 0));
        LaunchRequest lr = new LaunchRequest();
        lr.commandId = "roam";
        lr.commands = "PROBE|id=roam<CMD>DEVICEINFO|";
        lr.resultTargets = "";
        lr.allowRoaming = true;
        assertTrue(ProbeCommandsManager.runCommand(context, lr).contains("|Model="));
    }

    @Test
    public void routerCommandsReadTheRoutersDescriptionAndTraffic() throws Exception {
        connectWifi();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;   // the stand-in router at 127.0.0.1
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        RouterServer router = RouterServer.start(0);
        System.setProperty("bradania.ssdp.port", String.valueOf(router.ssdpPort()));
        try {
            String[] r = results(run("<CMD>ROUTERINFO|<CMD>ROUTERSPEEDTEST|duration=1", 0));

            assertTrue(r[0], r[0].contains("|RouterIP=127.0.0.1|RouterFriendlyName=Stub Router|RouterModelName=Stub Gateway|"));
            // the router's counters grow by 1,250,000 bytes/s received (10 Mbps) and 125,000 sent (1 Mbps)
            Matcher dl = Pattern.compile("\\|RouterDL=([0-9.]+)\\|RouterUL=([0-9.]+)\\|").matcher(r[1]);
            assertTrue(r[1], dl.find());
            assertEquals(r[1], 10, Float.parseFloat(dl.group(1)), 1.5);
            assertEquals(r[1], 1, Float.parseFloat(dl.group(2)), 0.15);
        } finally {
            router.stop();
        }
    }

    @Test
    public void configJobGivesOneResultPerCommandInTheLogCRecord() throws Exception {
        SdkHandler.clear();
        // the store outlives a test's application: a config cached earlier may name another server
        SettingsStore.getInstance(context).setConfigSaveTime(0);
        Location here = new Location("gps");
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        ConfigJobHelper.lastLocation = here;
        LaunchRequest lr = new LaunchRequest();
        lr.commandId = "job";
        lr.commands = "PROBE|id=job<CMD>DEVICEINFO|<CMD>DN2IP|host=localhost<CMD>PAGELOADWPTCEF|url=" + base + "/probe/page|timeout=20";
        lr.resultTargets = "logc";
        FutureTask<String> task = new FutureTask<>(() -> ProbeCommandsManager.runCommand(context, lr));
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ConfigJobHelper.lastLocation = null;

        assertEquals(3, results(task.get()).length);
        List<String> logc = SdkHandler.received("logc");
        assertEquals(1, logc.size());
        JSONObject record = new JSONObject(logc.get(0));
        assertEquals(lr.commands, record.getString("CommandName"));
        String[] r = results(record.getString("CommandResult"));
        assertEquals(3, r.length);
        assertTrue(r[0], r[0].contains("|Model=" + Build.MODEL));
        assertTrue(r[1], r[1].contains("|IPs="));
        // the page's Navigation Timing entry goes to its own field
        assertTrue(r[2], r[2].contains("|TTFB=") && !r[2].contains("PNT"));
        assertEquals("navigation", record.getJSONObject("PNT").getString("entryType"));
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Stands in for the WebView's renderer, which Robolectric lacks: a page load fetches the page
     * and reports start and finish to the client; the page's script reports the timing it measured
     * to the page's JavaScript interface.
     */
    @Implements(WebView.class)
    public static class RenderingWebView extends ShadowWebView {
        @RealObject
        private WebView realView;
        private long started;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (url.startsWith("javascript:")) {
                ((ProbeWebView.JsInterface) getJavascriptInterface("SPEEDCHECKEROBJECT")).SetResult(
                        "|TTFB=" + (System.currentTimeMillis() - started) + "|PNT=[PNT_START]{\"entryType\":\"navigation\"}[PNT_END]");
                return;
            }
            started = System.currentTimeMillis();
            getWebViewClient().onPageStarted(realView, url, null);
            try {
                fetch(url);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            getWebViewClient().onPageFinished(realView, url);
        }
    }
}
