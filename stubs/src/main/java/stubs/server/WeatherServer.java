package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the weather app's servers (forecast, air quality, IP location, geocoding), which
 * can't be reached here. The app sends each call to http://127.0.0.1:port/<original host><path>
 * (system property "weather.server"). The answers are built from the places in
 * weather/places.csv: the place nearest to the asked coordinates (or matching the asked name), and
 * a time series that starts at the current hour.
 */
final class WeatherServer {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /** Symbols that have day, night and polar-twilight variants. */
    private static final Set<String> VARIANTS = Set.of("clearsky", "fair", "partlycloudy", "rainshowers",
            "lightrainshowers", "heavyrainshowers", "snowshowers", "sleetshowers");
    private static final Set<String> WET = Set.of("rain", "lightrain", "heavyrain", "rainshowers",
            "rainandthunder", "sleet", "snow", "lightsnow", "heavysnow");

    static final class Place {
        final String name, region, country;
        final double lat, lon, meanTemp, swing, aqi, wind, windFrom;
        final String[] symbols;

        Place(String line) {
            String[] f = line.split(";");
            name = f[0];
            region = f[1];
            country = f[2];
            lat = Double.parseDouble(f[3]);
            lon = Double.parseDouble(f[4]);
            meanTemp = Double.parseDouble(f[5]);
            swing = Double.parseDouble(f[6]);
            aqi = Double.parseDouble(f[7]);
            wind = Double.parseDouble(f[8]);
            windFrom = Double.parseDouble(f[9]);
            symbols = f[10].split(",");
        }
    }

    private final List<Place> places;

    private WeatherServer(List<Place> places) {
        this.places = places;
    }

    static void register(HttpServer server) throws IOException {
        WeatherServer weather = new WeatherServer(loadPlaces());
        server.createContext("/api.met.no/weatherapi/locationforecast/2.0/compact", weather::forecast);
        server.createContext("/api.waqi.info/feed/", weather::airQuality);
        server.createContext("/ipinfo.io/", weather::ipInfo);
        server.createContext("/api.maptiler.com/geocoding/", weather::geocoding);
    }

