package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the measurement SDK's server (config download and result uploads), under /sdk:
 * GET /sdk/config (the config file sdk/config.json, with "{base}" replaced by this server's address),
 * GET /sdk/userLocation (the location of the caller's address, from sdk/ip-locations.txt),
 * POST /sdk/logc, /loga, /logCI, /logS, /logW (a JSON object), /logDbg (gzip+Base64 of a JSON object) and /logPM
 * (gzip+Base64 of a JSON array). Each upload is checked (it parses and carries the keys its log needs): a good one is kept, so runs
 * and tests can see it ({@link #received(String)}), and answered 200; anything else gets 400.
 */
public final class SdkHandler implements HttpHandler {

    private static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<>();

    /** The bodies kept for a log ("logc", "logPM", ...), oldest first (logPM, logDbg: the decoded JSON). */
    public static List<String> received(String log) {
        List<String> list = RECEIVED.get(log);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    public static void clear() {
        RECEIVED.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if ("GET".equals(exchange.getRequestMethod()) && name.equals("config")) {
            LocalServer.send(exchange, 200, "application/json", resource("sdk/config.json").replace("{base}", base));
        } else if ("GET".equals(exchange.getRequestMethod()) && name.equals("userLocation")) {
            LocalServer.send(exchange, 200, "application/json", userLocation(exchange.getRemoteAddress().getAddress().getHostAddress()));
        } else if ("POST".equals(exchange.getRequestMethod()) && name.startsWith("log")) {
            String body = new String(LocalServer.body(exchange), StandardCharsets.UTF_8);
            String kept = check(name, body);
            if (kept == null) {
                System.out.println("SDK server: rejected /" + name + ": " + abbreviate(body));
                LocalServer.send(exchange, 400, "text/plain", "bad " + name);
            } else {
                RECEIVED.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>())).add(kept);
                System.out.println("SDK server: /" + name + " #" + RECEIVED.get(name).size() + ": " + abbreviate(kept));
                LocalServer.send(exchange, 200, "text/plain", "OK");
            }
        } else {
            LocalServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    /** The text to keep, or null when the upload is not what its log takes. */
    private static String check(String name, String body) {
        try {
            if (name.equals("logPM") || name.equals("logDbg")) {
                byte[] zipped = Base64.getMimeDecoder().decode(body.trim());
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                if (name.equals("logPM")) return JsonParser.parseString(body).getAsJsonArray().size() > 0 ? body : null;
            }
            JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonObject() || element.getAsJsonObject().size() == 0) return null;
            JsonObject json = element.getAsJsonObject();
            switch (name) {
                case "logc":
                    return json.has("CommandResult") && json.has("TestID") && json.has("Timestamp") ? body : null;
                case "loga":
                    return json.has("TestResult") ? body : null;
                case "logDbg":
                    return json.has("action") ? body : null;
                default:
                    return body;
            }
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    /** The first line of sdk/ip-locations.txt whose address prefix the caller's address starts with. */
    private static String userLocation(String address) throws IOException {
        for (String line : resource("sdk/ip-locations.txt").split("\n")) {
            String[] cols = line.trim().split("\\s+");
            if (cols.length == 4 && !line.startsWith("#") && address.startsWith(cols[0])) {
                return "{\"lat\":" + cols[1] + ",\"lon\":" + cols[2] + ",\"countryCode\":\"" + cols[3] + "\"}";
            }
        }
        return "{}";
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = SdkHandler.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String abbreviate(String text) {
        return text.length() > 300 ? text.substring(0, 300) + "..." : text;
    }
}
