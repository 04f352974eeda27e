package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Stand-in for the hosts that the SDK's probe commands measure (HTTP targets, page loads, speed-test
 * and video servers, the public-IP echo), under /probe:
 * GET /probe/ip (the caller's address), GET /probe/file?size=N (N bytes), POST /probe/upload (reads and
 * counts the body: {"received":N}), GET /probe/page?links=a,b&size=N (an HTML page naming the links,
 * padded to N bytes), GET /probe/targets?count=n&size=N (speed-test targets on this server).
 */
final class ProbeHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = LocalServer.query(exchange);
        switch (path) {
            case "/probe/ip":
                LocalServer.send(exchange, 200, "text/plain", exchange.getRemoteAddress().getAddress().getHostAddress());
                break;
            case "/probe/file":
                sendFile(exchange, Long.parseLong(query.getOrDefault("size", "1048576")));
                break;
            case "/probe/upload": {
                long received = 0;
                byte[] buffer = new byte[64 * 1024];
                try (InputStream in = exchange.getRequestBody()) {
                    int n;
                    while ((n = in.read(buffer)) != -1) received += n;
                }
                LocalServer.send(exchange, 200, "application/json", "{\"received\":" + received + "}");
                break;
            }
            case "/probe/page": {
                StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>Probe page</title></head><body>");
                for (String link : query.getOrDefault("links", "").split(",")) {
                    if (!link.isEmpty()) page.append("<a href=\"").append(link).append("\">").append(link).append("</a>\n");
                }
                page.append("<p>");
                int size = Integer.parseInt(query.getOrDefault("size", "0"));
                while (page.length() < size - 20) page.append("probe ");
                page.append("</p></body></html>");
                LocalServer.send(exchange, 200, "text/html; charset=utf-8", page.toString());
                break;
            }
            case "/probe/targets": {
                String host = exchange.getRequestHeaders().getFirst("Host");
                int count = Integer.parseInt(query.getOrDefault("count", "3"));
                StringBuilder json = new StringBuilder("{\"targets\":[");
                for (int i = 0; i < count; i++) {
                    if (i > 0) json.append(',');
                    json.append("{\"url\":\"http://").append(host).append("/probe/file?size=")
                            .append(query.getOrDefault("size", "26214400")).append("&n=").append(i).append("\"}");
                }
                LocalServer.send(exchange, 200, "application/json", json.append("]}").toString());
                break;
            }
            default:
                LocalServer.send(exchange, 404, "text/plain", "no such probe target: " + path);
        }
    }

    /** Streams size bytes, so a large file costs no memory. */
    private static void sendFile(HttpExchange exchange, long size) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
        byte[] chunk = new byte[64 * 1024];
        for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) (i * 31);
        try (OutputStream out = exchange.getResponseBody()) {
            long left = size;
            while (left > 0) {
                int n = (int) Math.min(chunk.length, left);
                out.write(chunk, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            // the client stopped reading (a timed download ended)
        }
    }
}
