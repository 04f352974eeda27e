package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the location engine's server (base URL ".../wps2"; the real one can't be reached
 * here). It locates a scan from the beacons it knows (resource wps/beacons.txt): the signal-weighted
 * position of the known access points, else of the known cells, with an accuracy from their spread
 * and radii, or an error when it knows none; it gives an altitude from a barometric reading, answers
 * /tiling from its tile list (wps/tiles.txt) with its MaxRQSize and a barometric bias computed from
 * the GPS and pressure pairs sent, /sysinfo from its own data, and refuses every /registration-token
 * request (it stands in for a licence server). POSTs must carry the client's auth headers.
 */
final class WpsHandler implements HttpHandler {

    static final String SERVER_VERSION = "stub-wps-1";
    private static final double SEA_LEVEL_HPA = 1013.25;
    private static final double EARTH_RADIUS_M = 6371000;

    private final Map<String, double[]> beacons = new HashMap<>();
    private final List<String[]> tiles = new ArrayList<>();
    private String dbDate = "";
    private int maxRqSize;

    WpsHandler() throws IOException {
        for (String[] f : read("wps/beacons.txt")) {
            if (f[0].equals("date")) {
                dbDate = f[1];
            } else {
                int n = f.length;
                String key = String.join(" ", java.util.Arrays.copyOf(f, n - 3)).toUpperCase(Locale.US);
                beacons.put(key, new double[]{Double.parseDouble(f[n - 3]), Double.parseDouble(f[n - 2]),
                        Double.parseDouble(f[n - 1])});
            }
        }
        for (String[] f : read("wps/tiles.txt")) {
            if (f[0].equals("maxrqsize")) maxRqSize = Integer.parseInt(f[1]);
            else tiles.add(f);
        }
    }

