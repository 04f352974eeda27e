/*
 * Runs Android Wi-Fi scans and Wi-Fi RTT ranging for the listener held by RangingController. reset
 * registers one broadcast receiver and marks the adapter open. After that, isReady may switch
 * Wi-Fi on. When the device is connected to an AP, it first tries to answer from cached scan
 * results; otherwise it takes a Wi-Fi lock and starts a scan through up to three paths. Scan,
 * state and ranging callbacks are reposted to the TaskExecutor and handled in synchronized
 * methods. Those methods fill pendingResults and rangingResults, which callers collect later.
 * Out-of-range APs are aged out through a per-BSSID timer.
 */
package app.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.MacAddress;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Build;
import android.os.SystemClock;
import android.os.WorkSource;
import android.provider.Settings;

import androidx.annotation.Nullable;

import app.geo.Pair;
import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.diagnostics.MapHelpers;
import app.diagnostics.TelemetryDispatcher;
import app.diagnostics.TelemetryMaps;
import app.context.AndroidFactory;
import app.context.Context2;
import app.platform.ReflectionUtils;
import app.scheduler.TaskExecutor;
import app.setting.SettingMonitor;
import app.time.Durations;
import app.time.Timestamp;
import build.BuildConfig;
import gnss.ConnectionMonitor;
import gnss.ConnectionMonitorImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;

public class AndroidWifiAdapter extends RangingController {
    /**
     * Static, so every adapter instance goes through this one object for its enable2 and reenable2
     * calls.
     */
    private static final WifiStateManager wifiStateManager = new WifiStateManager();
    /**
     * buildConnectedAp drops a connected AP whose reported BSSID equals this value.
     */
    private static final MacAddress2 NULL_BSSID = new MacAddress2("020000000000");
    private final WifiStateReceiver wifiStateReceiver;
    /**
     * Stays null until create3 succeeds; isCreated treats null as not created, so most event
     * handlers bail out early.
     */
    @Nullable
    private WifiManager wifiManager;
    /**
     * Fetched in create3 only when supportsMode(DEFAULT) is true, that is, when RTT is supported.
     */
    @Nullable
    private WifiRttManager rttManager;
    private final TaskExecutor dispatcher = TaskExecutor.getInstance();
    /**
     * Parsed scan results collected across scans, plus the connected AP, until estimateDelayMs
     * drains them; isReady can also append cached results here directly.
     */
    private final List<NetworkScanResult> pendingResults = new ArrayList<NetworkScanResult>();
    private final Logger2 logger = Logger2.create("WPS.SPI.WifiAdapterImpl");
    /**
     * Raw ScanResult for each BSSID of the most recent parse; onScanResultsAvailable clears it
     * before each parse, so it reflects one batch only.
     */
    private final Map<MacAddress2, ScanResult> scanResultsByBssid = new HashMap<MacAddress2, ScanResult>();
    /**
     * Successful measurements appended by collectRangingResults across all batches of a round;
     * handleRangingFailure clears it.
     */
    private final List<RangingResult2> rangingResults = new ArrayList<RangingResult2>();
    /**
     * BSSIDs declared out of range, either at once when the timeout is zero or negative, or once
     * their timer expires.
     */
    private final List<MacAddress2> outOfRangeAps = new ArrayList<MacAddress2>();
    /**
     * startRanging resolves queued BSSIDs to ScanResults through this map; handleOutOfRangeAp
     * removes an AP once it has stayed out of range too long.
     */
    private final Map<MacAddress2, ScanResult> scanResultsCache = new HashMap<MacAddress2, ScanResult>();
    /**
     * BSSIDs still to be ranged; startRanging polls up to pendingRangingCount of them per request,
     * and handleRangingResults starts the next batch while any remain.
     */
    private final Queue<MacAddress2> rangingQueue = new LinkedList<MacAddress2>();
    /**
     * Upper bound on how long a started scan still counts as running in isScanning, so a lost
     * result broadcast cannot block new scans forever.
     */
    private final long scanIntervalMillis = XpsConfig.getWifiMaxScanLength();
    private final long maxWifiEnablingTime = XpsConfig.getMaxWifiEnablingTime();
    /**
     * Milliseconds an AP may keep failing to respond before it is dropped; zero or less drops it
     * on the first failure.
     */
    private final long apOutOfRangeTimeout = XpsConfig.getApOutOfRangeTimeout();
    /**
     * Time of the first failed ranging attempt for each BSSID still within its grace period; a
     * successful result removes the entry.
     */
    private final Map<MacAddress2, Timestamp> outOfRangeSince = new HashMap<MacAddress2, Timestamp>();
    private ConnectionMonitor connectionMonitor;
    /**
     * Starts one background-scan timeout in the past, so the cache check in isReady sees the
     * timeout as already reached and scans on the first call.
     */
    private Timestamp lastScanTime = Timestamp.ago(XpsConfig.getBackgroundScanTimeout());
    /**
     * Duration of the last completed scan, or -1 when none has completed since estimateDelayMs
     * last read it; background results store 0.
     */
    private long lastScanDuration = -1;
    /**
     * Duration in milliseconds of the last ranging round, whether it succeeded or failed.
     */
    private long lastRangingTime = -1;
    /**
     * Set when enableWifi asked for Wi-Fi but it was not enabled yet; cleared when the ENABLED
     * state broadcast arrives.
     */
    @Nullable
    private Timestamp enableTime = null;
    /**
     * Batch size for each RTT request; startRanging throws unless it is positive.
     */
    private int pendingRangingCount;
    /**
     * Ranging mode of the current round, reset to null when a round ends and reported in telemetry
     * as a string.
     */
    @Nullable
    private RangingMode rangingType;
    /**
     * RTT burst size for the current round; set to -1 when a round ends, and applied to a request
     * only when positive and isAvailable holds.
     */
    private int burstSize;
    private WifiLockHolder scanLock;
    /**
     * True from a successful scan start until results arrive or Wi-Fi is disabled mid-scan;
     * isScanning also caps it by scanIntervalMillis.
     */
    private boolean scanInProgress;
    /**
     * Set by reset once the receiver is registered; isRangingAvailable returns it and isReady
     * refuses to scan without it.
     */
    private boolean open = false;
    /**
     * Non-null while a ranging round is running; isRanging tests it, and its elapsed time gives
     * the round duration spanning every batch.
     */
    private Timestamp rangingStart;
    /**
     * Starts true; after this adapter calls enable2 it becomes false, and later enableWifi calls
     * go straight to reenable2.
     */
    private boolean wasEnabledBefore = true;
    private final AndroidFactory factory;
    private final Context context;
    /**
     * Requires API 28 and the platform RTT feature; the callback and the ScanResult flag invokers
     * are created only when it holds.
     */
    private final boolean rttSupported;
    /**
     * Null when RTT is unsupported.
     */
    @Nullable
    private final RangingResultCallback rangingCallback;
    /**
     * Each invoker's invoke returns a pair: first tells whether the reflective call went through,
     * second holds its return value. Callers fall back on another path when first is false.
     */
    private final ReflectionUtils.MethodInvoker<Boolean> startScanActiveMethod;
    private final ReflectionUtils.MethodInvoker<Boolean> startScanWithSourceMethod;
    private final ReflectionUtils.MethodInvoker<List<ScanResult>> scanResultsMethod;
    private final ReflectionUtils.MethodInvoker<Void> setFlagMethod;
    private final ReflectionUtils.MethodInvoker<Void> clearFlagMethod;
    private final ReflectionUtils.MethodInvoker<Boolean> scanThrottleMethod;
    /**
     * When set, parseScanResults ages each AP by its native scan timestamp; otherwise every AP is
     * dated to the moment of parsing.
     */
    private final boolean useScanTimestamps;

