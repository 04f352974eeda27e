/*
 * Holds one process-wide instance with one HttpClient, an OkHttpNetClient. It offers two POST
 * calls that send a caller-supplied body to fixed endpoints. Double-checked locking on the
 * volatile field lets concurrent first calls build at most one NetHelper.
 */
package net;

public class NetHelper {
    private static volatile NetHelper instance;
    private HttpClient client = new OkHttpNetClient();

    private NetHelper() {
    }

    public static NetHelper getInstance() {
        if (instance == null) {
            synchronized (NetHelper.class) {
                if (instance == null) {
                    instance = new NetHelper();
                }
            }
        }
        return instance;
    }

    public NetResponse geolocate(String body) {
        // Passes null params, so the URL is used unchanged.
        return this.client.post("https://location.services.mozilla.com/v1/geolocate?key=test", null, body);
    }

    /** The logger host is read from the system property "bradania.sdk.logger" (a run points it here). */
    public NetResponse logDebug(String str) {
        // Falls back to the default host when the property is unset, then appends the path.
        return this.client.post(System.getProperty("bradania.sdk.logger", "https://logger.example") + "/logDbg", null, str);
    }
}