    private static List<String[]> read(String resource) throws IOException {
        List<String[]> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WpsHandler.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) lines.add(line.split("\\s+"));
            }
        }
        return lines;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        Headers headers = exchange.getRequestHeaders();
        boolean post = exchange.getRequestMethod().equals("POST");
        switch (path) {
            case "/sysinfo":
                LocalServer.send(exchange, 200, "application/json", String.format(Locale.US,
                        "{\"serverVersion\":\"%s\",\"dbBeaconsVersion\":%d,\"dbBeaconsDate\":\"%s\","
                                + "\"dbIPDate\":\"%s\",\"dbCellRFDBDate\":\"%s\"}",
                        SERVER_VERSION, beacons.size(), dbDate, dbDate, dbDate));
                return;
            case "/registration-token":
                boolean complete = has(headers, "Skyhook-Auth-Key") && has(headers, "Skyhook-SKU")
                        && has(headers, "Skyhook-PID");
                LocalServer.send(exchange, complete ? 401 : 400, "text/plain", "");
                return;
            case "/location":
            case "/location-with-score":
            case "/tiling":
                if (!post) break;
                if (!has(headers, "Skyhook-Auth-Key")) {
                    LocalServer.send(exchange, 401, "text/plain", "");
                    return;
                }
                String type = headers.getFirst("Content-Type");
                if (!has(headers, "Skyhook-Auth-Ver") || type == null || !type.startsWith("text/xml")) {
                    LocalServer.send(exchange, 400, "text/plain", "");
                    return;
                }
                byte[] body = LocalServer.body(exchange);
                if ("gzip".equalsIgnoreCase(headers.getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
                }
                Element root;
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware(true);
                    Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
                    root = doc.getDocumentElement();
                } catch (Exception e) {
                    LocalServer.send(exchange, 400, "text/plain", "bad XML: " + e.getMessage());
                    return;
                }
                if (path.equals("/tiling")) {
                    exchange.getResponseHeaders().set("Skyhook-Control", "MaxRQSize=" + maxRqSize);
                    if (body.length > maxRqSize) {
                        LocalServer.send(exchange, 413, "text/plain", "");
                    } else {
                        LocalServer.send(exchange, 200, "text/xml", tiling(root));
                    }
                } else {
                    LocalServer.send(exchange, 200, "text/xml", location(root));
                }
                return;
            default:
        }
        LocalServer.send(exchange, 404, "text/plain", "");
    }

    private static boolean has(Headers headers, String name) {
        String value = headers.getFirst(name);
        return value != null && !value.trim().isEmpty();
    }

    /** A known beacon seen in the request: position, radius, signal and radio. */
    private static final class Seen {
        final double[] where;
        final Double signal;
        final String radio;

        Seen(double[] where, Double signal, String radio) {
            this.where = where;
            this.signal = signal;
            this.radio = radio;
        }
    }

    private List<Seen> known(Element root) {
        List<Seen> seen = new ArrayList<>();
        NodeList aps = root.getElementsByTagNameNS("*", "access-point");
        for (int i = 0; i < aps.getLength(); i++) {
            Element ap = (Element) aps.item(i);
            String mac = text(ap, "mac");
            double[] where = mac == null ? null : beacons.get("AP " + mac.replaceAll("[:-]", "").toUpperCase(Locale.US));
            if (where != null) seen.add(new Seen(where, number(ap, "signal-strength"), "ap"));
        }
        String[][] towers = {{"gsm", "lac", "ci", "rssi"}, {"umts", "lac", "ci", "rscp"},
                {"lte", "tac", "eucid", "rsrp"}, {"nr", "tac", "nci", "rsrp"}};
        for (String[] t : towers) {
            NodeList cells = root.getElementsByTagNameNS("*", t[0] + "-tower");
            for (int i = 0; i < cells.getLength(); i++) {
                Element cell = (Element) cells.item(i);
                String key = (t[0] + " " + text(cell, "mcc") + " " + text(cell, "mnc") + " " + text(cell, t[1])
                        + " " + text(cell, t[2])).toUpperCase(Locale.US);
                double[] where = beacons.get(key);
                if (where != null) seen.add(new Seen(where, number(cell, t[3]), t[0]));
            }
        }
        return seen;
    }

    private String location(Element root) {
        boolean withScore = root.getLocalName().equals("LocationWithScoreRQ");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><LocationRS xmlns=\"")
                .append(root.getNamespaceURI()).append('"');
        if (withScore) xml.append(" timestamp=\"").append(System.currentTimeMillis()).append('"');
        xml.append('>');
        List<Seen> seen = known(root);
        List<Seen> aps = new ArrayList<>();
        for (Seen s : seen) if (s.radio.equals("ap")) aps.add(s);
        List<Seen> used = aps.isEmpty() ? seen : aps;
        if (used.isEmpty()) {
            return xml.append("<error>Unable to locate location</error></LocationRS>").toString();
        }
        double[] fix = weighted(used);
        xml.append(String.format(Locale.US, "<location nap=\"%d\" ncell=\"%d\"",
                aps.size(), aps.isEmpty() ? used.size() : 0));
        if (withScore) xml.append(String.format(Locale.US, " score=\"%.2f\"", Math.min(1.0, used.size() / 5.0)));
        xml.append(String.format(Locale.US, "><latitude>%.6f</latitude><longitude>%.6f</longitude><hpe>%d</hpe>",
                fix[0], fix[1], Math.round(fix[2])));
        Element reading = first(root, "barometric-reading");
        if (reading != null && number(reading, "pressure") != null) {
            Element bias = first(root, "barometric-bias");
            double offset = bias == null || number(bias, "bias") == null ? 0 : number(bias, "bias");
            double spread = orZero(number(reading, "pressure-uncertainty"))
                    + (bias == null ? 0 : orZero(number(bias, "uncertainty")));
            double pressure = number(reading, "pressure");
            double seaLevel = SEA_LEVEL_HPA + offset;
            double altitude = 44330.77 * (1 - Math.pow(pressure / seaLevel, 0.190263));
            double metresPerHpa = 44330.77 * 0.190263 * Math.pow(pressure / seaLevel, -0.809737) / seaLevel;
            xml.append(String.format(Locale.US, "<altitude ref-type=\"WGS84\" vpe=\"%.1f\">%.1f</altitude>",
                    Math.max(1, metresPerHpa * spread), altitude));
        }
        return xml.append("</location></LocationRS>").toString();
    }

    /** Signal-weighted mean position, and an accuracy of the weighted spread plus mean radius. */
    private static double[] weighted(List<Seen> seen) {
        double sum = 0, lat = 0, lon = 0, radius = 0;
        for (Seen s : seen) {
            double w = s.signal == null ? 1 : Math.pow(10, (s.signal + 100) / 20);
            sum += w;
            lat += w * s.where[0];
            lon += w * s.where[1];
            radius += w * s.where[2];
        }
        lat /= sum;
        lon /= sum;
        double variance = 0;
        for (Seen s : seen) {
            double w = s.signal == null ? 1 : Math.pow(10, (s.signal + 100) / 20);
            double d = distance(lat, lon, s.where[0], s.where[1]);
            variance += w * d * d;
        }
        return new double[]{lat, lon, Math.max(10, Math.sqrt(variance / sum) + radius / sum)};
    }

    private String tiling(Element root) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><TilingRS xmlns=\"")
                .append(root.getNamespaceURI()).append("\">");
        List<Seen> seen = known(root);
        for (String[] tile : tiles) {
            String radio = tile[0];
            if (!"true".equals(root.getAttribute("include-" + radio))) continue;
            int count = 0;
            for (Seen s : seen) {
                if (s.radio.equals(radio) && s.where[0] >= Double.parseDouble(tile[5])
                        && s.where[1] >= Double.parseDouble(tile[6]) && s.where[0] <= Double.parseDouble(tile[7])
                        && s.where[1] <= Double.parseDouble(tile[8])) count++;
            }
            if (count == 0) continue;
            String tag = radio.equals("ap") ? "tile" : radio + "-tile";
            xml.append(String.format(Locale.US, "<%s id=\"%s\" version=\"%s\" size=\"%s\" %s=\"%d\"><url>%s</url></%s>",
                    tag, tile[1], tile[2], tile[3], radio.equals("ap") ? "nap" : "ncell", count, tile[4], tag));
        }
        // The bias is the offset of the sea-level pressure that puts the GPS altitudes at the
        // pressures read with them.
        NodeList fixes = root.getElementsByTagNameNS("*", "gps-location");
        NodeList readings = root.getElementsByTagNameNS("*", "barometric-reading");
        int pairs = Math.min(fixes.getLength(), readings.getLength());
        double bias = 0, uncertainty = 0;
        int used = 0;
        for (int i = 0; i < pairs; i++) {
            Double altitude = number((Element) fixes.item(i), "altitude");
            Double pressure = number((Element) readings.item(i), "pressure");
            if (altitude == null || pressure == null) continue;
            bias += pressure / Math.pow(1 - altitude / 44330.77, 1 / 0.190263) - SEA_LEVEL_HPA;
            uncertainty += orZero(number((Element) readings.item(i), "pressure-uncertainty"))
                    + orZero(number((Element) fixes.item(i), "vpe")) / 8.3;
            used++;
        }
        if (used > 0) {
            xml.append(String.format(Locale.US, "<barometric-bias><bias>%.3f</bias><uncertainty>%.3f</uncertainty>"
                    + "<uncertainty-rate>0.0001</uncertainty-rate><age>0</age><interval>3600</interval>"
                    + "<min-interval>300</min-interval><distance>5000</distance><min-distance>500</min-distance>"
                    + "<ext>{\"pairs\":%d}</ext></barometric-bias>", bias / used, uncertainty / used / Math.sqrt(used), used));
        }
        return xml.append("</TilingRS>").toString();
    }

    private static Element first(Element root, String name) {
        NodeList list = root.getElementsByTagNameNS("*", name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String text(Element parent, String name) {
        Element el = first(parent, name);
        return el == null ? null : el.getTextContent().trim();
    }

    private static Double number(Element parent, String name) {
        String text = text(parent, name);
        try {
            return text == null ? null : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double orZero(Double value) {
        return value == null ? 0 : value;
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return EARTH_RADIUS_M * Math.sqrt(dLat * dLat + dLon * dLon);
    }
}