    private static List<Place> loadPlaces() throws IOException {
        List<Place> list = new ArrayList<>();
        try (InputStream in = WeatherServer.class.getResourceAsStream("/weather/places.csv")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank() && !line.startsWith("#")) list.add(new Place(line.trim()));
            }
        }
        return list;
    }

    Place nearest(double lat, double lon) {
        Place best = places.get(0);
        double bestDistance = Double.MAX_VALUE;
        for (Place p : places) {
            double dLat = p.lat - lat;
            double dLon = (p.lon - lon) * Math.cos(Math.toRadians(lat));
            double d = dLat * dLat + dLon * dLon;
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    // GET ...compact?lat=&lon=
    private void forecast(HttpExchange exchange) throws IOException {
        try {
            double lat = Double.parseDouble(LocalServer.query(exchange).get("lat"));
            double lon = Double.parseDouble(LocalServer.query(exchange).get("lon"));
            sendJson(exchange, 200, forecastJson(nearest(lat, lon), lat, lon, ZonedDateTime.now(ZoneOffset.UTC)));
        } catch (RuntimeException e) {
            sendJson(exchange, 400, error("lat and lon are required"));
        }
    }

    /** Hourly entries for 60 hours from the current hour, then one every 6 hours up to 9 days. */
    static JsonObject forecastJson(Place place, double lat, double lon, ZonedDateTime now) {
        ZonedDateTime start = now.truncatedTo(ChronoUnit.HOURS);
        JsonArray series = new JsonArray();
        for (int h = 0; h <= 9 * 24; h += h < 60 ? 1 : 6) {
            ZonedDateTime t = start.plusHours(h);
            JsonObject instant = new JsonObject();
            instant.addProperty("air_temperature", round1(temperature(place, lon, t)));
            instant.addProperty("wind_from_direction", round1((place.windFrom + 15 * Math.sin(h / 7.0) + 360) % 360));
            instant.addProperty("wind_speed", round1(place.wind * (1 + 0.3 * Math.sin(h / 5.0))));
            instant.addProperty("relative_humidity", round1(60 + 20 * Math.cos(h / 9.0)));
            instant.addProperty("air_pressure_at_sea_level", round1(1013 + 6 * Math.sin(h / 30.0)));
            instant.addProperty("cloud_area_fraction", round1(50 + 40 * Math.sin(h / 11.0)));
            JsonObject data = new JsonObject();
            data.add("instant", details(instant));
            if (h < 60) data.add("next_1_hours", period(place, lon, t, 1));
            if (h < 60 || h % 6 == 0) data.add("next_6_hours", period(place, lon, t, 6));
            if (h <= 7 * 24) data.add("next_12_hours", period(place, lon, t, 12));
            JsonObject entry = new JsonObject();
            entry.addProperty("time", TIME.format(t));
            entry.add("data", data);
            series.add(entry);
        }
        JsonObject units = new JsonObject();
        units.addProperty("air_temperature", "celsius");
        units.addProperty("wind_speed", "m/s");
        units.addProperty("precipitation_amount", "mm");
        JsonObject meta = new JsonObject();
        meta.addProperty("updated_at", TIME.format(start));
        meta.add("units", units);
        JsonObject properties = new JsonObject();
        properties.add("meta", meta);
        properties.add("timeseries", series);
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", "Point");
        JsonArray coordinates = new JsonArray();
        coordinates.add(lon);
        coordinates.add(lat);
        coordinates.add(0);
        geometry.add("coordinates", coordinates);
        JsonObject feature = new JsonObject();
        feature.addProperty("type", "Feature");
        feature.add("geometry", geometry);
        feature.add("properties", properties);
        return feature;
    }

    /** Local solar hour: UTC plus the longitude's offset. */
    private static double localHour(double lon, ZonedDateTime t) {
        return ((t.getHour() + lon / 15.0) % 24 + 24) % 24;
    }

    private static double temperature(Place place, double lon, ZonedDateTime t) {
        // Warmest at 15:00 local time; each day of the cycle a little warmer or colder.
        double day = dayIndex(place, lon, t);
        return place.meanTemp + place.swing * Math.cos((localHour(lon, t) - 15) / 24.0 * 2 * Math.PI)
                + 2 * Math.sin(day);
    }

    private static int dayIndex(Place place, double lon, ZonedDateTime t) {
        return (int) Math.floorDiv(t.toEpochSecond() + (long) (lon / 15.0 * 3600), 86400L);
    }

    private static JsonObject period(Place place, double lon, ZonedDateTime t, int hours) {
        String base = place.symbols[Math.floorMod(dayIndex(place, lon, t), place.symbols.length)];
        double hour = localHour(lon, t);
        String symbol = VARIANTS.contains(base) ? base + (hour >= 6 && hour < 20 ? "_day" : "_night") : base;
        JsonObject summary = new JsonObject();
        summary.addProperty("symbol_code", symbol);
        JsonObject details = new JsonObject();
        double rate = WET.contains(base) ? (base.startsWith("heavy") ? 2.5 : base.startsWith("light") ? 0.3 : 1.0) : 0.0;
        details.addProperty("precipitation_amount", round1(rate * hours));
        if (hours == 6) {
            details.addProperty("air_temperature_max", round1(temperature(place, lon, t) + 2));
            details.addProperty("air_temperature_min", round1(temperature(place, lon, t) - 2));
        }
        JsonObject out = new JsonObject();
        out.add("summary", summary);
        if (hours != 12) out.add("details", details);
        return out;
    }

    private static JsonObject details(JsonObject values) {
        JsonObject o = new JsonObject();
        o.add("details", values);
        return o;
    }

    // GET /api.waqi.info/feed/geo:{lat};{lon}/?token=
    private void airQuality(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String rest = path.substring("/api.waqi.info/feed/".length()).replaceAll("/$", "");
        Place place = null;
        if (rest.startsWith("geo:")) {
            String[] ll = rest.substring(4).split(";");
            try {
                place = nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
            } catch (RuntimeException ignored) {
                // an unreadable position is answered like the service does: status "error"
            }
        } else {
            place = byName(rest);
        }
        if (place == null) {
            JsonObject o = new JsonObject();
            o.addProperty("status", "error");
            o.addProperty("data", "Unknown station");
            sendJson(exchange, 200, o);
            return;
        }
        sendJson(exchange, 200, airQualityJson(place, ZonedDateTime.now(ZoneOffset.UTC)));
    }

    static JsonObject airQualityJson(Place place, ZonedDateTime now) {
        ZonedDateTime hour = now.truncatedTo(ChronoUnit.HOURS);
        JsonObject city = new JsonObject();
        JsonArray geo = new JsonArray();
        geo.add(place.lat);
        geo.add(place.lon);
        city.add("geo", geo);
        city.addProperty("name", place.name + ", " + place.country);
        city.addProperty("url", "");
        JsonObject iaqi = new JsonObject();
        iaqi.add("pm25", value(place.aqi));
        iaqi.add("t", value(round1(place.meanTemp)));
        iaqi.add("w", value(place.wind));
        iaqi.add("wg", value(round1(place.wind * 1.6)));
        JsonObject time = new JsonObject();
        time.addProperty("s", hour.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        time.addProperty("tz", "+00:00");
        time.addProperty("v", hour.toEpochSecond());
        time.addProperty("iso", hour.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        JsonObject debug = new JsonObject();
        debug.addProperty("sync", now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        JsonObject data = new JsonObject();
        data.addProperty("aqi", (int) place.aqi);
        data.addProperty("idx", Math.abs(place.name.hashCode() % 10000));
        data.add("attributions", new JsonArray());
        data.add("city", city);
        data.addProperty("dominentpol", "pm25");
        data.add("iaqi", iaqi);
        data.add("time", time);
        data.add("debug", debug);
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.add("data", data);
        return o;
    }

    private static JsonObject value(double v) {
        JsonObject o = new JsonObject();
        o.addProperty("v", v);
        return o;
    }

    // GET /ipinfo.io/?token=: the caller is on this machine, which the places file puts at its first place.
    private void ipInfo(HttpExchange exchange) throws IOException {
        Place place = places.get(0);
        JsonObject o = new JsonObject();
        o.addProperty("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
        o.addProperty("city", place.name);
        o.addProperty("region", place.region);
        o.addProperty("country", place.country);
        o.addProperty("loc", String.format(Locale.US, "%.4f,%.4f", place.lat, place.lon));
        sendJson(exchange, 200, o);
    }

    // GET /api.maptiler.com/geocoding/{lon},{lat}.json (reverse) or /{text}.json (forward)
    private void geocoding(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawPath().substring("/api.maptiler.com/geocoding/".length());
        String query = URLDecoder.decode(raw.replaceAll("\\.json$", ""), StandardCharsets.UTF_8).trim();
        JsonArray features = new JsonArray();
        if (query.matches("-?\\d+(\\.\\d+)?,-?\\d+(\\.\\d+)?")) {
            String[] lonLat = query.split(",");
            features.add(feature(nearest(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0]))));
        } else {
            String q = query.toLowerCase(Locale.ROOT);
            for (Place p : places) {
                if (!q.isEmpty() && (p.name.toLowerCase(Locale.ROOT).contains(q)
                        || (p.name + ", " + p.country).toLowerCase(Locale.ROOT).startsWith(q))) {
                    features.add(feature(p));
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", "FeatureCollection");
        o.add("features", features);
        JsonArray asked = new JsonArray();
        asked.add(query);
        o.add("query", asked);
        sendJson(exchange, 200, o);
    }

    private Place byName(String name) {
        for (Place p : places) {
            if (p.name.equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** A geocoding feature; its context runs from the smallest unit: region, city, country. */
    private static JsonObject feature(Place p) {
        JsonObject f = new JsonObject();
        f.addProperty("type", "Feature");
        f.addProperty("text", p.name);
        f.addProperty("place_name", p.name + ", " + p.region + ", " + p.country);
        JsonArray center = new JsonArray();
        center.add(p.lon);
        center.add(p.lat);
        f.add("center", center);
        JsonArray context = new JsonArray();
        context.add(contextItem("region", p.region));
        context.add(contextItem("municipality", p.name));
        context.add(contextItem("country", p.country));
        f.add("context", context);
        return f;
    }

    private static JsonObject contextItem(String kind, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("id", kind);
        o.add("text", new JsonPrimitive(text));
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        LocalServer.send(exchange, status, "application/json", body.toString());
    }
}