    /**
     * Casts the context to AndroidFactory, so any other Context2 fails with ClassCastException.
     * RTT support is worked out before the callback and the flag invokers that depend on it. The
     * constructor ends in create3, which throws ScanException when no WifiManager is available.
     */
    public AndroidWifiAdapter(Context2 context2) throws ScanException {
        this.factory = (AndroidFactory) context2;
        this.context = this.factory.getContext();
        this.wifiStateReceiver = new WifiStateReceiver();
        this.rttSupported = Build.VERSION.SDK_INT >= 28 && this.context.getPackageManager().hasSystemFeature("android.hardware.wifi.rtt");
        this.rangingCallback = this.rttSupported ? new RangingCallback() : null;
        // May be null; then no invoker is built and getLatestScanResults uses the public
        // getScanResults.
        String scanResultsMethodName = BuildConfig.scanResultsMethodName;
        this.startScanActiveMethod = this.reflectMethod(WifiManager.class, "startScanActive", new Class[0]);
        this.startScanWithSourceMethod = this.reflectMethodIf(true, WifiManager.class, "startScan", WorkSource.class);
        this.scanResultsMethod = this.reflectMethodIf(scanResultsMethodName != null, WifiManager.class, scanResultsMethodName, new Class[0]);
        this.setFlagMethod = this.reflectMethodIf(this.rttSupported, ScanResult.class, "setFlag", Long.TYPE);
        this.clearFlagMethod = this.reflectMethodIf(this.rttSupported, ScanResult.class, "clearFlag", Long.TYPE);
        this.scanThrottleMethod = this.reflectMethod(WifiManager.class, "isScanThrottleEnabled", new Class[0]);
        this.useScanTimestamps = XpsConfig.isNativeApTimestampUsed();
        this.create3();
    }

    /**
     * Maps the platform channel-width codes 0 to 4 to megahertz; code 4, the 80+80 MHz layout, is
     * counted as 160. Any other value yields 0.
     */
    private static int getChannelWidthMhz(ScanResult scanResult) {
        switch (scanResult.channelWidth) {
            case 0: {
                return 20;
            }
            case 1: {
                return 40;
            }
            case 2: {
                return 80;
            }
            case 3: 
            case 4: {
                return 160;
            }
        }
        return 0;
    }

    private static int getFrequency(WifiInfo wifiInfo) {
        return wifiInfo.getFrequency();
    }

    private <T> ReflectionUtils.MethodInvoker<T> reflectMethod(Class<?> targetClass, String name, Class<?> ... parameterTypes) {
        return new ReflectionUtils.MethodInvoker<T>(this.logger, targetClass, name, parameterTypes);
    }

    /**
     * Returns null instead of an invoker when the condition is false, so every caller of such an
     * invoker must check for null first.
     */
    private <T> ReflectionUtils.MethodInvoker<T> reflectMethodIf(boolean condition, Class<?> targetClass, String name, Class<?> ... parameterTypes) {
        if (!condition) {
            return null;
        }
        return this.reflectMethod(targetClass, name, parameterTypes);
    }

    /**
     * Returns null when config forces "not connected", when isConnectedToAp fails, or when the
     * BSSID is NULL_BSSID. Otherwise it builds an entry from WifiInfo with width 0 and true as the
     * final flag, where scanned APs pass false.
     */
    @Nullable
    private NetworkScanResult buildConnectedAp(@Nullable WifiInfo wifiInfo, long scanDate, Timestamp scanStart) {
        if (XpsConfig.isOverrideWifiConnected() && !XpsConfig.isWifiConnected()) {
            return null;
        }
        if (AndroidWifiAdapter.isConnectedToAp(wifiInfo)) {
            MacAddress2 bssid = new MacAddress2(wifiInfo.getBSSID());
            if (bssid.equals(NULL_BSSID)) {
                return null;
            }
            return new NetworkScanResult(bssid, wifiInfo.getRssi(), scanDate, scanStart, AndroidWifiAdapter.getSsid(wifiInfo), AndroidWifiAdapter.getFrequency(wifiInfo), 0, true);
        }
        return null;
    }

