package app.probe2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PingResult;
import com.bradania.android.sdk.Workers.AkamaiWorker;
import com.google.gson.Gson;

import app.location.UpnpGatewayFinder;
import app.location.UpnpTrafficQuery;
import app.log.SignalLogger;
import app.model.RouterInfo;
import app.module.TelephonyProvider;
import app.util.LocationUtils;
import app.util.NetworkUtils;
import app.util.PingUtils;
import permission.PermissionChecker;
import voip.VoIPCallTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The probe commands that ProbeCommandsManager.runCommand dispatches. A command is its prefix
 * followed by "|"-separated key=value arguments, for example "PING|host=example.org|count=4" or
 * "HTTPGET|url=http://example.org/". Every result is "|Key=value" text; a failure is reported as
 * "|ERROR=..." so that the manager and the logC record carry it.
 */
public class ProbeCommands {

    /** Listener registered by the event thread for the duration of one run. */
    static PhoneStateListener phoneStateListener;
    /** Reset by the manager at the start of each run. */
    public static String lastResult = "";

    /** Public-IP echo used when the command names no URL: /probe/ip on the SDK server's host. */
    private static String defaultPublicIpUrl() throws Exception {
        return new URL(new URL(PermissionChecker.serverUrl()), "/probe/ip").toString();
    }

    //====================================================================================================================
    // RUN EVENTS
    //====================================================================================================================

