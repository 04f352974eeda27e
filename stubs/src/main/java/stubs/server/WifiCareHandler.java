package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the SDK's Wi-Fi care server and its speed-test file:
 * GET /Customer/GetWifiScanCustomerDeviceConfig?customerDeviceID=ID answers the settings last posted for
 * that device (else scan on, every 30 minutes), the BSSIDs of wificare/bssids.txt and Status 200 (404
 * without an id); POST /Customer/UpdateWifiScanCustomerDeviceConfig keeps a device's Settings; POST
 * /Users.svc/json/InsertWifiScanResults checks and keeps a result (ResultJSON: gzip + Base64 of a JSON
 * object); GET {SDK server}/wifiSpeedTest?size=N (/sdk/wifiSpeedTest) answers N bytes. What is kept is printed and listed by {@link #results()}.
 */
public final class WifiCareHandler implements HttpHandler {

    private static final int MAX_SIZE = 200 * 1024 * 1024;

    private static final List<JsonObject> results = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, JsonObject> settings = new ConcurrentHashMap<>();
    private final List<String> bssids = new ArrayList<>();

    WifiCareHandler() throws IOException {
        try (InputStream in = WifiCareHandler.class.getResourceAsStream("/wificare/bssids.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) bssids.add(line);
            }
        }
    }

    /** The results kept so far (UniqueID, AppID, AppVersion and the decoded Result), oldest first. */
    public static List<JsonObject> results() {
        synchronized (results) {
            return new ArrayList<>(results);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/wifiSpeedTest")) {
                download(exchange);
            } else if (path.equals("/Customer/GetWifiScanCustomerDeviceConfig")) {
                config(exchange);
            } else if (path.equals("/Customer/UpdateWifiScanCustomerDeviceConfig") && isPost(exchange)) {
                update(exchange);
            } else if (path.equals("/Users.svc/json/InsertWifiScanResults") && isPost(exchange)) {
                insert(exchange);
            } else {
                LocalServer.send(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            LocalServer.send(exchange, 400, "text/plain", String.valueOf(e));
        }
    }

    private static boolean isPost(HttpExchange exchange) {
        return exchange.getRequestMethod().equals("POST");
    }

    private void download(HttpExchange exchange) throws IOException {
        String size = LocalServer.query(exchange).get("size");
        int length = Math.min(size == null ? 0 : Integer.parseInt(size), MAX_SIZE);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        byte[] chunk = new byte[64 * 1024];
        try (OutputStream out = exchange.getResponseBody()) {
            for (int left = length; left > 0; left -= chunk.length) {
                out.write(chunk, 0, Math.min(left, chunk.length));
            }
        } catch (IOException e) {
            // the client stopped reading (its time limit)
        }
    }

    private void config(HttpExchange exchange) throws IOException {
        String id = LocalServer.query(exchange).get("customerDeviceID");
        JsonObject answer = new JsonObject();
        if (id == null || id.isEmpty()) {
            answer.addProperty("Status", 404);
        } else {
            JsonObject kept = settings.get(id);
            if (kept == null) {
                kept = new JsonObject();
                kept.addProperty("WifiCareScanFrequency", 30);
                kept.addProperty("WifiCareScan", true);
            }
            answer.add("Settings", kept);
            answer.add("BSSIDs", new Gson().toJsonTree(bssids));
            answer.addProperty("Status", 200);
        }
        LocalServer.send(exchange, 200, "application/json", answer.toString());
    }

    private void update(HttpExchange exchange) throws IOException {
        JsonObject body = JsonParser.parseString(new String(LocalServer.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        String id = body.get("CustomerDeviceID").getAsString();
        JsonObject posted = body.getAsJsonObject("Settings");
        if (id.isEmpty() || posted == null) throw new IllegalArgumentException("CustomerDeviceID and Settings needed");
        settings.put(id, posted);
        System.out.println("WifiCare settings of " + id + ": " + posted);
        LocalServer.send(exchange, 200, "application/json", "{\"Status\":200}");
    }

    private void insert(HttpExchange exchange) throws IOException {
        JsonObject body = JsonParser.parseString(new String(LocalServer.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject kept = new JsonObject();
        if (!body.has("UniqueID")) throw new IllegalArgumentException("UniqueID needed");
        for (String key : new String[] {"AppID", "UniqueID", "AppVersion"}) {
            if (body.has(key)) kept.add(key, body.get(key));
        }
        kept.add("Result", JsonParser.parseString(gunzip(body.get("ResultJSON").getAsString())).getAsJsonObject());
        results.add(kept);
        System.out.println("WifiCare result " + results.size() + ": " + kept);
        LocalServer.send(exchange, 200, "application/json", "{\"Status\":200,\"Count\":" + results.size() + "}");
    }

    private static String gunzip(String base64) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
