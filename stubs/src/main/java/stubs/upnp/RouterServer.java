package stubs.upnp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Wi-Fi router's UPnP Internet Gateway Device (the SDK's UpnpGatewayFinder and
 * UpnpTrafficQuery), on loopback: an SSDP responder (UDP) that answers an M-SEARCH with the root
 * device, the gateway device and its WAN common-interface service, each pointing at the device
 * description; an HTTP server with that description (/rootDesc.xml) and the WANCommonInterfaceConfig
 * SOAP control (/ctl/CommonIfCfg): GetTotalBytesSent / GetTotalBytesReceived give byte counters
 * that grow with the time since start (sentRate / receivedRate bytes per second, 32-bit as in UPnP).
 * Run: {@code java stubs.upnp.RouterServer [ssdpPort]}.
 */
public final class RouterServer {

    public static final long SENT_BYTES_PER_SECOND = 125_000;
    public static final long RECEIVED_BYTES_PER_SECOND = 1_250_000;

    private static final String COMMON_INTERFACE = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";

    private final DatagramSocket ssdp;
    private final HttpServer http;
    private final long startMillis = System.currentTimeMillis();
    private volatile boolean running = true;

    private RouterServer(DatagramSocket ssdp, HttpServer http) {
        this.ssdp = ssdp;
        this.http = http;
    }

    /** Starts the SSDP responder on 127.0.0.1:ssdpPort (0 = a free port) and the HTTP side on a free port. */
    public static RouterServer start(int ssdpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress(loopback, ssdpPort));
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        RouterServer server = new RouterServer(ssdp, http);
        http.createContext("/rootDesc.xml", server::description);
        http.createContext("/ctl/CommonIfCfg", server::control);
        http.start();
        Thread thread = new Thread(server::serveSsdp, "RouterServer-ssdp");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public int ssdpPort() {
        return ssdp.getLocalPort();
    }

    public String descriptionUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/rootDesc.xml";
    }

    public void stop() {
        running = false;
        ssdp.close();
        http.stop(0);
    }

    public long bytesSent() {
        return (System.currentTimeMillis() - startMillis) * SENT_BYTES_PER_SECOND / 1000 & 0xFFFFFFFFL;
    }

    public long bytesReceived() {
        return (System.currentTimeMillis() - startMillis) * RECEIVED_BYTES_PER_SECOND / 1000 & 0xFFFFFFFFL;
    }

    private void serveSsdp() {
        byte[] buffer = new byte[2048];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!request.startsWith("M-SEARCH") || !request.contains("ssdp:discover")) continue;
                for (String target : new String[]{"upnp:rootdevice", "urn:schemas-upnp-org:device:InternetGatewayDevice:1", COMMON_INTERFACE}) {
                    byte[] reply = ("HTTP/1.1 200 OK\r\n"
                            + "CACHE-CONTROL: max-age=120\r\n"
                            + "ST: " + target + "\r\n"
                            + "USN: uuid:stub-router-0001::" + target + "\r\n"
                            + "EXT:\r\n"
                            + "SERVER: Stub/1.0 UPnP/1.1 RouterServer/1.0\r\n"
                            + "LOCATION: " + descriptionUrl() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private void description(HttpExchange exchange) throws IOException {
        send(exchange, 200, "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device><deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>\n"
                + "<friendlyName>Stub Router</friendlyName><manufacturer>Stub Networks</manufacturer>\n"
                + "<modelName>Stub Gateway</modelName><modelNumber>1.0</modelNumber><UDN>uuid:stub-router-0001</UDN>\n"
                + "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType>\n"
                + "<serviceList><service><serviceType>" + COMMON_INTERFACE + "</serviceType>\n"
                + "<serviceId>urn:upnp-org:serviceId:WANCommonIFC1</serviceId><controlURL>/ctl/CommonIfCfg</controlURL>\n"
                + "<eventSubURL>/evt/CommonIfCfg</eventSubURL><SCPDURL>/WANCfg.xml</SCPDURL></service></serviceList>\n"
                + "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType>\n"
                + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:WANIPConnection:1</serviceType>\n"
                + "<serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId><controlURL>/ctl/IPConn</controlURL>\n"
                + "<eventSubURL>/evt/IPConn</eventSubURL><SCPDURL>/WANIPCn.xml</SCPDURL></service></serviceList>\n"
                + "</device></deviceList></device></deviceList></device></root>\n");
    }

    private void control(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestHeaders().getFirst("SOAPACTION");
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        String name;
        long value;
        if (action != null && action.contains(COMMON_INTERFACE + "#GetTotalBytesSent")) {
            name = "TotalBytesSent";
            value = bytesSent();
        } else if (action != null && action.contains(COMMON_INTERFACE + "#GetTotalBytesReceived")) {
            name = "TotalBytesReceived";
            value = bytesReceived();
        } else {
            send(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                    + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode>"
                    + "<errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault>"));
            return;
        }
        send(exchange, 200, envelope("<u:Get" + name + "Response xmlns:u=\"" + COMMON_INTERFACE + "\"><New" + name + ">"
                + value + "</New" + name + "></u:Get" + name + "Response>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        RouterServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("RouterServer: SSDP on 127.0.0.1:" + server.ssdpPort() + ", description " + server.descriptionUrl());
    }
}
