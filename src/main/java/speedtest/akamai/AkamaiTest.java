package speedtest.akamai;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bradania.android.sdk.Room.BackupData;
import app.location.GdprChecker;
import app.module.TelephonyProvider;
import permission.PermissionChecker;
import app.probe.PacketStats;
import app.probe.ProbeCounters;
import app.probe.ProbeInfo;
import app.probe.TestConfig;
import app.probe2.ProbeCommands;
import app.probe2.ProbeCommandsManager;
import com.google.gson.Gson;
import app.util.ConfigUtils;
import app.util.LocationUtils;
import app.util.NetworkUtils;
import app.util.SettingsStore;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;

import location.helper.LocationCallback;
import location.helper.LocationHelper;
import location.helper.LocationHelperFactory;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AkamaiTest {

    private LocationHelper persmission = null;
    private Bundle params = null;
    private FinishListener listener = null;
    private Context context = null;
    private Location lastLocation = null;
    private Thread keepAliveThread = null;
    private UdpPingTest udpTest = null;
    private ConfigLoader tcpTest = null;

    public AkamaiTest(FinishListener listener) {
        this.listener = listener;
    }

    /**
     * This thread only sleeps, in 60-second steps, until 360000 ms have passed; it does no other
     * work.
     */
    private void startKeepAlive() {
        keepAliveThread = new Thread(new Runnable() {
            public void run() {
                try {
                    long stopTime = System.currentTimeMillis() + 360000;
                    while (System.currentTimeMillis() < stopTime) {
                        Thread.sleep(60000);
                    }
                } catch (Exception e) {
                }
            }
        });
        keepAliveThread.start();
    }

    private void startUDPTest2(Context context) {
        EDebug.log("AkamaiTest::startUDPTest()");

        udpTest = new UdpPingTest(this, context, params, new FinishListener() {
            @Override
            public void onFinished(boolean forceCancel) {
                EDebug.log("AkamaiTest::UDP test finished!");
                reportResult(udpTest);
            }
        });
        udpTest.start();
    }

    /**
     * Builds the report from a finished test and uploads it. Any exception here, including a null
     * lastLocation or an interval of 0, ends the run through finishTest(true).
     */
    private void reportResult(TestData test) {

        try {
            TestResult testResult = new TestResult();
            TreeMap<Integer, String> pings = test.getPingResults();
            ProbeCounters traceRoutes[] = test.getTraceRoutes();

            testResult.setServerHostname(test.getHost());
            InetAddress address = null;

            // A failed lookup is tolerated; resolvedIp is then left unset.
            try {
                address = InetAddress.getByName(test.getHost());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            if (address != null) {
                testResult.setResolvedIp(address.getHostAddress());
            }

            testResult.setStarted(test.getStartTime());
            testResult.setCompleted(test.getDuration());
            ProbeInfo probeInfo = new ProbeInfo();
            probeInfo.setCityName(LocationUtils.getCityName(context, lastLocation, true));

            TelephonyManager telephonyManager = TelephonyProvider.getInstance().getTelephonyManager(context);
            probeInfo.setConnectionType(NetworkUtils.getNetworkTypeName(context, telephonyManager));

            probeInfo.setCountryCode(LocationUtils.getCountryCode2(context, lastLocation));

            probeInfo.setDnsResolver(app.probe2.NetworkUtils.getDnsResolverIp());

            // Throws if lastLocation is null; the outer catch turns that into finishTest(true).
            probeInfo.setGeolocationAccuracy((int) lastLocation.getAccuracy());

            probeInfo.setIpAddress(ProbeCommands.getPublicIp(""));
            probeInfo.setLatitude((float) lastLocation.getLatitude());
            probeInfo.setLongitude((float) lastLocation.getLongitude());
            probeInfo.setPlatform("Android");
            probeInfo.setProbeId(SettingsStore.getInstance(context).getUserId());
            probeInfo.setVersion("4.2.256");
            TestConfig testConfig = new TestConfig();
            testConfig.setProtocol(test.getProtocol());
            testConfig.setDuration(test.getPacketCount());
            // Integer division: an interval of 200 gives 5 per second, any interval above 1000
            // gives 0, and 0 throws ArithmeticException.
            testConfig.setRate(1000 / test.getIntervalMs());
            testConfig.setTimeout(test.getTestId());
            testConfig.setPayloadSize(test.getTimeout());
            ArrayList<String> messages = new ArrayList<>();

            if (traceRoutes != null) {
                // One message per non-null hop, "index|lostPackets|hasError|errorCode|rtt". An
                // index of 3 with 0 lost and errorCode -1 gives "3|0|false||" followed by the rtt.
                for (int i = 0; i < traceRoutes.length; i++) {
                    if (traceRoutes[i] != null) {
                        short errorCode = traceRoutes[i].errorCode;
                        String byTTL = i + "|";
                        byTTL += traceRoutes[i].lostPackets + "|";
                        byTTL += (errorCode != -1) + "|";
                        byTTL += (errorCode != -1 ? errorCode : "") + "|";

                        if (traceRoutes[i].receivedPackets != -1) {
                            // The difference of receivedPackets and sentPackets is taken as
                            // microseconds, truncated to whole milliseconds, then divided by 1000.
                            // A difference of 12345 gives 12 ms, written as 0.012.
                            double rtt = (double) TimeUnit.MILLISECONDS.convert(traceRoutes[i].receivedPackets - traceRoutes[i].sentPackets, TimeUnit.MICROSECONDS) / 1000;
                            byTTL += rtt;
                        }
                        EDebug.log(byTTL);
                        messages.add(byTTL);
                    }
                }
            }

            ArrayList<String> rawPings = new ArrayList<>();

            // TreeMap keys are visited in ascending order, so rawPings keeps the key order.
            if (pings != null && !pings.isEmpty()) {
                Set<Integer> keys = pings.keySet();

                for (Integer key : keys) {
                    try {
                        // Each value is "prefix|output line". Header and summary lines from ping
                        // output are skipped, and entries without a "|" are dropped.
                        String[] arr = pings.get(key).split("\\|");

                        if (arr.length > 1) {
                            if (!arr[1].contains("statistics")
                                    && !arr[1].contains("min/avg/max/mdev")
                                    && !arr[1].contains("bytes of data.")
                                    && !arr[1].contains(" packets transmitted, ")) {
                                String byPing = arr[0] + "|";
                                byPing += arr[1].contains("time=") + "|";

                                if (arr[1].contains("time=")) {
                                    // For "time=12.3 ms" the text between "time=" and the last
                                    // "ms" is "12.3 ", and Float.valueOf trims the space, giving
                                    // "prefix|true|12.3". If "ms" comes only before "time=",
                                    // substring throws and the catch skips this entry.
                                    int s1 = arr[1].lastIndexOf("time=");
                                    int s2 = arr[1].lastIndexOf("ms");

                                    if (s1 >= 0 && s2 >= 0) {
                                        byPing += Float.valueOf(arr[1].substring(s1 + 5, s2));
                                    } else {
                                        // A line with "time=" but no "ms" is dropped instead of
                                        // being added without a value.
                                        continue;
                                    }
                                }
                                rawPings.add(byPing);
                            }
                        }
                    } catch (Exception e) {
                        EDebug.log(e);
                    }
                }
            }
            PacketStats packetStats = new PacketStats();

            packetStats.setInvalidPackets(test.getPacketLoss());
            packetStats.setOutOfOrder(test.getDownloadSpeed());
            packetStats.setTcpErrors(test.getSignalLevel());
            packetStats.setTimeouts(test.getRetryCount());
            packetStats.setUdpErrors(test.getMinRtt());
            testResult.setProbeInfo(probeInfo);
            testResult.setConfiguration(testConfig);
            testResult.setMessages(messages);
            testResult.setPings(rawPings);
            testResult.setErrors(packetStats);
            testResult.setUserCity(test.getClientId());
            String jsonT = new Gson().toJson(testResult);
            EDebug.log("JSON -> " + jsonT);
            sendToLogA(context, testResult, 0);

        } catch (Exception e) {
            EDebug.log(e);
            finishTest(true);
        }
    }

    /**
     * Every step is null-checked, so this can run before start3 has set anything and can be called
     * more than once.
     */
    private void finishTest(boolean forceCancel) {
        if (persmission != null) {
            persmission.stopLocationUpdates2();
        }

        if (keepAliveThread != null) {
            // Interrupting ends the keep-alive sleep loop through its caught InterruptedException.
            keepAliveThread.interrupt();
        }

        if (listener != null) {
            listener.onFinished(forceCancel);
        }
    }

    private void startTCPTest2(Context context) {
        EDebug.log("AkamaiTest::startTCPTest()");

        tcpTest = new ConfigLoader(context, params, new FinishListener() {
            @Override
            public void onFinished(boolean forceCancel) {
                EDebug.log("AkamaiTest::TCP test finished!");
                reportResult(tcpTest);
            }
        });

        tcpTest.start();
    }

    /**
     * Stores the application context so that later callbacks do not hold the caller's context.
     */
    public void start3(final Context context, Bundle params) {
        this.params = params;
        this.context = context.getApplicationContext();
        EDebug.log(params.toString());
        persmission = LocationHelperFactory.create(context);
        persmission.startPeriodicLocation(10000, new LocationCallback() {
            @Override
            public void onFailed(String message) {
                EDebug.log("@ AkamaiTest::requestPeriodicLocation:onFailed(): "+ message);
            }

            @Override
            public void onLocation(Location location) {
                lastLocation = location;
                if (lastLocation == null) {
                    EDebug.log("AkamaiTest::Can't get user location");
                    finishTest(true);
                } else {
                    EDebug.log("AkamaiTest::Got location");
                    String protocol =  AkamaiTest.this.params.getString("protocol");

                    // The protocol must be exactly "UDP" or "TCP", case-sensitive. A missing or
                    // other value ends the run with forceCancel true.
                    if (protocol != null) {
                        if (protocol.contentEquals("UDP")) {
                            startUDPTest2(context);
                            startKeepAlive();
                        } else if (protocol.contentEquals("TCP")) {
                            startTCPTest2(context);
                            startKeepAlive();
                        } else {
                            EDebug.log("@ AkamaiTest::Wrong protocol! Exit!");
                            finishTest(true);
                        }
                    } else {
                        finishTest(true);
                    }
                }
            }
        });
    }

    /**
     * forceCancel is true when the run is aborted (no location, bad protocol, failed report) and
     * false after an upload or backup.
     */
    public interface FinishListener {
        public void onFinished(boolean forceCancel);
    }

    public interface TestData {

        public String getClientId();

        public String getProtocol();

        public long getStartTime();

        public long getDuration();

        public String getHost();

        public Integer getTimeout();

        public Integer getIntervalMs();

        public Integer getTestId();

        public Integer getPacketCount();

        public TreeMap<Integer, String> getPingResults();

        public ProbeCounters[] getTraceRoutes();

        public Integer getMinRtt();

        public Integer getDownloadSpeed();

        public Integer getPacketLoss();

        public Integer getSignalLevel();

        public Integer getRetryCount();
    }


    /**
     * Sends one report; retry counts prior attempts, from 0 to 3. Any response other than 200,
     * including -1 after an exception, triggers another call with retry + 1, so there are at most
     * four attempts. At retry 3, a report with a known location is stored as a backup instead.
     */
    public void sendToLogA(Context context, TestResult testResult, int retry) {

        EDebug.log("AkamaiTest::SendToLogA - START");
        HttpURLConnection httpUrlConnection = null;
        OutputStream oStream = null;
        int responseCode = -1;
        String url;
        this.context = context;
        JSONObject postData = new JSONObject();

        try {
            PermissionChecker checker = PermissionChecker.getInstance(context);
            url = checker.getBaseUrl();
            // A configured server replaces the base URL; "/loga" is appended to whichever is used.
            String cfg_server = ConfigUtils.getConfigParam(context);
            if (cfg_server != null) {
                url = cfg_server;
            }

            url += "/loga";
            EDebug.log("AkamaiTest:SendToLogA: URL -> " + url);
            URL UrlEntity = new URL(url);
            httpUrlConnection = (HttpURLConnection) UrlEntity.openConnection();
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Content-Type", "application/json");

            httpUrlConnection.setChunkedStreamingMode(0);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setConnectTimeout(60000);
            httpUrlConnection.setReadTimeout(60000);

            // This wait only runs if no periodic fix arrived. If none comes in time, lastLocation
            // stays null and the Lat, Lon and Acc fields are omitted.
            if (lastLocation == null) {
                final Location[] locArr = new Location[]{null};
                persmission.requestOneTimeLocation2(new LocationCallback() {
                    @Override
                    public void onFailed(String message) {
                        EDebug.log("@ AkamaiTest::SendToLogA:requestOneTimeLocation:onFailed: " + message);
                    }

                    @Override
                    public void onLocation(Location location) {
                        locArr[0] = location;
                    }
                });

                // Wait up to eight seconds for a one-time location fix
                int retryEntity = 0;
                while (retryEntity < 8 && locArr[0] == null) {
                    NetworkUtils.sleep(1000);
                    retryEntity++;
                }
                lastLocation = locArr[0];
            }

            String osVersion = NetworkUtils.getOsVersion();
            String countryCode = LocationUtils.getCountryCode2(context, lastLocation);
            String cityName = LocationUtils.getCityName(context, lastLocation, true);
            String deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL;
            String packageName = context.getPackageName();
            String wifiRssi = ProbeCommandsManager.getWifiRssi(context);
            String bSSID = ProbeCommands.getSafeValue(context);
            String networkOperator = "";
            String simOperator = "";
            String cellularType = "";
            String CID = null;
            String LAC = null;
            String PSC = null;
            TelephonyManager tm = TelephonyProvider.getInstance().getActiveTelephonyManager(context);
            String activeConnection = "";

            // Without a telephony manager, the operator and type fields stay empty and are left
            // out of the post below.
            if (tm != null) {
                simOperator = tm.getSimOperator();
                networkOperator = tm.getNetworkOperator();
                cellularType = ProbeCommandsManager.getNetworkTypeName(context, tm);
                activeConnection = NetworkUtils.getNetworkTypeName(context, tm);
            }
            GsmCellLocation gsmCellLocation = null;

            try {
                CellLocation cellLocation = tm.getCellLocation();
                if (cellLocation instanceof GsmCellLocation) {
                    gsmCellLocation = (GsmCellLocation) cellLocation;
                }
            } catch (Exception e) {
            }

            if (gsmCellLocation != null) {
                CID = gsmCellLocation.getCid() + "";
                LAC = gsmCellLocation.getLac() + "";
                PSC = gsmCellLocation.getPsc() + "";
            }
            String signalStrength = ProbeCommandsManager.getSignalStrengthString(context);
            HashMap<String, String> cellInfo = ProbeCommandsManager.getCellInfoMap(context);
            Boolean isCharging = NetworkUtils.isCharging2(context);

            // Optional fields are added only when they have a value; empty strings and nulls are
            // never sent.
            if (isCharging != null) {
                postData.put("Charging", isCharging ? 1 : 0);
            }

            if (lastLocation != null) {
                postData.put("Lat", lastLocation.getLatitude());
                postData.put("Lon", lastLocation.getLongitude());
                postData.put("Acc", lastLocation.getAccuracy());
            }

            if (countryCode != null && !countryCode.isEmpty()) {
                postData.put("CountryCodeL", countryCode);
            }

            if (cityName != null && !cityName.isEmpty()) {
                postData.put("CityName", cityName);
            }

            if (osVersion != null && !osVersion.isEmpty()) {
                postData.put("OS", osVersion);
            }

            if (networkOperator != null && !networkOperator.isEmpty()) {
                postData.put("NetworkOperator", networkOperator);
            }

            if (simOperator != null && !simOperator.isEmpty()) {
                postData.put("SimOperator", simOperator);
            }

            if (cellularType != null && !cellularType.isEmpty()) {
                postData.put("CellularType", cellularType);
            }

            if (wifiRssi != null && !wifiRssi.isEmpty()) {
                postData.put("RSSI", wifiRssi);
            }

            if (CID != null && !CID.isEmpty()) {
                postData.put("CID", CID);
            }

            if (LAC != null && !LAC.isEmpty()) {
                postData.put("LAC", LAC);
            }

            if (PSC != null && !PSC.isEmpty()) {
                postData.put("PSC", PSC);
            }

            Integer linkSpeed = ProbeCommands.getWifiLinkSpeed(context);

            if (linkSpeed != null) {
                postData.put("LinkSpeed", linkSpeed);
            }

            if (cellInfo != null && !cellInfo.isEmpty()) {
                // cellInfo keys go straight into the top-level object and replace any earlier
                // field with the same name. The fixed fields put after this replace cellInfo keys
                // in turn.
                for (Map.Entry<String, String> entry : cellInfo.entrySet()) {
                    postData.put(entry.getKey(), entry.getValue());
                }
            }

            if (signalStrength != null && !signalStrength.isEmpty()) {
                postData.put("SignalStrengthString", signalStrength);
            }

            if (bSSID != null && !bSSID.isEmpty()) {
                postData.put("BSSID", bSSID);
            }

            String SSAID = "";

            // In a GDPR country the user id is never sent; "NONE" is sent instead.
            if (GdprChecker.checkGdprCountry(context, countryCode)) {
                SSAID = "NONE";
            } else {
                SSAID = SettingsStore.getInstance(context).getUserId();
            }

            String gZip = new Gson().toJson(testResult);

            EDebug.log(gZip);
            postData.put("ActiveConnection", activeConnection);
            postData.put("DeviceInfo", deviceInfo);
            postData.put("PackageName", packageName);
            postData.put("TestResult", app.probe2.NetworkUtils.compressString(gZip));
            postData.put("UniqueID", SSAID);
            postData.put("Version", "4.2.256|" + ProbeCommandsManager.getAppVersionName(context));
            postData.put("OSVersion", android.os.Build.VERSION.SDK_INT + "|" + android.os.Build.VERSION.RELEASE);
            postData.put("Retry", String.valueOf(retry));
            String addStr = SettingsStore.getInstance(context).getAdditionalInfo();

            // The additional info holds CRLF-separated "key=value" lines, split on the first "="
            // only. "City=A=B" gives City with the value "A=B". Only AsnID, City, CountryCode and
            // NetworkName are copied.
            if (!addStr.isEmpty()) {
                String[] addInfo = addStr.split(Pattern.quote("\r\n"));

                for (int i = 0; i < addInfo.length; i++) {
                    String[] tmpLine = addInfo[i].split(Pattern.quote("="), 2);

                    if (tmpLine.length == 2 && (tmpLine[0].equals("AsnID") || tmpLine[0].equals("City") || tmpLine[0].equals("CountryCode") || tmpLine[0].equals("NetworkName"))) {
                        postData.put(tmpLine[0], tmpLine[1]);
                    }
                }
            }
            oStream = new DataOutputStream(httpUrlConnection.getOutputStream());
            String jsonResults = postData.toString();
            jsonResults = jsonResults.replace("\\\\u", "\\u");
            EDebug.log("AkamaiTest:: -> SendToLogA: Prepared data -> " + jsonResults);
            oStream.write(jsonResults.getBytes("UTF-8"));
            oStream.flush();
            oStream.close();
            responseCode = httpUrlConnection.getResponseCode();
            EDebug.log("AkamaiTest::SendToLogA:Response:" + httpUrlConnection.getResponseMessage());

            EDebug.log("AkamaiTest::SendToLogA:Retry:" + retry + ":" + responseCode);

            int pingCount = 0;

            if (testResult.getMessages() != null) {
                pingCount = testResult.getMessages().size();
            }
            int tracerouteCount = 0;

            if (testResult.getPings() != null) {
                tracerouteCount = testResult.getPings().size();
            }

            // Reached only after a response code has been read, whatever its value; the retry
            // decision follows after the finally.
            finishTest(false);
        } catch (Exception e) {
            EDebug.log(e, "AkamaiTest::SendToLogA: %d", retry);
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }

        if (responseCode != 200 && retry < 3) {
            EDebug.log("AkamaiTest::SendToLogA:Retry:" + (retry + 1) + ":" + responseCode);
            sendToLogA(context, testResult, retry + 1);
        } else if (responseCode != 200 && retry == 3 && lastLocation != null) {
            EDebug.log("! AkamaiTest::BACKUP! -> " + postData.toString());

            try {
                postData.put("Backup", System.currentTimeMillis());
                BackupData backupDataEntity = new BackupData();
                backupDataEntity.timestamp = System.currentTimeMillis();
                backupDataEntity.type = "logA";
                backupDataEntity.data = postData.toString();
                AppDatabase.getInstance(context).backupDataDao().insert(backupDataEntity);
            } catch (Exception e) {
                EDebug.log(e);
            }
            finishTest(false);
        }
    }

    /**
     * Posts an already-built backup body to the same endpoint. Returns true only for a 200
     * response, and false on any exception.
     */
    public boolean sendBackupToLogA(Context context, String dataR) {

        EDebug.log("AkamaiTest::SendBackupToLogA - START");
        boolean result = false;
        HttpURLConnection httpUrlConnection = null;
        OutputStream oStream = null;
        int responseCode = -1;
        String url;

        try {
            PermissionChecker checker = PermissionChecker.getInstance(context);
            url = checker.getBaseUrl();
            String cfg_server = ConfigUtils.getConfigParam(context);
            if (cfg_server != null) {
                url = cfg_server;
            }

            url += "/loga";
            EDebug.log("AkamaiTest:SendBackupToLogA: URL -> " + url);
            URL UrlEntity = new URL(url);
            httpUrlConnection = (HttpURLConnection) UrlEntity.openConnection();
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Content-Type", "application/json");

            httpUrlConnection.setChunkedStreamingMode(0);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setConnectTimeout(60000);
            httpUrlConnection.setReadTimeout(60000);

            oStream = new DataOutputStream(httpUrlConnection.getOutputStream());
            // Same unescaping as in sendToLogA, applied to the stored body text.
            String jsonResults = dataR.replace("\\\\u", "\\u");
            EDebug.log("AkamaiTest::SendBackupToLogA: Prepared data -> " + jsonResults);
            oStream.write(jsonResults.getBytes("UTF-8"));
            oStream.flush();
            oStream.close();
            responseCode = httpUrlConnection.getResponseCode();
            EDebug.log("AkamaiTest::SendBackupToLogA:responseCode -> " + responseCode);
            if(responseCode == 200) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            EDebug.log(e);
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }

        return result;
    }
}