    /**
     * Starts a timer on the first failure and checks it on later ones. Example with a 30000 ms
     * timeout: a failure at t0 stores t0; a failure at t0+10 s returns early; a failure at t0+31 s
     * drops the timer and cache entry and adds the BSSID to outOfRangeAps. A success in between
     * removes the timer and restarts the count.
     */
    private synchronized void handleOutOfRangeAp(MacAddress2 bssid) {
        if (this.apOutOfRangeTimeout <= 0L) {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("removing out of range AP immediately: %s", bssid);
            }
            this.outOfRangeAps.add(bssid);
            return;
        }
        Timestamp outOfRangeTimestamp = this.outOfRangeSince.get(bssid);
        if (outOfRangeTimestamp == null) {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("starting a timer for an out of range AP: %s", bssid);
            }
            this.outOfRangeSince.put(bssid, Timestamp.now());
            return;
        }
        long elapsed = outOfRangeTimestamp.elapsedMillis();
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("%s is out of range for: %s", bssid, Durations.format(elapsed));
        }
        if (elapsed < this.apOutOfRangeTimeout) {
            return;
        }
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("removing out of range AP: %s", bssid);
        }
        this.outOfRangeSince.remove(bssid);
        this.scanResultsCache.remove(bssid);
        this.outOfRangeAps.add(bssid);
    }

    /**
     * Appends to the caller's list rather than replacing it, and also records each raw result in
     * scanResultsByBssid, which it does not clear itself. Null entries, null BSSIDs, unparseable
     * MACs and ad-hoc IBSS networks are skipped.
     */
    private void parseScanResults(List<ScanResult> results, long scanDate, Timestamp scanStart, List<NetworkScanResult> parsedResults) {
        long resultAge;
        boolean haveNativeRms;
        Object bssid;
        boolean debugLog = this.logger.isDebugEnabled();
        long now = SystemClock.elapsedRealtime();
        for (ScanResult scanResult : results) {
            if (scanResult == null || scanResult.BSSID == null) continue;
            try {
                bssid = new MacAddress2(scanResult.BSSID);
            }
            catch (Throwable t) {
                this.logger.error("couldn't parse MAC address: " + scanResult.BSSID, t);
                continue;
            }
            if (scanResult.capabilities != null && scanResult.capabilities.contains("[IBSS]")) {
                if (!debugLog) continue;
                this.logger.debug("ignoring ad-hoc AP: " + bssid);
                continue;
            }
            if (debugLog) {
                this.logger.debug("scanned AP: %s (%s) %d", bssid, scanResult.SSID, scanResult.level);
            }
            // ScanResult.timestamp is microseconds since boot, so dividing by 1000 matches
            // elapsedRealtime. Example: now 500000 ms and timestamp 497000000 µs give an age of
            // 3000 ms, and the result is dated 3000 ms before scanDate.
            resultAge = this.useScanTimestamps ? now - scanResult.timestamp / 1000L : 0L;
            // The 802.11mc responder flag exists only from API 28, so older devices always report
            // false.
            haveNativeRms = Build.VERSION.SDK_INT >= 28 && scanResult.is80211mcResponder();
            long rms = scanDate - resultAge;
            Timestamp resultTimestamp = Timestamp.fromAge(resultAge, scanStart);
            NetworkScanResult accessPoint = new NetworkScanResult((MacAddress2)bssid, scanResult.level, rms, resultTimestamp, scanResult.SSID, scanResult.frequency, AndroidWifiAdapter.getChannelWidthMhz(scanResult), false, haveNativeRms);
            parsedResults.add(accessPoint);
            this.scanResultsByBssid.put((MacAddress2)bssid, scanResult);
        }
    }

    /**
     * Returns false, so no listener is notified, when no round is running. Otherwise it throws
     * away every piece of ranging state, including queued batches and out-of-range timers, so the
     * next round starts clean.
     */
    private synchronized boolean handleRangingFailure(int errorCode) {
        if (!this.isRanging()) {
            this.logger.warn("received ranging failure while ranging was not in progress");
            return false;
        }
        long rangingTime = this.rangingStart.elapsedMillis();
        this.rangingStart = null;
        if (this.isDiagnosticsEnabled()) {
            TelemetryDispatcher.dispatch(TelemetryMaps.wifiRanging(null, null, null, rangingTime, false, MapHelpers.toStringOrNull(this.rangingType), this.burstSize));
        }
        this.lastRangingTime = rangingTime;
        this.rangingResults.clear();
        this.outOfRangeSince.clear();
        this.outOfRangeAps.clear();
        this.rangingQueue.clear();
        this.pendingRangingCount = 0;
        this.rangingType = null;
        this.burstSize = -1;
        this.logger.error("ranging request failed: %d", errorCode);
        return true;
    }

    /**
     * Swaps the first entry with the same BSSID in place, keeping list order; returns false when
     * none matches, and the list is left unchanged.
     */
    private static boolean replaceInList(List<NetworkScanResult> aps, NetworkScanResult targetAp) {
        ListIterator<NetworkScanResult> apIt = aps.listIterator();
        while (apIt.hasNext()) {
            NetworkScanResult currentAp = apIt.next();
            if (!currentAp.getBssid().equals(targetAp.getBssid())) continue;
            apIt.set(targetAp);
            return true;
        }
        return false;
    }

    /**
     * Only a double-quoted SSID is returned, without its quotes: "\"Home\"" gives Home. Any
     * unquoted form gives null. The length check keeps a single quote character from counting as
     * both opening and closing quote.
     */
    @Nullable
    private static String getSsid(WifiInfo wifiInfo) {
        String result = wifiInfo.getSSID();
        if (result == null) {
            return null;
        }
        if (result.length() < 2 || !result.startsWith("\"") || !result.endsWith("\"")) {
            return null;
        }
        return result.substring(1, result.length() - 1);
    }

    /**
     * A missing extras bundle or a missing key counts as updated, so only an explicit false marks
     * the results as stale.
     */
    private static boolean resultsUpdated(Intent intent) {
        BaseBundle extras = intent.getExtras();
        if (extras == null) {
            return true;
        }
        return extras.getBoolean("resultsUpdated", true);
    }

    /**
     * Returns false without notifying while batches remain queued and the next one started; if
     * that start fails, the queue is dropped and the round finishes with what was collected.
     * rangingStart stays set between batches, so the reported time covers the whole round.
     */
    private synchronized boolean handleRangingResults(List<RangingResult> results) {
        if (!this.isRanging()) {
            this.logger.warn("received ranging result while ranging was not in progress");
            return false;
        }
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("received ranging result for %d APs", results.size());
        }
        this.collectRangingResults(results);
        if (!this.rangingQueue.isEmpty()) {
            if (!this.startRanging()) {
                this.rangingQueue.clear();
            } else {
                return false;
            }
        }
        long rangingTime = this.rangingStart.elapsedMillis();
        this.rangingStart = null;
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("ranged total %d APs in %dms: %s", this.rangingResults.size(), rangingTime, this.rangingResults);
        }
        if (this.isDiagnosticsEnabled()) {
            TelemetryDispatcher.dispatch(TelemetryMaps.wifiRanging(this.rangingResults, this.outOfRangeSince.keySet(), this.outOfRangeAps, rangingTime, true, MapHelpers.toStringOrNull(this.rangingType), this.burstSize));
        }
        this.lastRangingTime = rangingTime;
        this.rangingType = null;
        this.burstSize = -1;
        return true;
    }

    /**
     * Returns true when new results were queued, which makes the receiver notify the listener. A
     * broadcast arriving with no scan running and no updated results is ignored. A throttled
     * broadcast during an active scan is still parsed, which refreshes scanResultsByBssid, but its
     * APs are dropped.
     */
    private synchronized boolean onScanResultsAvailable(boolean resultsUpdated) {
        if (!this.isCreated()) {
            this.logger.debug("got event while destroyed");
            return false;
        }
        boolean activeScan = this.isScanning();
        if (!activeScan && !resultsUpdated) {
            return false;
        }
        try {
            List<ScanResult> scanResults = this.getLatestScanResults();
            if (scanResults == null) {
                this.logger.warn("latest scan results are empty");
                return false;
            }
            String mode = activeScan ? "active" : "background";
            // Active scans are timed from the start recorded in finishScanStart; background
            // results have no known start and report 0.
            long scanTime = activeScan ? this.lastScanTime.elapsedMillis() : 0L;
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("%s scan complete with %d APs in %s (updated: %s)", mode, scanResults.size(), Durations.format(scanTime), resultsUpdated);
                if (!this.pendingResults.isEmpty()) {
                    this.logger.debug("previous scan results not queued yet: %d APs", this.pendingResults.size());
                }
            }
            this.scanResultsByBssid.clear();
            long scanDate = System.currentTimeMillis();
            Timestamp scanStart = Timestamp.now();
            ArrayList<NetworkScanResult> parsedResults = new ArrayList<NetworkScanResult>();
            this.parseScanResults(scanResults, scanDate, scanStart, parsedResults);
            this.lastScanDuration = scanTime;
            // Because the list is emptied first, replaceInList finds nothing and the connected AP
            // is still queued on its own.
            if (!resultsUpdated) {
                this.logger.warn("clearing throttled scan");
                parsedResults.clear();
            }
            WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
            NetworkScanResult connectedAp = this.buildConnectedAp(wifiInfo, scanDate, scanStart);
            if (connectedAp != null) {
                // When the connected AP appears in the scan, its WifiInfo-based entry replaces the
                // scanned one; otherwise it goes into pendingResults ahead of this batch.
                if (!AndroidWifiAdapter.replaceInList(parsedResults, connectedAp)) {
                    this.logger.debug("scan results didn't contain the connected AP, adding it");
                    this.pendingResults.add(connectedAp);
                } else {
                    this.logger.debug("updated scan results with the connected AP");
                }
            }
            this.pendingResults.addAll(parsedResults);
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("scanned aps (%d current/%d accumulated): %s", parsedResults.size(), this.pendingResults.size(), parsedResults);
            }
            if (this.isDiagnosticsEnabled()) {
                TelemetryDispatcher.dispatch(TelemetryMaps.wifiScan(parsedResults, mode, scanTime, resultsUpdated));
            }
            // Releases the lock that isReady took before starting the scan.
            if (this.scanLock.isHeld()) {
                this.scanLock.release();
            }
            // After an active scan, lastScanTime already holds the start time set in
            // finishScanStart, so only background results move it.
            if (!activeScan) {
                this.lastScanTime = scanStart;
            }
            this.scanInProgress = false;
            return true;
        }
        catch (Throwable t) {
            this.logger.error("error in onScanResultsAvailable", t);
            return false;
        }
    }

    /**
     * A non-zero status means the AP did not yield a measurement, and it is handed to
     * handleOutOfRangeAp. A success clears any running out-of-range timer. Ranging timestamps
     * follow the elapsedRealtime clock and are turned into wall-clock dates by their age, as in
     * parseScanResults.
     */
    private synchronized void collectRangingResults(List<RangingResult> results) {
        long scanDate = System.currentTimeMillis();
        long now = SystemClock.elapsedRealtime();
        for (RangingResult rangingResult : results) {
            MacAddress mac = rangingResult.getMacAddress();
            if (mac == null) {
                this.logger.error("null mac address: " + rangingResult);
                continue;
            }
            MacAddress2 bssid = new MacAddress2(mac.toString());
            int status = rangingResult.getStatus();
            if (status != 0) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("AP is out of range or failed to respond: %s (%d)", bssid, status);
                }
                this.handleOutOfRangeAp(bssid);
                continue;
            }
            if (this.outOfRangeSince.containsKey(bssid)) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("AP is back in range: %s", bssid);
                }
                this.outOfRangeSince.remove(bssid);
            }
            long currentTime = rangingResult.getRangingTimestampMillis();
            long scanAge = now - currentTime;
            long rangingDate = scanDate - scanAge;
            this.rangingResults.add(new RangingResult2(bssid, rangingDate, Timestamp.ago(scanAge), rangingResult.getRssi(), rangingResult.getDistanceMm(), rangingResult.getDistanceStdDevMm(), rangingResult.getNumAttemptedMeasurements(), rangingResult.getNumSuccessfulMeasurements()));
        }
    }

    /**
     * A network id of -1 means no configured network is associated; the supplicant must also have
     * finished the handshake (COMPLETED).
     */
    static boolean isConnectedToAp(@Nullable WifiInfo wifiInfo) {
        return wifiInfo != null && wifiInfo.getBSSID() != null && wifiInfo.getNetworkId() != -1 && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED;
    }

    /**
     * Airplane mode blocks everything. Then the force-enable config for the current mode is
     * checked, and last the emergency override; any other case returns false.
     */
    private boolean shouldEnableWifi() {
        if (this.isAirplaneModeOn()) {
            this.logger.debug("not enabling wifi in airplane mode");
            return false;
        }
        if (AndroidWifiAdapter.isAllowed()) {
            if (XpsConfig.isWifiForceEnabled()) {
                this.logger.debug("enabling wifi");
                return true;
            }
            this.logger.debug("not allowed to enable wifi by config");
        } else {
            if (XpsConfig.isWifiForceEnabledForLegacy()) {
                this.logger.debug("enabling wifi (legacy)");
                return true;
            }
            this.logger.debug("not allowed to enable wifi by config (legacy)");
        }
        if (this.factory.isEmergency()) {
            if (XpsConfig.isWifiForceEnabledForEmergency()) {
                this.logger.debug("enabling wifi during emergency");
                return true;
            }
            this.logger.warn("not allowed to enable wifi during emergency");
        }
        this.logger.debug("not enabling wifi");
        return false;
    }

    /**
     * On success the scan start time is recorded for isScanning and the duration logged later. On
     * failure the lock taken in isReady is released. The return value is what isReady reports.
     */
    private boolean finishScanStart() {
        if (this.scanInProgress) {
            this.lastScanTime = Timestamp.now();
            this.logger.debug("WiFi scan started...");
        } else {
            this.logger.debug("couldn't start scan... releasing lock");
            this.scanLock.release();
        }
        return this.scanInProgress;
    }

    /**
     * Does nothing when already created, so reset can call it every time. On failure wifiManager
     * stays null and the adapter keeps reporting itself as not created.
     */
    private synchronized void create3() throws ScanException {
        this.logger.debug("wifi create()");
        if (this.isCreated()) {
            this.logger.debug("wifi adapter already created");
            return;
        }
        this.wifiManager = (WifiManager)this.context.getSystemService("wifi");
        if (this.wifiManager == null) {
            throw new ScanException("could not get wifi manager service");
        }
        if (this.supportsMode(RangingMode.DEFAULT)) {
            this.rttManager = (WifiRttManager)this.context.getSystemService("wifirtt");
        }
        this.connectionMonitor = new ConnectionMonitorImpl(this.factory);
        this.pendingResults.clear();
        this.lastScanDuration = -1L;
        this.scanLock = new WifiLockHolder(this.wifiManager);
    }

    /**
     * Prefers the reflective method named in BuildConfig and falls back to getScanResults only
     * when that invocation did not go through; a null list returned by either is passed on.
     */
    @Nullable
    private List<ScanResult> getLatestScanResults() {
        assert (this.wifiManager != null);
        if (this.scanResultsMethod != null) {
            Pair<Boolean, List<ScanResult>> result = this.scanResultsMethod.invoke(this.wifiManager, new Object[0]);
            if (result.first.booleanValue()) {
                return result.second;
            }
        }
        return this.wifiManager.getScanResults();
    }

    private boolean isAirplaneModeOn() {
        return Settings.System.getInt(this.context.getContentResolver(), "airplane_mode_on", 0) != 0;
    }

    private boolean isCreated() {
        return this.wifiManager != null;
    }

    private boolean isDiagnosticsEnabled() {
        return !this.logger.isMuted() && TelemetryDispatcher.isEnabled();
    }

    /**
     * Refreshes the monitor on each call, so the answer reflects current connectivity rather than
     * a cached state.
     */
    private boolean isNetworkConnected() {
        if (this.connectionMonitor == null) {
            return false;
        }
        this.connectionMonitor.refresh();
        return this.connectionMonitor.isConnected("NETWORK");
    }

    /**
     * Calls the WifiManager directly, so it must only run after create3 has succeeded.
     */
    private boolean isScanAlwaysAvailable() {
        if (AndroidWifiAdapter.isAllowed()) {
            return this.wifiManager.isScanAlwaysAvailable();
        }
        return false;
    }

    /**
     * Returns true when the listener should be told. State 1 (disabled) matters only if a scan was
     * running and scanning is not always available, since that scan can no longer finish. State 3
     * (enabled) clears the pending enable timer. State 2 (enabling) and others are ignored.
     */
    private synchronized boolean onWifiStateChanged() {
        if (!this.isCreated()) {
            this.logger.debug("got event while destroyed");
            return false;
        }
        try {
            int state = this.wifiManager.getWifiState();
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("wifi state changed: " + state);
            }
            switch (state) {
                case 1: {
                    if (this.scanInProgress && !this.isScanAlwaysAvailable()) {
                        this.logger.debug("wifi disabled during scan");
                        this.scanInProgress = false;
                        return true;
                    }
                    this.logger.debug("wifi now disabled");
                    return false;
                }
                case 2: {
                    return false;
                }
                case 3: {
                    this.logger.debug("wifi now enabled");
                    this.enableTime = null;
                    return true;
                }
            }
            return false;
        }
        catch (Throwable t) {
            this.logger.error("error in onWifiStateChanged", t);
            return false;
        }
    }

    /**
     * Both actions go to the same receiver, which splits them by action; reset calls this only
     * while the adapter is not yet open, so it is registered once.
     */
    private void registerScanReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.SCAN_RESULTS");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        this.logger.debug("registering SCAN_RESULTS_AVAILABLE_ACTION receiver");
        this.context.registerReceiver(this.wifiStateReceiver, filter);
    }

    /**
     * Sends one batch of at most pendingRangingCount APs. With a count of 10 and 25 queued, three
     * requests of 10, 10 and 5 follow as results arrive. APs the builder rejects are skipped; if
     * none remain, it returns false and reports the failure to telemetry.
     */
    private synchronized boolean startRanging() {
        if (this.pendingRangingCount <= 0 || this.rangingQueue.isEmpty()) {
            throw new IllegalStateException("Invalid state for ranging");
        }
        ArrayList<ScanResult> scanResults = new ArrayList<ScanResult>(this.pendingRangingCount);
        while (!this.rangingQueue.isEmpty() && scanResults.size() < this.pendingRangingCount) {
            scanResults.add(this.scanResultsCache.get(this.rangingQueue.poll()));
        }
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("starting %s ranging %d APs (%d left)", this.rangingType, scanResults.size(), this.rangingQueue.size());
        }
        RangingRequest.Builder builder = new RangingRequest.Builder();
        // Burst size setters exist only from API 31, which isAvailable checks; a failure here only
        // loses the custom burst size.
        if (this.isAvailable() && this.burstSize > 0) {
            try {
                this.logger.debug("setting RTT burst size to: " + this.burstSize);
                RangingRequestBuilders.setBurstSize(builder, this.burstSize);
            }
            catch (Throwable t) {
                this.logger.warn("failed to set RTT burst size", t);
            }
        }
        int validRangingCount = 0;
        for (ScanResult result : scanResults) {
            try {
                builder.addAccessPoint(result);
                ++validRangingCount;
            }
            catch (Throwable t) {
                this.logger.warn("invalid AP could not be added for ranging: " + result, t);
            }
        }
        if (validRangingCount <= 0) {
            if (this.isDiagnosticsEnabled()) {
                TelemetryDispatcher.dispatch(TelemetryMaps.wifiRanging(null, null, null, 0L, false, MapHelpers.toStringOrNull(this.rangingType), this.burstSize));
            }
            this.logger.error("all pending APs for ranging were filtered as invalid");
            return false;
        }
        // The platform calls back on a thread pool; RangingCallback reposts the results to the
        // dispatcher before any state is touched.
        this.rttManager.startRanging(builder.build(), AsyncTask.THREAD_POOL_EXECUTOR, this.rangingCallback);
        return true;
    }

    /**
     * Returns whether the reflective call went through, not whether a scan started; scanInProgress
     * gets the method's own result only in that case, and finishScanStart reports it.
     */
    private boolean startScanActive() {
        Pair<Boolean, Boolean> result = this.startScanActiveMethod.invoke(this.wifiManager, new Object[0]);
        if (result.first.booleanValue()) {
            this.scanInProgress = result.second;
        }
        return result.first;
    }

    /**
     * Needs both the reflective startScan(WorkSource) and a WorkSource from the factory; without
     * either it returns false, so isReady falls back to the public startScan.
     */
    private boolean startScanWithSource() {
        if (this.startScanWithSourceMethod == null) {
            return false;
        }
        WorkSource workSource = this.factory.getWorkSource();
        if (workSource == null) {
            return false;
        }
        Pair<Boolean, Boolean> result = this.startScanWithSourceMethod.invoke(this.wifiManager, workSource);
        if (result.first.booleanValue()) {
            this.scanInProgress = result.second;
        }
        return result.first;
    }

    /**
     * Moves every queued result into the caller's list and empties the queue. It also returns the
     * last scan duration just once: a second call with no scan completed in between returns -1.
     */
    @Override
    public synchronized long estimateDelayMs(java.util.List<NetworkScanResult> results) {
        results.addAll(this.pendingResults);
        this.logger.debug("clearing scan results");
        this.pendingResults.clear();
        long delay = this.lastScanDuration;
        this.lastScanDuration = -1L;
        return delay;
    }

    /**
     * Builds a separate adapter instance for the same context rather than reconfiguring this one.
     */
    @Override
    protected RangingController configure(Context2 context) throws ScanException {
        return new AndroidWifiAdapter(context);
    }

    /**
     * Once this adapter has switched Wi-Fi on, later calls go through reenable2 before the enabled
     * check. If Wi-Fi still reports disabled right after enable2, the time is noted in enableTime.
     */
    public synchronized void enableWifi() {
        if (!this.isCreated()) {
            return;
        }
        this.logger.debug("wifi enable()");
        if (!this.wasEnabledBefore) {
            this.logger.debug("wifi was already enabled before");
            wifiStateManager.reenable2(this.wifiManager);
            return;
        }
        if (this.isEnabled()) {
            this.logger.debug("wifi is already enabled");
            return;
        }
        if (!this.shouldEnableWifi()) {
            return;
        }
        this.logger.debug("enabling wifi");
        AndroidWifiAdapter.wifiStateManager.enable2(this.wifiManager);
        this.wasEnabledBefore = false;
        if (!this.isEnabled()) {
            this.enableTime = Timestamp.now();
        }
    }

    /**
     * Only mutes the logger, which also turns off telemetry because isDiagnosticsEnabled requires
     * an unmuted logger.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.logger.setMuted(!enabled);
    }

    /**
     * A null mode counts as DEFAULT; one-sided ranging also needs API 31.
     */
    @Override
    public boolean supportsMode(@Nullable RangingMode rangingMode) {
        switch (rangingMode == null ? RangingMode.DEFAULT : rangingMode) {
            case DEFAULT: 
            case TWO_SIDED: {
                return this.rttSupported;
            }
            case ONE_SIDED: {
                return this.rttSupported && Build.VERSION.SDK_INT >= 31;
            }
        }
        return false;
    }

    /**
     * The RangingRequest burst-size getters exist only from API 31, so 0 is returned when
     * isAvailable is false; the min and max getters below follow the same rule.
     */
    @Override
    public int getDefaultBurstSize() {
        if (!this.isAvailable()) {
            return 0;
        }
        return RangingRequest.getDefaultRttBurstSize();
    }

    @Override
    public int getMaxBurstSize() {
        if (!this.isAvailable()) {
            return 0;
        }
        return RangingRequest.getMaxRttBurstSize();
    }

    public synchronized boolean isRanging() {
        return this.rangingStart != null;
    }

    @Override
    public int getMinBurstSize() {
        if (!this.isAvailable()) {
            return 0;
        }
        return RangingRequest.getMinRttBurstSize();
    }

    /**
     * Reports whether the device is connected to a usable AP, unless config overrides the
     * connected state.
     */
    @Override
    public synchronized boolean isSupported() {
        if (!this.isCreated()) {
            return false;
        }
        if (XpsConfig.isOverrideWifiConnected()) {
            return XpsConfig.isWifiConnected();
        }
        WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
        NetworkScanResult connectedAp = this.buildConnectedAp(wifiInfo, System.currentTimeMillis(), Timestamp.now());
        return connectedAp != null;
    }

    /**
     * Because && binds tighter than ||, this holds when scan-always mode and a network connection
     * are both present, or when the Wi-Fi state is 3 (enabled).
     */
    @Override
    public synchronized boolean isEnabled() {
        if (!this.isCreated()) {
            return false;
        }
        return this.isScanAlwaysAvailable() && this.isNetworkConnected() || this.wifiManager.getWifiState() == 3;
    }

    @Override
    public synchronized boolean isRangingAvailable() {
        return this.open;
    }

    @Override
    public boolean isAvailable() {
        return this.rttSupported && Build.VERSION.SDK_INT >= 31;
    }

    @Override
    public synchronized boolean isScanning() {
        return this.scanInProgress && this.lastScanTime.elapsedMillis() < this.scanIntervalMillis;
    }

    /**
     * Reports scan throttling by API level: never before 28, always on 28, from the global setting
     * on 29. From 30 on it uses the reflective isScanThrottleEnabled, where a failed invocation
     * counts as throttled.
     */
    @Override
    public boolean isPaused() {
        if (Build.VERSION.SDK_INT < 28) {
            return false;
        }
        if (Build.VERSION.SDK_INT == 28) {
            return true;
        }
        if (Build.VERSION.SDK_INT == 29) {
            SettingMonitor monitor = SettingMonitor.create(this.factory);
            Integer wifiScanThrottleEnabled = monitor.getInt(SettingMonitor.Setting.WIFI_SCAN_THROTTLE_ENABLED);
            return wifiScanThrottleEnabled != null && wifiScanThrottleEnabled == 1;
        }
        Pair<Boolean, Boolean> result = this.scanThrottleMethod.invoke(this.wifiManager, new Object[0]);
        return !result.first.booleanValue() || result.second.booleanValue();
    }

    /**
     * A ScanException from create3 is swallowed, leaving the adapter closed; once open, later
     * calls return without registering the receiver again.
     */
    @Override
    public synchronized void reset() {
        this.logger.debug("wifi open");
        try {
            this.create3();
        }
        catch (ScanException e) {
            return;
        }
        if (!this.isCreated()) {
            return;
        }
        if (this.isRangingAvailable()) {
            this.logger.debug("wifi adapter already open");
            return;
        }
        this.registerScanReceiver();
        this.open = true;
    }

    /**
     * Returns true when cached results already include the connected AP (the listener is notified
     * at once) or when a scan is running or was started. It returns false when the adapter is
     * closed, Wi-Fi is off, the supplicant is busy, or every start path failed.
     */
    @Override
    public synchronized boolean isReady() {
        this.logger.debug("startScan()");
        boolean debugLog = this.logger.isDebugEnabled();
        if (!this.isRangingAvailable()) {
            this.logger.debug("wifi adapter is not open");
            return false;
        }
        // This may switch Wi-Fi on, but the state change is asynchronous, so the enabled check
        // below can still fail on this call.
        this.enableWifi();
        if (!this.isEnabled()) {
            this.logger.debug("wifi is not enabled (%d) can't start scan", this.wifiManager.getWifiState());
            return false;
        }
        WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
        assert (wifiInfo != null);
        long scanDate = System.currentTimeMillis();
        Timestamp scanStart = Timestamp.now();
        NetworkScanResult connectedAp = this.buildConnectedAp(wifiInfo, scanDate, scanStart);
        boolean haveConnectedAp = connectedAp != null;
        if (haveConnectedAp) {
            if (debugLog) {
                this.logger.debug("connected to an AP: " + connectedAp);
            }
            if (this.scanInProgress) {
                this.logger.debug("not using cached scan because new scan is in progress");
            } else if (this.lastScanTime.elapsedMillis() >= XpsConfig.getBackgroundScanTimeout()) {
                this.logger.debug("timeout has been reached, will scan");
            } else {
                List<ScanResult> scanResults = this.getLatestScanResults();
                if (scanResults != null && !scanResults.isEmpty()) {
                    // Cached APs go straight into pendingResults; if the connected AP is not among
                    // them they stay queued while a fresh scan is started anyway.
                    this.parseScanResults(scanResults, scanDate, scanStart, this.pendingResults);
                    if (debugLog) {
                        this.logger.debug("cached scan results: " + this.pendingResults);
                    }
                    if (AndroidWifiAdapter.replaceInList(this.pendingResults, connectedAp)) {
                        this.logger.debug("connected AP found in cached scan results");
                        this.notifyListener();
                        return true;
                    }
                }
                this.logger.debug("connected AP not in the last scan results, will scan");
            }
        }
        // The busy checks run only while the Wi-Fi state is 3 (enabled) and the supplicant state
        // is valid.
        if (this.wifiManager.getWifiState() == 3) {
            SupplicantState supplicantState = wifiInfo.getSupplicantState();
            if (SupplicantState.isValidState(supplicantState)) {
                NetworkInfo.DetailedState detailed = WifiInfo.getDetailedStateOf(supplicantState);
                if (debugLog) {
                    this.logger.debug("wifi state = %s (%s)", detailed, supplicantState);
                }
                if (detailed == NetworkInfo.DetailedState.SCANNING && this.isScanning()) {
                    this.logger.debug("wifi adapter already scanning");
                    return true;
                }
                // && binds tighter than ||, so obtaining an address blocks the scan only while the
                // IP address is still 0.
                if (detailed == NetworkInfo.DetailedState.AUTHENTICATING || detailed == NetworkInfo.DetailedState.CONNECTING || detailed == NetworkInfo.DetailedState.OBTAINING_IPADDR && wifiInfo.getIpAddress() == 0) {
                    this.logger.debug("wifi busy. backing off");
                    return false;
                }
                if (supplicantState == SupplicantState.ASSOCIATING || supplicantState == SupplicantState.FOUR_WAY_HANDSHAKE || supplicantState == SupplicantState.GROUP_HANDSHAKE) {
                    this.logger.debug("supplicant busy. backing off");
                    return false;
                }
            }
        }
        if (this.isScanning()) {
            if (debugLog) {
                this.logger.debug("scan already in progress for %s", Durations.format(this.lastScanTime.elapsedMillis()));
            }
            return true;
        }
        // The lock is not reference counted, so acquiring it only when it is not held avoids
        // nothing but a redundant call; finishScanStart or the results handler releases it.
        if (!this.scanLock.isHeld()) {
            this.scanLock.acquire();
        } else {
            this.logger.debug("wifi lock already held");
        }
        this.scanInProgress = false;
        // The reflective active-scan path is tried only when no AP is connected; the WorkSource
        // path and then the public startScan follow.
        if (!haveConnectedAp && this.startScanActive()) {
            return this.finishScanStart();
        }
        assert (!this.scanInProgress);
        if (this.startScanWithSource()) {
            return this.finishScanStart();
        }
        assert (!this.scanInProgress);
        try {
            // An exception from startScan leaves scanInProgress false, so finishScanStart releases
            // the lock and reports failure.
            this.scanInProgress = this.wifiManager.startScan();
            if (!this.scanInProgress) {
                this.logger.warn("couldn't start WiFi scan");
            }
        }
        catch (Exception ex) {
            this.logger.warn("couldn't start WiFi scan", ex);
        }
        return this.finishScanStart();
    }

    @Override
    public String toString() {
        return this.describe();
    }

    private static boolean isAllowed() {
        return true;
    }

    public String describe() {
        return "androidNative:WifiAdapterImpl";
    }

    /**
     * Both callbacks only repost to the dispatcher, so handling runs serially with the other
     * adapter events, and the listener is notified only when the handler reports a finished round.
     */
    private final class RangingCallback
    extends RangingResultCallback {
        private RangingCallback() {
        }

        public void onRangingFailure(final int errorCode) {
            AndroidWifiAdapter.this.dispatcher.postWithTag("AndroidWifiAdapter.onRangingResults", new Runnable(){

                @Override
                public void run() {
                    if (AndroidWifiAdapter.this.handleRangingFailure(errorCode)) {
                        AndroidWifiAdapter.this.notifyListener();
                    }
                }
            });
        }

        public void onRangingResults(final List<RangingResult> results) {
            AndroidWifiAdapter.this.dispatcher.postWithTag("AndroidWifiAdapter.onRangingResults", new Runnable(){

                @Override
                public void run() {
                    if (AndroidWifiAdapter.this.handleRangingResults(results)) {
                        AndroidWifiAdapter.this.notifyListener();
                    }
                }
            });
        }
    }

    /**
     * The intent is captured so resultsUpdated can read its extras when the posted task runs
     * later; intents with a null action are dropped.
     */
    private final class WifiStateReceiver
    extends BroadcastReceiver {
        private WifiStateReceiver() {
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
                AndroidWifiAdapter.this.dispatcher.postWithTag("AndroidWifiAdapter.onWifiStateChanged", new Runnable(){

                    @Override
                    public void run() {
                        if (AndroidWifiAdapter.this.onWifiStateChanged()) {
                            AndroidWifiAdapter.this.notifyListener();
                        }
                    }
                });
            } else if (action.equals("android.net.wifi.SCAN_RESULTS")) {
                AndroidWifiAdapter.this.dispatcher.postWithTag("AndroidWifiAdapter.onScanResultsAvailable", new Runnable(){

                    @Override
                    public void run() {
                        if (AndroidWifiAdapter.this.onScanResultsAvailable(AndroidWifiAdapter.resultsUpdated(intent))) {
                            AndroidWifiAdapter.this.notifyListener();
                        }
                    }
                });
            } else {
                AndroidWifiAdapter.this.logger.warn("got unexpected intent: " + intent);
            }
        }
    }

    /**
     * Wraps an optional Wi-Fi lock: it asks reflectively for scan-only mode and falls back to the
     * default lock. It is not reference counted, so one release undoes any number of acquires; if
     * creation failed, the lock stays null and every method does nothing.
     */
    private class WifiLockHolder {
        private WifiManager.WifiLock lock;

        WifiLockHolder(WifiManager wifiManager) {
            try {
                try {
                    // mode 2 is WIFI_MODE_SCAN_ONLY
                    Method m = WifiManager.class.getMethod("createWifiLock", Integer.TYPE, String.class);
                    this.lock = (WifiManager.WifiLock)m.invoke((Object)wifiManager, 2, "AcmeWifiLock");
                    AndroidWifiAdapter.this.logger.debug("created WIFI_MODE_SCAN_ONLY wifi lock");
                }
                catch (NoSuchMethodException e) {
                    AndroidWifiAdapter.this.logger.debug("couldn't invoke wifi lock with WIFI_MODE_SCAN_ONLY");
                    this.lock = wifiManager.createWifiLock("AcmeWifiLock");
                    AndroidWifiAdapter.this.logger.debug("created wifi lock");
                }
                // Turns off reference counting on whichever lock was created, so the single
                // release call in the adapter is enough.
                this.lock.setReferenceCounted(false);
            }
            catch (Throwable t) {
                AndroidWifiAdapter.this.logger.debug("couldn't create a wifi lock", t);
                this.lock = null;
            }
        }

        public void acquire() {
            if (this.lock != null) {
                try {
                    this.lock.acquire();
                    AndroidWifiAdapter.this.logger.debug("acquired wifi lock");
                }
                catch (Exception e) {
                    AndroidWifiAdapter.this.logger.warn("couldn't acquire lock", e);
                }
            }
        }

        /**
         * A failing query is logged and counts as not held, which makes release skip the lock.
         */
        public boolean isHeld() {
            if (this.lock != null) {
                try {
                    return this.lock.isHeld();
                }
                catch (Exception e) {
                    AndroidWifiAdapter.this.logger.warn("couldn't query lock status", e);
                }
            }
            return false;
        }

        public void release() {
            if (this.isHeld()) {
                try {
                    this.lock.release();
                    AndroidWifiAdapter.this.logger.debug("released wifi lock");
                }
                catch (Exception e) {
                    AndroidWifiAdapter.this.logger.debug("couldn't release lock", e);
                }
            }
        }
    }

}
