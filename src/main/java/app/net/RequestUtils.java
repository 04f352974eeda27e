/*
 * Static helpers for outgoing requests. They build a ';'-separated auth header and a user-agent
 * string from device and app data, and format a timing line with a throughput figure. Other
 * helpers strip auth headers, gzip a body, parse "k=v;" parameter strings, and open a time sample
 * against a configured NTP server. Every text field passes through the same sanitising chain
 * before it is placed in a header.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import app.config2.XpsConfig;
import app.context.Context2;
import app.diagnostics.Logger2;
import app.environment.AppInfo;
import app.session.SessionFactory;
import app.session.TimeSample;
import device.DeviceInfo;

public class RequestUtils
{
    /**
     * Matches any character outside ASCII word characters and the listed punctuation, so spaces,
     * control characters and non-ASCII letters are matched; sanitizeChars turns each match into
     * '_', for example "a b" becomes "a_b".
     */
    private static final Pattern invalidCharPattern = Pattern.compile("[^\\w\"'\\-+=!?_.,*&$#@|{}()\\[\\]<>;`~%^/\\\\]");
    /**
     * ';', ',' and '/' delimit fields in the user-agent format, so sanitizeSegment also turns them
     * into '_'.
     */
    private static final Pattern separatorPattern = Pattern.compile("[;,/]");

    private static final Logger2 log = Logger2.create("WPS.SPI.RemoteUtils");

    public static String buildAuthHeader(Context2 context2, String publicKey, String privateKey) 
    {
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        AppInfo appInfo = AppInfo.create(context2);

        // A fixed leading "1" followed by eight fields, each trimmed, with a null field becoming
        // empty and invalid characters becoming '_'.
        return String.format(
            "1;%s;%s;%s;%s;%s;%s;%s;%s"
            , sanitize(publicKey)
            , sanitize(privateKey)
            , sanitize(deviceInfo.getPlatform())
            , sanitize(deviceInfo.getOsVersion())
            , sanitize(deviceInfo.getManufacturer())
            , sanitize(deviceInfo.getModel())
            , sanitize(appInfo.getPackageName())
            , sanitize(appInfo.getVersionName())
        );
    }

    private static String sanitize(String s) {
        return sanitizeChars(trimOrEmpty(s));
    }

    /**
     * Negative byte counts are left out of the total but still printed as given.
     */
    public static String formatTimingLog(String prefix, long bytesIn, long bytesOut, long time) {
        long total = 0L;
        if (bytesIn > 0)
            total += bytesIn;
        if (bytesOut > 0)
            total += bytesOut;

        // Example: 1500 bytes in plus 500 out over 250 ms gives 2000*1000/250 = 8000 Bps. With
        // time 0 the float division gives infinity, which rounds to Integer.MAX_VALUE, or NaN,
        // which rounds to 0 when the total is also 0.
        int bytesPerSecond = Math.round(total * 1000f / (float)time);

        return String.format(
            Locale.US
            , "[%s] request took %dms %d+%d=%dB (%dBps)"
            , prefix
            , time, bytesIn, bytesOut
            , total
            , bytesPerSecond
        );
    }

    public static String formatProduct(String appName, String version) {
        return new CellInfoProvider(appName, version).toString();
    }

    /**
     * Example: appName "My App", version "1.2" and an empty extra give "My_App/1.2 (...); _",
     * because each segment is trimmed and sanitised, and an empty result becomes "_".
     */
    public static String buildUserAgent(String appName, String appVersion, String extra) {

        DeviceInfo deviceInfo = DeviceInfo.getInstance();

        return String.format(
            "%s/%s (%s/%s, %s/%s); %s",
            sanitizeSegment(appName),
            sanitizeSegment(appVersion),
            sanitizeSegment(deviceInfo.getPlatform()),
            sanitizeSegment(deviceInfo.getOsVersion()),
            sanitizeSegment(deviceInfo.getManufacturer()),
            sanitizeSegment(deviceInfo.getModel()),
            sanitizeSegment(extra)
        );
    }

    public static Map<String, String> newCaseInsensitiveMap() {
        return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * The prefix test is case-sensitive even though the copy is case-insensitive; keys that differ
     * only in case collapse into one entry holding the value put last.
     */
    public static Map<String, String> stripAuthHeaders(Map<String, String> headers) {
        Map<String,String> copy = newCaseInsensitiveMap();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("Skyhook-Auth-"))
                copy.put(key, entry.getValue());
        }
        return copy;
    }

    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        OutputStream compressed = new GZIPOutputStream(output);
        compressed.write(data);
        // close() must come before toByteArray, because it writes the gzip trailer; without it the
        // bytes are an incomplete stream.
        compressed.close();
        return output.toByteArray();
    }

    public static TimeSample setupNtpServer() {
        String ntpServer = XpsConfig.getNtpServerUrl();
        // Returns null when no server is set, so callers must handle a missing sample.
        if (ntpServer == null || ntpServer.isEmpty()) {
            log.debug("no NTP configured");
            return null;
        }

        return SessionFactory.create().open(XpsConfig.getNtpTimeout(), ntpServer);
    }

    /**
     * Example: "a=1; B = 2;flag;k=;x=y=z" gives a=1, B=2, flag="" and k="" (split drops the
     * trailing empty part); x=y=z splits into three parts and is dropped. Lookups ignore key case.
     */
    public static Map<String, String> parseParams(String params) {
        Map<String, String> items = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String pair : params.split(";")) {
            if (pair.trim().length() > 0) {
                String[] kvp = pair.split("=");
                if (kvp.length == 2)
                    items.put(kvp[0].trim(), kvp[1].trim());
                else if (kvp.length == 1)
                    items.put(kvp[0].trim(), "");
            }
        }
        return items;
    }

    private static String underscoreIfEmpty(String s) {
        return (s == null || s.isEmpty()) ? "_" : s;
    }

    private static String trimOrEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    private static String sanitizeSegment(String s) {
        // The order is trim, replace invalid characters, replace separators, then substitute "_"
        // for an empty result.
        return underscoreIfEmpty(separatorPattern.matcher(sanitize(s)).replaceAll("_"));
    }

    public static String sanitizeChars(String s) {
        return s == null ? "" : invalidCharPattern.matcher(s).replaceAll("_");
    }

}
