package host;

import stubs.server.LocalServer;

/** Starts the stand-in servers from stubs/ on free loopback ports and points the app's settings at them. */
public final class LocalServers {

    private final LocalServer http;

    private LocalServers(LocalServer http) {
        this.http = http;
    }

    public static LocalServers start() throws Exception {
        LocalServer http = LocalServer.start(0);
        System.out.println("HOST local server: " + http.baseUrl());
        app.net.RestClient.setServerUrl(http.baseUrl() + "/wps2");
        System.setProperty("weather.server", http.baseUrl());
        System.setProperty("bradania.sdk.server", http.baseUrl());
        return new LocalServers(http);
    }

    public void stop() {
        http.stop();
    }
}
