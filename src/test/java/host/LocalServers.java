package host;

import stubs.server.LocalServer;
import stubs.udp.EchoServer;
import stubs.udp.PacketLossServer;
import stubs.udp.VoipServer;
import stubs.upnp.RouterServer;

/** Starts the stand-in servers from stubs/ on free loopback ports and points the app's settings at them. */
public final class LocalServers {

    private final LocalServer http;
    private final EchoServer echo;
    private final PacketLossServer packetLoss;
    private final VoipServer voip;
    private final RouterServer router;

    private LocalServers(LocalServer http, EchoServer echo, PacketLossServer packetLoss, VoipServer voip, RouterServer router) {
        this.http = http;
        this.echo = echo;
        this.packetLoss = packetLoss;
        this.voip = voip;
        this.router = router;
    }

    public static LocalServers start() throws Exception {
        LocalServer http = LocalServer.start(0);
        System.out.println("HOST local server: " + http.baseUrl());
        app.net.RestClient.setServerUrl(http.baseUrl() + "/wps2");
        System.setProperty("weather.server", System.getProperty("weather.server", http.baseUrl())); // a given one is kept
        System.setProperty("bradania.sdk.server", http.baseUrl() + "/sdk");
        System.setProperty("bradania.sdk.logger", http.baseUrl() + "/sdk");
        System.setProperty("bradania.sdk.wifiscan", http.baseUrl());
        // The SDK's UDP tests and the router: the settings stand in for the defaults the code names.
        EchoServer echo = EchoServer.start(0);
        System.setProperty("bradania.akamai.host", "127.0.0.1");
        System.setProperty("bradania.akamai.port", String.valueOf(echo.port()));
        PacketLossServer packetLoss = PacketLossServer.start(0, 0);
        VoipServer voip = VoipServer.start(0, 0);
        System.setProperty("bradania.voip.server", "127.0.0.1");
        System.setProperty("bradania.voip.sip.port", String.valueOf(voip.sipPort()));
        System.setProperty("bradania.voip.rtp.port", String.valueOf(voip.rtpPort()));
        RouterServer router = RouterServer.start(0);
        System.setProperty("bradania.ssdp.address", "127.0.0.1");
        System.setProperty("bradania.ssdp.port", String.valueOf(router.ssdpPort()));
        System.out.println("HOST echo (UDP+TCP) 127.0.0.1:" + echo.port() + ", packet loss 127.0.0.1:" + packetLoss.port()
                + ", VoIP SIP " + voip.sipPort() + " RTP " + voip.rtpPort() + ", router SSDP " + router.ssdpPort());
        return new LocalServers(http, echo, packetLoss, voip, router);
    }

    public void stop() {
        http.stop();
        echo.stop();
        packetLoss.stop();
        voip.stop();
        router.stop();
        System.clearProperty("bradania.sdk.wifiscan");
    }
}
