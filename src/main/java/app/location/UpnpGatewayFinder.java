/*
 * Finds UPnP internet gateways on the Wi-Fi network. run multicasts one SSDP M-SEARCH, then for
 * about two seconds gathers replies whose status line is HTTP/1.1 200 and that mention a
 * gateway-related device or service type. It then downloads each distinct description URL. Only
 * routers whose parsed description yields both a control URL and a service type are kept in the
 * devices set. Because devices is filled only inside run, the query methods should be called after
 * the thread has finished. Failures do not throw; each one appends a tagged message to the status
 * string.
 */
package app.location;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import app.model.RouterInfo;
import app.util.NetworkUtils;

/**
 * Discovers UPnP gateway devices on the local network via SSDP and fetches their descriptions.
 */
public class UpnpGatewayFinder extends Thread {

    /**
     * Routers that passed the description check; only fetchDescription adds to it.
     */
    private HashSet<RouterInfo> devices = new HashSet<>();
    private Context context;
    private int port;
    private String ssdpAddress;
    /**
     * Accumulates semicolon-terminated error entries: [UPnPT] for failed preconditions, [UPnPT:0]
     * for discovery failures, [UPnPT:1] for description fetches.
     */
    private String status = "";

    private static String gatewayDeviceType = "urn:schemas-upnp-org:device:InternetGatewayDevice";
    private static String wanIpConnectionType = "urn:schemas-upnp-org:service:WANIPConnection:1";
    private static String wanPppConnectionType = "urn:schemas-upnp-org:service:WANPPPConnection:1";
    private static String commonInterfaceType = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";
    private static String rootDeviceType = "upnp:rootdevice";
    private static int ssdpPort = 1900;

    private String searchRequest;

    public UpnpGatewayFinder(Context context) {
        this.context = context;
        // bradania.ssdp.address / bradania.ssdp.port point the search at another responder (runs and tests).
        this.port = Integer.getInteger("bradania.ssdp.port", ssdpPort);
        this.ssdpAddress = System.getProperty("bradania.ssdp.address", "239.255.255.250");

        // The HOST header stays at the standard multicast address and port even when the
        // properties redirect the packet elsewhere; MX 2 asks responders to reply within two
        // seconds, matching the receive window.
        this.searchRequest = "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:1900\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\n" +
                "ST: ssdp:all\r\n\r\n";
    }

    /**
     * Reads the whole response body, joining lines without separators, and hands it to the router
     * to parse; any I/O or parse error is recorded in status and that router is dropped.
     */
    private void fetchDescription(String url, RouterInfo router) {
        StringBuilder line = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String l1;
            while ((l1 = br.readLine()) != null) {
                line.append(l1);
            }
            router.parseDescription(line.toString());
            if (router.getControlUrl() != null && router.getServiceType() != null)
                devices.add(router);
        } catch (Exception e) {
            status += "[UPnPT:1]" + e.getMessage() + ";";
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    public String getStatus() {
        return status;
    }

    /**
     * Compares the source IP of each router's SSDP reply with the DHCP gateway address of the
     * current Wi-Fi. Returns null when nothing matches or the gateway cannot be read.
     */
    public RouterInfo findDeviceForNetwork(Context context) {
        if (devices == null || devices.isEmpty())
            return null;
        String gatewayIP = WifiUtils.getGatewayIp(context);
        if (gatewayIP == null)
            return null;
        for (RouterInfo r : devices) {
            if (r.getIp().contentEquals(gatewayIP))
                return r;
        }
        return null;
    }

    public HashSet<RouterInfo> getDevices() {
        return devices;
    }

    /**
     * HashSet iteration order is unspecified, so when several routers were found the one returned
     * is arbitrary.
     */
    public RouterInfo getFirstDevice() {
        if (devices != null && !devices.isEmpty()) {
            for (RouterInfo r : devices) {
                return r;
            }
        }
        return null;
    }

    @Override
    public void run() {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            status += "[UPnPT]WifiManager is null;";
            return;
        }
        // Discovery runs only on Wi-Fi; without it the method records why and returns with devices
        // left empty.
        if (!NetworkUtils.isWifiConnected(context)) {
            status += "[UPnPT]No WiFi connection;";
            return;
        }
        DatagramSocket socket = null;
        try {
            InetAddress address = InetAddress.getByName(ssdpAddress);
            socket = new DatagramSocket();
            socket.setReuseAddress(true);
            // The byte count uses the string length, which matches the encoded size because the
            // request is plain ASCII.
            DatagramPacket dgram = new DatagramPacket(searchRequest.getBytes(), searchRequest.length(), address, port);
            socket.send(dgram);
            long timeout = 2000;
            // Each receive blocks for at most two seconds, so the loop below overruns its deadline
            // by no more than one timeout.
            socket.setSoTimeout(2000);

            // Collect SSDP responses until the timeout elapses
            ArrayList<RouterInfo> r = new ArrayList<>();
            long stop = System.currentTimeMillis() + timeout;
            while (System.currentTimeMillis() < stop) {
                // A fresh buffer is used for each datagram; replies longer than 1024 bytes are
                // truncated.
                DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                try {
                    // A timeout leaves the packet unfilled, so it fails the status-line check
                    // below and the loop goes back to test the deadline.
                    socket.receive(p);
                } catch (SocketTimeoutException ignored) {
                }
                String ssdpResponse = new String(p.getData(), 0, p.getLength());
                String firstLine = ssdpResponse.substring(0, 12);
                // Only the first 12 characters are compared, upper-cased, so any 200 reply naming
                // a gateway, WAN connection, common-interface or root-device type is accepted.
                if (firstLine.toUpperCase().equals("HTTP/1.1 200") && (ssdpResponse.contains(gatewayDeviceType) || ssdpResponse.contains(wanIpConnectionType) || ssdpResponse.contains(commonInterfaceType) || ssdpResponse.contains(wanPppConnectionType) || ssdpResponse.contains(rootDeviceType))) {
                    String ip = p.getAddress().getHostAddress();
                    RouterInfo router = new RouterInfo(ip, ssdpResponse);
                    r.add(router);
                }
            }
            // Fetch each device description only once per location URL
            final HashSet<String> routerUrls = new HashSet<>();
            for (RouterInfo router : r) {
                String url = router.getLocation();
                if (!routerUrls.contains(url)) {
                    routerUrls.add(url);
                    fetchDescription(url, router);
                }
            }
        } catch (Throwable e1) {
            // Throwable is caught so that any error, including unchecked ones, ends discovery with
            // a status entry rather than ending the thread abruptly.
            status += "[UPnPT:0]" + e1.getMessage() + ";";
        } finally {
            if (socket != null)
                socket.close();
        }
    }

}