    public static void startEventThread(Context ctx, HashMap<Long, String> serviceStateMap, HashMap<Long, String> signalMap,
                                        SignalLogger signalLogger, ArrayList<String> activeConnectionChanges) {
        try {
            Thread thread = new Thread(new ListenerThread(ctx, activeConnectionChanges, serviceStateMap, signalLogger, signalMap));
            thread.setDaemon(true);
            thread.start();
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    public static void stopPhoneStateListener(Context ctx) {
        try {
            if (phoneStateListener != null) {
                TelephonyProvider.getInstance().getTelephonyManager(ctx).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                phoneStateListener = null;
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    //====================================================================================================================
    // DEVICE AND NETWORK FACTS
    //====================================================================================================================

    /** The public IP as the echo service sees it, or "|ERROR=..." when it cannot be read. */
    public static String getPublicIp(String cmd) {
        String url = params(cmd).get("url");
        try {
            if (url == null || url.isEmpty()) url = defaultPublicIpUrl();
            String ip = getHttpResponse(url, 256L).trim();
            if (ip.isEmpty()) return "|ERROR=PublicIpEmpty";
            return ip;
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String getLocationJson(Context ctx) {
        try {
            Location location = LocationUtils.requestSyncOneTimeLocation2(ctx, 8000);
            if (location == null) location = LocationUtils.getBestLastKnownLocation(ctx);
            if (location == null) return "|ERROR=NoLocation";
            return "|Location=" + LocationUtils.convertLocationToJson(location);
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String getNetworkInfo(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) return "|ERROR=NoActiveNetwork";
            return "|Type=" + info.getTypeName() + "|SubType=" + info.getSubtypeName() + "|State=" + info.getState()
                    + "|Connected=" + info.isConnected() + "|Roaming=" + info.isRoaming() + "|ExtraInfo=" + info.getExtraInfo()
                    + "|ActiveConnection=" + NetworkUtils.getNetworkTypeName(ctx, TelephonyProvider.getInstance().getTelephonyManager(ctx));
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String getDhcpInfo(Context ctx) {
        try {
            DhcpInfo dhcp = wifiManager(ctx).getDhcpInfo();
            if (dhcp == null) return "|ERROR=NoDhcpInfo";
            return "|IpAddress=" + ipv4(dhcp.ipAddress) + "|Gateway=" + ipv4(dhcp.gateway) + "|Netmask=" + ipv4(dhcp.netmask)
                    + "|Dns1=" + ipv4(dhcp.dns1) + "|Dns2=" + ipv4(dhcp.dns2) + "|DhcpServer=" + ipv4(dhcp.serverAddress)
                    + "|LeaseDuration=" + dhcp.leaseDuration;
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String getWifiInfo(Context ctx) {
        try {
            WifiInfo info = NetworkUtils.getWifiInfo(ctx);
            if (info == null || !NetworkUtils.isWifiConnected(ctx)) return "|ERROR=WifiNotConnected";
            return "|SSID=" + info.getSSID() + "|BSSID=" + info.getBSSID() + "|RSSI=" + info.getRssi()
                    + "|LinkSpeed=" + info.getLinkSpeed() + "|Frequency=" + info.getFrequency()
                    + "|IpAddress=" + ipv4(info.getIpAddress()) + "|NetworkId=" + info.getNetworkId()
                    + "|RouterMac=" + NetworkUtils.getRouterMac(ctx);
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Nearby access points as "ssid#bssid#level#frequency" joined with "^". */
    public static String scanWifiNetworks(Context ctx) {
        try {
            WifiManager wifiManager = wifiManager(ctx);
            wifiManager.startScan();
            List<ScanResult> results = wifiManager.getScanResults();
            List<String> aps = new ArrayList<>();
            if (results != null) {
                for (ScanResult r : results) {
                    aps.add(r.SSID + "#" + r.BSSID + "#" + r.level + "#" + r.frequency);
                }
            }
            return "|WifiCount=" + aps.size() + "|Wifi=" + TextUtils.join("^", aps);
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String getScreenSize() {
        try {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            return "|Width=" + metrics.widthPixels + "|Height=" + metrics.heightPixels + "|Density=" + metrics.density
                    + "|DensityDpi=" + metrics.densityDpi;
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String getDeviceInfo() {
        return "|Manufacturer=" + Build.MANUFACTURER + "|Model=" + Build.MODEL + "|Brand=" + Build.BRAND + "|Device=" + Build.DEVICE
                + "|Product=" + Build.PRODUCT + "|Hardware=" + Build.HARDWARE + "|Board=" + Build.BOARD
                + "|OSVersion=" + Build.VERSION.RELEASE + "|SDK=" + Build.VERSION.SDK_INT + "|Fingerprint=" + Build.FINGERPRINT;
    }

    public static String getTelephonyInfo(Context ctx) {
        try {
            TelephonyManager tm = TelephonyProvider.getInstance().getTelephonyManager(ctx);
            String res = "|NetworkOperator=" + tm.getNetworkOperator() + "|NetworkOperatorName=" + tm.getNetworkOperatorName()
                    + "|NetworkCountryIso=" + tm.getNetworkCountryIso() + "|SimOperator=" + tm.getSimOperator()
                    + "|SimOperatorName=" + tm.getSimOperatorName() + "|SimCountryIso=" + tm.getSimCountryIso()
                    + "|SimState=" + tm.getSimState() + "|PhoneType=" + tm.getPhoneType()
                    + "|NetworkType=" + ProbeCommandsManager.getNetworkTypeName(ctx, tm)
                    + "|DataState=" + tm.getDataState() + "|Roaming=" + tm.isNetworkRoaming()
                    + "|PhoneCount=" + TelephonyProvider.getInstance().getPhoneCount(ctx);
            HashMap<String, String> cell = ProbeCommandsManager.getCellInfoMap(ctx);
            if (cell != null) {
                for (Map.Entry<String, String> entry : cell.entrySet()) {
                    res += "|" + entry.getKey() + "=" + entry.getValue();
                }
            }
            return res;
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Link speed of the connected Wi-Fi in Mbps, null when not on Wi-Fi. */
    public static Integer getWifiLinkSpeed(Context ctx) {
        try {
            if (!NetworkUtils.isWifiConnected(ctx)) return null;
            WifiInfo info = NetworkUtils.getWifiInfo(ctx);
            return info == null ? null : info.getLinkSpeed();
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    /** Identity of the current network (the Wi-Fi BSSID), "" off Wi-Fi, "ERROR=..." on failure. */
    public static String getSafeValue(Context ctx) {
        try {
            if (!NetworkUtils.isWifiConnected(ctx)) return "";
            WifiInfo info = NetworkUtils.getWifiInfo(ctx);
            if (info == null || info.getBSSID() == null) return "";
            return info.getBSSID();
        } catch (Exception e) {
            return "ERROR=" + e.getMessage();
        }
    }

    //====================================================================================================================
    // REACHABILITY
    //====================================================================================================================

    /** PING|host=..|count=4|timeout=10 (seconds): system ping, TCP connect times as fallback. */
    public static String runPing(String cmd) {
        Map<String, String> p = params(cmd);
        String host = p.get("host");
        try {
            PingResult r = PingUtils.pingWithFallback(host, intParam(p, "count", 4), intParam(p, "timeout", 10), 0.2);
            int received = 0;
            for (Float t : r.array) if (t >= 0) received++;
            return "|Host=" + host + "|Min=" + r.min + "|Avg=" + r.avg + "|Max=" + r.max + "|Mdev=" + r.mdev
                    + "|Sent=" + r.array.size() + "|Received=" + received + "|Times=" + TextUtils.join(",", r.array);
        } catch (Exception e) {
            return "|Host=" + host + error(e);
        }
    }

    /** TCPPING|host=..|port=80|count=4: connect times in ms. */
    public static String tcpPing(String cmd) {
        Map<String, String> p = params(cmd);
        String host = p.get("host");
        int port = intParam(p, "port", 80);
        List<Long> times = new ArrayList<>();
        long min = -1, max = -1, sum = 0;
        int count = intParam(p, "count", 4);
        for (int i = 0; i < count; i++) {
            long t = connectTime(host, port, intParam(p, "timeout", 2000));
            times.add(t);
            if (t < 0) continue;
            sum += t;
            if (min < 0 || t < min) min = t;
            if (t > max) max = t;
        }
        int received = 0;
        for (Long t : times) if (t >= 0) received++;
        return "|Host=" + host + "|Port=" + port + "|Min=" + min + "|Avg=" + (received == 0 ? -1 : sum / received) + "|Max=" + max
                + "|Sent=" + count + "|Received=" + received + "|Times=" + TextUtils.join(",", times);
    }

    /** TCPCONNECT|host=..|port=..|timeout=5000: one connect, with the address it reached. */
    public static String tcpConnect(String cmd) {
        Map<String, String> p = params(cmd);
        String host = p.get("host");
        int port = intParam(p, "port", 80);
        try (Socket socket = new Socket()) {
            InetSocketAddress address = new InetSocketAddress(host, port);
            long start = System.currentTimeMillis();
            socket.connect(address, intParam(p, "timeout", 5000));
            return "|Host=" + host + "|Port=" + port + "|IP=" + address.getAddress().getHostAddress() + "|Connected=true"
                    + "|ConnectTime=" + (System.currentTimeMillis() - start);
        } catch (Exception e) {
            return "|Host=" + host + "|Port=" + port + "|Connected=false" + error(e);
        }
    }

    /**
     * TRACERT|host=..|maxHops=30: one system ping per TTL; a hop is "ttl:address:ms" or "ttl:*", joined
     * with "^". Stops at the target, at maxHops or when the run's time limit has passed.
     */
    public static String getTraceRoute(String cmd, long startMs, long timeLimitMs) {
        Map<String, String> p = params(cmd);
        String host = p.get("host");
        List<String> hops = new ArrayList<>();
        try {
            String target = InetAddress.getByName(host).getHostAddress();
            Pattern from = Pattern.compile("[Ff]rom ([0-9a-fA-F.:]+)");
            Pattern time = Pattern.compile("time=([0-9.]+)");
            for (int ttl = 1; ttl <= intParam(p, "maxHops", 30); ttl++) {
                if (timeLimitMs > 0 && System.currentTimeMillis() - startMs > timeLimitMs) {
                    return "|Host=" + host + "|Hops=" + TextUtils.join("^", hops) + "|Reached=false|CANCELLED";
                }
                long start = System.currentTimeMillis();
                Process process = Runtime.getRuntime().exec(new String[]{"ping", "-c", "1", "-W", "2", "-t", String.valueOf(ttl), target});
                String out;
                try {
                    out = readAll(process.getInputStream());
                    process.waitFor();
                } finally {
                    process.destroy();
                }
                Matcher m = from.matcher(out);
                Matcher t = time.matcher(out);
                boolean reached = t.find();
                String address = m.find() ? m.group(1) : (reached ? target : null);
                hops.add(ttl + ":" + (address == null ? "*" : address + ":" + (reached ? t.group(1) : String.valueOf(System.currentTimeMillis() - start))));
                if (reached) {
                    return "|Host=" + host + "|IP=" + target + "|Hops=" + TextUtils.join("^", hops) + "|Reached=true";
                }
            }
            return "|Host=" + host + "|IP=" + target + "|Hops=" + TextUtils.join("^", hops) + "|Reached=false";
        } catch (Exception e) {
            return "|Host=" + host + "|Hops=" + TextUtils.join("^", hops) + error(e);
        }
    }

    /** IP2DN|ip=..: reverse lookup. */
    public static String reverseLookup(String cmd) {
        String ip = params(cmd).get("ip");
        try {
            long start = System.currentTimeMillis();
            String name = InetAddress.getByName(ip).getCanonicalHostName();
            return "|IP=" + ip + "|Host=" + name + "|Time=" + (System.currentTimeMillis() - start);
        } catch (Exception e) {
            return "|IP=" + ip + error(e);
        }
    }

    /** DN2IP|host=..: every address of the name and the lookup time. */
    public static String resolveHostAddresses(String cmd) {
        String host = params(cmd).get("host");
        try {
            long start = System.currentTimeMillis();
            InetAddress[] addresses = InetAddress.getAllByName(host);
            long time = System.currentTimeMillis() - start;
            List<String> ips = new ArrayList<>();
            for (InetAddress address : addresses) ips.add(address.getHostAddress());
            return "|Host=" + host + "|IPs=" + TextUtils.join(",", ips) + "|Time=" + time;
        } catch (Exception e) {
            return "|Host=" + host + error(e);
        }
    }

    //====================================================================================================================
    // HTTP
    //====================================================================================================================

    /** Body of a GET, at most maxBytes of it. */
    public static String getHttpResponse(String url, long maxBytes) throws Exception {
        HttpURLConnection conn = open(url, 10000);
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < maxBytes && (n = in.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - out.size()))) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /** HTTPGET|url=..|timeout=10000: status, time to first byte, total time and size. */
    public static String getHttpGetResponse(String cmd) {
        return httpGet(cmd, false);
    }

    /** HTTPGETFULL: as HTTPGET, plus header sizes, content type and the body (gzip+Base64). */
    public static String getHttpGetFullResponse(String cmd) {
        return httpGet(cmd, true);
    }

    private static String httpGet(String cmd, boolean full) {
        Map<String, String> p = params(cmd);
        String url = p.get("url");
        HttpURLConnection conn = null;
        try {
            long start = System.currentTimeMillis();
            conn = open(url, intParam(p, "timeout", 10000));
            int requestHeadersSize = app.probe2.NetworkUtils.getRequestHeadersSize(conn);
            int code = conn.getResponseCode();
            long ttfb = System.currentTimeMillis() - start;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(code >= 400 ? conn.getErrorStream() : conn.getInputStream(), body);
            String res = "|URL=" + url + "|ResponseCode=" + code + "|TTFB=" + ttfb + "|Time=" + (System.currentTimeMillis() - start)
                    + "|Size=" + body.size();
            if (full) {
                res += "|RequestHeadersSize=" + requestHeadersSize
                        + "|ResponseHeadersSize=" + app.probe2.NetworkUtils.getResponseHeadersSize(conn)
                        + "|ContentType=" + conn.getContentType()
                        + "|Body=" + app.probe2.NetworkUtils.compressStream(body);
            }
            return res;
        } catch (Exception e) {
            return "|URL=" + url + error(e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** HTTPGETGGC|url=..: the Google Global Cache (googlevideo) hosts named in the page. */
    public static String extractGoogleVideoUrls(String cmd) {
        String url = params(cmd).get("url");
        try {
            long start = System.currentTimeMillis();
            String page = getHttpResponse(url, 4L * 1024 * 1024);
            Matcher m = Pattern.compile("([a-zA-Z0-9.-]+\\.googlevideo\\.com)").matcher(page.replace("\\/", "/"));
            LinkedHashSet<String> hosts = new LinkedHashSet<>();
            while (m.find()) hosts.add(m.group(1));
            return "|URL=" + url + "|GGC=" + TextUtils.join(",", hosts) + "|Count=" + hosts.size()
                    + "|Time=" + (System.currentTimeMillis() - start);
        } catch (Exception e) {
            return "|URL=" + url + error(e);
        }
    }

    /** HTTPPOSTFULL|url=..|body=..|contentType=..|size=n (random bytes instead of body). */
    public static String httpPostFullResponse(String cmd) {
        Map<String, String> p = params(cmd);
        String url = p.get("url");
        HttpURLConnection conn = null;
        try {
            byte[] data;
            if (p.containsKey("size")) {
                data = new byte[intParam(p, "size", 0)];
                new Random().nextBytes(data);
            } else {
                data = (p.get("body") == null ? "" : p.get("body")).getBytes("UTF-8");
            }
            long start = System.currentTimeMillis();
            conn = open(url, intParam(p, "timeout", 10000));
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", p.containsKey("contentType") ? p.get("contentType") : "application/octet-stream");
            conn.setFixedLengthStreamingMode(data.length);
            int requestHeadersSize = app.probe2.NetworkUtils.getRequestHeadersSize(conn);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            int code = conn.getResponseCode();
            long ttfb = System.currentTimeMillis() - start;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(code >= 400 ? conn.getErrorStream() : conn.getInputStream(), body);
            return "|URL=" + url + "|ResponseCode=" + code + "|TTFB=" + ttfb + "|Time=" + (System.currentTimeMillis() - start)
                    + "|SentBytes=" + data.length + "|Size=" + body.size() + "|RequestHeadersSize=" + requestHeadersSize
                    + "|ResponseHeadersSize=" + app.probe2.NetworkUtils.getResponseHeadersSize(conn)
                    + "|Body=" + app.probe2.NetworkUtils.compressStream(body);
        } catch (Exception e) {
            return "|URL=" + url + error(e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * PAGELOADWPTCEF|url=..|timeout=60|userAgent=..|getDomains=true|getURLs=true: loads the page in a
     * ProbeWebView and returns its Navigation Timing text (with the |PNT= block the manager cuts out).
     */
    public static String getPageLoadResponse(Context ctx, String cmd) {
        Map<String, String> p = params(cmd);
        String url = p.get("url");
        final Bundle[] result = {null};
        final CountDownLatch done = new CountDownLatch(1);
        ProbeWebView webView = new ProbeWebView(b -> {
            result[0] = b;
            done.countDown();
        });
        try {
            Intent intent = new Intent();
            intent.putExtra("url", url);
            if (p.containsKey("userAgent")) intent.putExtra("userAgent", p.get("userAgent"));
            intent.putExtra("getDomains", Boolean.parseBoolean(p.get("getDomains")));
            intent.putExtra("getURLs", Boolean.parseBoolean(p.get("getURLs")));
            webView.load(ctx, intent);
            if (!done.await(intParam(p, "timeout", 60), TimeUnit.SECONDS)) {
                return "|URL=" + url + "|ERROR=PageLoadTimeout";
            }
            Bundle b = result[0];
            return "|URL=" + url + b.getString("result") + b.getString("errors") + b.getString("domains") + b.getString("urls")
                    + "|UserAgent=" + b.getString("userAgent");
        } catch (Exception e) {
            return "|URL=" + url + error(e);
        } finally {
            webView.destroy();
        }
    }

    //====================================================================================================================
    // THROUGHPUT
    //====================================================================================================================

    /**
     * NETFLIXSPEEDTEST|url=..|duration=15: opens the speed-test page in a ProbeWebView and samples
     * this app's traffic while it runs; the result is the mean of the best samples in Mbps.
     */
    public static String getNetflixSpeedTestResponse(Context ctx, String cmd) {
        Map<String, String> p = params(cmd);
        String url = p.get("url");
        ProbeWebView webView = new ProbeWebView(null);
        try {
            Intent intent = new Intent();
            intent.putExtra("url", url);
            webView.startSpeedSampling(intParam(p, "sample", 500));
            webView.load(ctx, intent);
            Thread.sleep(intParam(p, "duration", 15) * 1000L);
            webView.stop();
            Float speed = webView.getAverageSpeed(intParam(p, "top", 5));
            if (speed == null) return "|URL=" + url + "|ERROR=NoTraffic";
            return "|URL=" + url + "|Speed=" + NetworkUtils.roundFloat(speed, 2);
        } catch (Exception e) {
            return "|URL=" + url + error(e);
        } finally {
            webView.stop();
            webView.destroy();
        }
    }

    /**
     * NETFLIXDLSPEEDTEST|url=..|duration=10: asks the API at url for its targets ({"targets":[{"url":..}]})
     * and downloads from all of them at once for the duration; the download speed is in Mbps.
     */
    public static String fetchNetflixSpeedTest(Context ctx, String cmd) {
        Map<String, String> p = params(cmd);
        String url = p.get("url");
        try {
            JSONArray targets = new JSONObject(getHttpResponse(url, 64 * 1024)).getJSONArray("targets");
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < targets.length(); i++) urls.add(targets.getJSONObject(i).getString("url"));
            if (urls.isEmpty()) return "|URL=" + url + "|ERROR=NoTargets";
            long[] transfer = download(urls, intParam(p, "duration", 10) * 1000L);
            return "|URL=" + url + "|Targets=" + urls.size() + "|DLSpeed=" + mbps(transfer) + "|Bytes=" + transfer[0]
                    + "|Time=" + transfer[1];
        } catch (Exception e) {
            return "|URL=" + url + error(e);
        }
    }

    /**
     * SPEEDTESTCLIENT|server=http://host/path|duration=5|threads=2: latency (TCP connects to the
     * server), download from server/file?size=.. and upload to server/upload. The duration of each
     * phase is cut to fit the request's time limit.
     */
    public static String buildResponse(Context ctx, String cmd, LaunchRequest lr) {
        Map<String, String> p = params(cmd);
        String server = p.get("server");
        try {
            long duration = intParam(p, "duration", 5) * 1000L;
            if (lr != null && lr.timeLimit > 0) duration = Math.min(duration, lr.timeLimit / 3);
            int threads = intParam(p, "threads", 2);
            URL url = new URL(server);
            int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
            List<Long> pings = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                long t = connectTime(url.getHost(), port, 2000);
                if (t >= 0) pings.add(t);
            }
            if (pings.isEmpty()) return "|Server=" + server + "|ERROR=ServerUnreachable";
            long min = pings.get(0), jitter = 0;
            for (int i = 0; i < pings.size(); i++) {
                min = Math.min(min, pings.get(i));
                if (i > 0) jitter += Math.abs(pings.get(i) - pings.get(i - 1));
            }
            List<String> files = new ArrayList<>();
            for (int i = 0; i < threads; i++) files.add(server + "/file?size=" + intParam(p, "size", 25 * 1024 * 1024));
            long[] dl = download(files, duration);
            long[] ul = upload(server + "/upload", threads, duration);
            return "|Server=" + server + "|Ping=" + min + "|Jitter=" + (pings.size() > 1 ? jitter / (pings.size() - 1) : 0)
                    + "|Download=" + mbps(dl) + "|DLBytes=" + dl[0] + "|Upload=" + mbps(ul) + "|ULBytes=" + ul[0];
        } catch (Exception e) {
            return "|Server=" + server + error(e);
        }
    }

    /** ROUTERINFO|: the UPnP description of this network's router. */
    public static String getDeviceInfo(Context ctx, String cmd) {
        try {
            UpnpGatewayFinder finder = new UpnpGatewayFinder(ctx);
            finder.start();
            finder.join();
            RouterInfo router = finder.findDeviceForNetwork(ctx);
            if (router == null) return "|ERROR=RouterNotFound" + (finder.getStatus().isEmpty() ? "" : ":" + finder.getStatus());
            return "|RouterIP=" + router.getIp() + "|RouterFriendlyName=" + router.getFriendlyName()
                    + "|RouterModelName=" + router.getModelName() + "|RouterModelNumber=" + router.getModelNumber()
                    + "|RouterManufacturer=" + router.getManufacturer() + "|RouterLocation=" + router.getLocation();
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * ROUTERSPEEDTEST|duration=10: reads the router's WAN byte counters (UPnP) at the start and the
     * end of the duration; the rates are the whole network's traffic in Mbps.
     */
    public static String runTest(Context ctx, String cmd) {
        try {
            // {sent, received, time of the received reading}
            final long[] counters = {-1, -1, 0};
            final String[] errors = {""};
            UpnpTrafficQuery query = new UpnpTrafficQuery(ctx, (code, response) -> {
                try {
                    if (code == 200) counters[0] = Long.parseLong(String.valueOf(response));
                    else if (code == 100) {
                        counters[1] = Long.parseLong(String.valueOf(response));
                        counters[2] = System.currentTimeMillis();
                    } else errors[0] += response;
                } catch (NumberFormatException e) {
                    errors[0] += "[counter]" + response + ";";
                }
            });
            query.start();
            query.join();
            if (!query.isResultUsable()) return "|ERROR=RouterNotUsable" + (errors[0].isEmpty() ? "" : ":" + errors[0]);
            query.pollTrafficLoop();
            long[] first = counters.clone();
            Thread.sleep(intParam(params(cmd), "duration", 10) * 1000L);
            counters[0] = counters[1] = -1;
            query.pollTrafficLoop();
            if (first[0] < 0 || first[1] < 0 || counters[0] < 0 || counters[1] < 0) return "|ERROR=NoRouterCounters" + errors[0];
            long time = counters[2] - first[2];
            return "|RouterDL=" + mbps(new long[]{counters[1] - first[1], time}) + "|RouterUL=" + mbps(new long[]{counters[0] - first[0], time})
                    + "|RouterBytesReceived=" + (counters[1] - first[1]) + "|RouterBytesSent=" + (counters[0] - first[0]) + "|Time=" + time;
        } catch (Exception e) {
            return error(e);
        }
    }

    //====================================================================================================================
    // UDP TESTS
    //====================================================================================================================

    /** AKAMAI|protocol=..|host=..|port=..|...: hands the test to AkamaiWorker, which posts its own record. */
    public static String scheduleAkamaiWorker(Context ctx, String cmd) {
        try {
            Data.Builder data = new Data.Builder();
            for (Map.Entry<String, String> entry : params(cmd).entrySet()) {
                if (Arrays.asList("protocol", "host", "city").contains(entry.getKey())) {
                    data.putString(entry.getKey(), entry.getValue());
                } else if (Arrays.asList("tcpNoDelay", "routerPing").contains(entry.getKey())) {
                    data.putBoolean(entry.getKey(), Boolean.parseBoolean(entry.getValue()));
                } else {
                    data.putInt(entry.getKey(), Integer.parseInt(entry.getValue()));
                }
            }
            WorkManager.getInstance(ctx).enqueue(new OneTimeWorkRequest.Builder(AkamaiWorker.class).setInputData(data.build()).build());
            return "|AKAMAI=Scheduled";
        } catch (Exception e) {
            return error(e);
        }
    }

    /** VOIP|server_address=..|port_sip=..|port_rtp=..|count=..|...: the SIP/RTP call test. */
    public static String getVoIPResponse(Context ctx, String cmd, VoIPCallTask.Callback callback) {
        try {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : params(cmd).entrySet()) bundle.putString(entry.getKey(), entry.getValue());
            return "|VoIP=" + new Gson().toJson(new VoIPCallTask(bundle).execute(callback));
        } catch (Exception e) {
            return error(e);
        }
    }

    //====================================================================================================================
    // HELPER
    //====================================================================================================================

    /** The key=value arguments after the command's prefix; an argument without "=" is a flag. */
    static Map<String, String> params(String cmd) {
        Map<String, String> map = new LinkedHashMap<>();
        if (cmd == null) return map;
        String[] parts = cmd.split("\\|");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) map.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            else if (!parts[i].trim().isEmpty()) map.put(parts[i].trim(), "true");
        }
        return map;
    }

    static int intParam(Map<String, String> p, String key, int def) {
        try {
            return p.containsKey(key) ? Integer.parseInt(p.get(key)) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String error(Exception e) {
        EDebug.l(e);
        return "|ERROR=" + e.getClass().getSimpleName() + ":" + e.getMessage();
    }

    private static WifiManager wifiManager(Context ctx) {
        return (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** DhcpInfo and WifiInfo hold IPv4 addresses as little-endian ints. */
    private static String ipv4(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    private static HttpURLConnection open(String url, int timeout) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        return conn;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        if (in == null) return;
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        in.close();
    }

    private static String readAll(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null) sb.append(line).append('\n');
        return sb.toString();
    }

    /** Connect time in ms, -1 when the connect fails. */
    static long connectTime(String host, int port, int timeout) {
        try (Socket socket = new Socket()) {
            InetSocketAddress address = new InetSocketAddress(host, port);
            long start = System.currentTimeMillis();
            socket.connect(address, timeout);
            return System.currentTimeMillis() - start;
        } catch (Exception e) {
            return -1;
        }
    }

    /** {bytes, ms} as Mbps, two decimals. */
    static float mbps(long[] transfer) {
        return transfer[1] <= 0 ? 0 : NetworkUtils.roundFloat(transfer[0] * 8F / transfer[1] / 1000F, 2);
    }

    /** Downloads each url on its own thread, again and again, until the duration ends: {bytes, ms}. */
    static long[] download(final List<String> urls, final long durationMs) throws Exception {
        final AtomicLong bytes = new AtomicLong();
        final long start = System.currentTimeMillis();
        List<Thread> threads = new ArrayList<>();
        for (final String url : urls) {
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[16 * 1024];
                while (System.currentTimeMillis() - start < durationMs) {
                    HttpURLConnection conn = null;
                    try {
                        conn = open(url, 10000);
                        InputStream in = conn.getInputStream();
                        int n;
                        while ((n = in.read(buffer)) != -1 && System.currentTimeMillis() - start < durationMs) bytes.addAndGet(n);
                        in.close();
                    } catch (Exception e) {
                        EDebug.l(e);
                        return;
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                }
            });
            thread.start();
            threads.add(thread);
        }
        for (Thread thread : threads) thread.join();
        return new long[]{bytes.get(), System.currentTimeMillis() - start};
    }

    /** Posts random data to url on several threads until the duration ends: {bytes, ms}. */
    static long[] upload(final String url, int threadCount, final long durationMs) throws Exception {
        final AtomicLong bytes = new AtomicLong();
        final long start = System.currentTimeMillis();
        final byte[] chunk = new byte[64 * 1024];
        new Random().nextBytes(chunk);
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < threadCount; i++) {
            Thread thread = new Thread(() -> {
                while (System.currentTimeMillis() - start < durationMs) {
                    HttpURLConnection conn = null;
                    try {
                        conn = open(url, 10000);
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setChunkedStreamingMode(chunk.length);
                        OutputStream out = conn.getOutputStream();
                        long sent = 0;
                        while (sent < 4L * 1024 * 1024 && System.currentTimeMillis() - start < durationMs) {
                            out.write(chunk);
                            sent += chunk.length;
                        }
                        out.close();
                        if (conn.getResponseCode() == 200) bytes.addAndGet(sent);
                        conn.getInputStream().close();
                    } catch (Exception e) {
                        EDebug.l(e);
                        return;
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                }
            });
            thread.start();
            threads.add(thread);
        }
        for (Thread thread : threads) thread.join();
        return new long[]{bytes.get(), System.currentTimeMillis() - start};
    }
}
