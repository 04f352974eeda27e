/*
 * Runs passive measurement on a handler thread. Once its looper is ready, it builds the
 * measurement sources, loads subscription states and starts accepting start, stop and save
 * messages. Starting launches a separate worker thread that about once a second refreshes each
 * subscription, feeds the location and subscriptions to every source and, for certain apps,
 * broadcasts a compressed debug sample. saveResults runs on a subscription change, on request or
 * on stop; it merges all sources into one JSON record, stores it, may trigger uploads and restarts
 * the measurement interval. The worker loop and saveResults share the instance monitor and the
 * paused flag.
 */
package app.module;

import android.content.Context;
import android.location.Location;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.Workers.PassiveWorker;

import app.location.GdprChecker;
import app.location.LapTimer;
import app.location.PositionDetector;
import app.location.TrafficMonitor;
import app.log.ClearLogCommand;
import app.neighbor.CellInfoStore;
import app.neighbor.BatteryModule;
import app.neighbor.CoverageModule;
import app.neighbor.CustomerModule;
import app.neighbor.DataUsageModule;
import app.neighbor.LocationCollector;
import app.neighbor.LocationHistoryModule;
import app.neighbor.NeighborVisibilityModule;
import app.neighbor.SignalModule;
import app.neighbor.ServiceStateModule;
import app.neighbor.SimStateModule;
import app.neighbor.WifiScanModule;
import app.neighbor.CellModule;
import permission.PermissionChecker;
import app.probe2.ProbeCommandsManager;
import com.bradania.android.sdk.Room.BackupData;
import app.util.DebugManager;
import app.util.LocationUtils;
import app.util.NetworkUtils;
import app.util.SettingsStore;
import app.subscription.SubscriptionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassiveMeasurementThread extends HandlerThread {

    /**
     * Message codes for the looper Handler; each request method posts one of them, so control
     * steps run in order on this thread.
     */
    private final int msgStart = 0;
    private final int msgStop = 1;
    private final int msgSave = 2;

    /**
     * Filled by initSources on the looper thread; the first entry's getLocation() supplies the
     * location for saved and debug samples.
     */
    private List<MeasurementSource> sources;
    private Handler h = null; // null until the looper is prepared
    /**
     * Must be set before start(), since onLooperPrepared uses it to open the database and build
     * sources.
     */
    private Context c;
    /**
     * If still null at start, this falls back to the best last known location; it is passed to
     * every source on each worker pass.
     */
    private Location l = null; // Initial location
    private LocationCollector locationCollector;
    /**
     * Read from the settings store the first time a sample needs it.
     */
    private String uniqueId = null;
    private String customerTag = null; //Customer Tag
    private String customerId = null; //Customer ID
    private AppDatabase db;

    /**
     * Static and reachable from other code: subscriptions holds the reference states, and
     * subscriptionStates holds working copies keyed by subscription id, which are updated each
     * pass and copied back.
     */
    public static List<SubscriptionState> subscriptions = new ArrayList<>();
    public static HashMap<Integer, SubscriptionState> subscriptionStates = new HashMap<>();
    private Thread workerThread = null;
    /**
     * Set by saveResults while a save runs; the worker loop idles in 50 ms steps while it is true.
     */
    private volatile boolean paused = false;
    /**
     * Start of the current measurement interval, written as StartTimestamp; it is reset when the
     * worker starts and after each save.
     */
    private long startTime;

    private static PassiveMeasurementThread instance = null;

    /**
     * Returns the current instance, or a new one when none exists or the old thread has
     * terminated. A terminated instance's sources are released first, because a finished Java
     * thread cannot be started again.
     */
    public static PassiveMeasurementThread getInstance() {

        if(instance == null) {

            instance = new PassiveMeasurementThread();

        } else if (instance.getState() == State.TERMINATED) {

            if (instance.sources != null && !instance.sources.isEmpty()) {

                for (MeasurementSource s : instance.sources) {
                    s.release();
                }
                instance.sources.clear();
            }
            instance = new PassiveMeasurementThread();
        }
        return instance;
    }

    private PassiveMeasurementThread() {
        super("MainHandlerThread");
    }

    /**
     * The request methods dereference h, so callers must wait for this to return true after
     * start().
     */
    public boolean isReady() {
        return h != null;
    }

    public void setContext(Context c) {
        this.c = c;
    }

    public void setLocation(Location l) {
        this.l = l;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setCustomerTag(String customerTag) {
        this.customerTag = customerTag;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void requestStart() {
        h.sendEmptyMessage(msgStart);
    }

    /**
     * The Message carries startServiceId in arg1 to stopWorker.
     */
    public void requestStop(int startServiceId) {
        Message m = new Message();
        m.what = msgStop;
        m.arg1 = startServiceId;
        h.sendMessage(m);
    }

    public void requestSave() {
        Message m = new Message();
        m.what = msgSave;
        h.sendMessage(m);
    }

    /**
     * Runs on this thread before any message is handled. Database, sources and subscriptions are
     * set up before h is assigned, so once isReady() is true they exist.
     */
    @Override
    protected void onLooperPrepared() {
        initDatabase();
        initSources();
        reloadSubscriptions();
        h = new Handler(getLooper()) {

            @Override
            public void handleMessage(Message m) {
                switch (m.what) {
                    case msgStop:
                        stopWorker(m.arg1);
                        break;
                    case msgStart:
                        startMeasurements();
                        break;
                    case msgSave:
                        saveResults();
                        break;
                }
            }
        };
    }

    private void initSources() {
        locationCollector = new LocationCollector(c);
        sources = new ArrayList<>();
        sources.add(new SimStateModule(c));
        sources.add(new WifiScanModule(c));
        sources.add(new CellInfoStore(c));
        sources.add(new NeighborVisibilityModule(c));
        sources.add(new CellModule(c));
        sources.add(new DataUsageModule(c));
        sources.add(new CoverageModule(c));
        sources.add(new ServiceStateModule(c));
        sources.add(new BatteryModule(c));
        sources.add(new SignalModule(c));
        sources.add(new LocationHistoryModule(c));

        // The customer module is added only when the service flag is set, using the service's
        // static tag, interval and batch size.
        if(PassiveMeasurementsService.configFlagL) {
            sources.add(new CustomerModule(c, PassiveMeasurementsService.configTag, PassiveMeasurementsService.sampleIntervalMs, PassiveMeasurementsService.batchSize));
        }

        // Added last, so in each pass its update and save run after the other modules.
        sources.add(locationCollector);
    }

    private void initDatabase() {
        db = AppDatabase.getInstance(c);
    }

    /**
     * Working copies are built separately from the freshly loaded states, so later change checks
     * compare each copy against its loaded original.
     */
    private void reloadSubscriptions() {
        subscriptionStates.clear();
        subscriptions = SubscriptionState.loadAll(c);
        for(SubscriptionState subscriptionState: subscriptions) {
            subscriptionStates.put(subscriptionState.subscriptionId, new SubscriptionState(subscriptionState));
        }
    }

    private void startMeasurements(){
        if(l == null) {
            l = LocationUtils.getBestLastKnownLocation(c);
        }

        // The traffic monitor is started with the location before the worker takes its first
        // baseline.
        TrafficMonitor.getInstance().start(c, l);

        startWorkerThread();

    }

    /**
     * Stop PM
     * @param startServiceId a value of 1 also stops the traffic monitor
     */
    private void stopWorker(int startServiceId) {
        try {

            // This loop blocks the handler thread until the worker ends, so queued start and save
            // messages wait behind it.
            if (workerThread != null) {
                workerThread.interrupt();
                while (workerThread.getState() != State.TERMINATED) {
                    // Repeat interrupt until the worker thread terminates
                    workerThread.interrupt();
                    Thread.sleep(50);
                }
                workerThread = null;
            }

        } catch (Exception e) {
            EDebug.log(e);
        }

        if (startServiceId == 1) {
            try {
                TrafficMonitor.getInstance().stop();
            } catch (Exception e) {
                EDebug.log(e);
            }
        }

        // Sources are released, and after a 100 ms pause saveResults still reads each enabled one
        // and calls finish on it.
        for(MeasurementSource s: sources){
            s.release();
        }

        NetworkUtils.sleep(100L);

        saveResults();
    }

    /**
     * Initialize and start PM
     */
    private void startWorkerThread() {

        // A live worker is left running, so a repeated start request only logs.
        if (workerThread != null && workerThread.getState() != State.TERMINATED) {
            EDebug.log("MainHandlerThread::startWorkerThread(): Worker thread already in ACTIVE mode");
            return;
        }


        Bundle bundle = new Bundle();
        bundle.putString("state", "MHT_IN_PROGRESS");
        NetworkUtils.sendStateBroadcast(c, bundle);

        workerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Baseline and start time are set under the instance monitor so they don't
                    // interleave with a concurrent saveResults.
                    synchronized (PassiveMeasurementThread.this) {
                    TrafficMonitor.getInstance().snapshotTrafficBaseline();

                    startTime = System.currentTimeMillis();
                    }

                    // Thread.interrupted() clears the flag as it tests it; an interrupt during a
                    // sleep arrives as InterruptedException instead, which ends the run.
                    while (!Thread.interrupted()) {

                        if (paused) {
                            Thread.sleep(50);
                            continue;
                        }

                        // The whole pass holds the instance monitor, which also guards saveResults
                        // and insertToDb, so a save posted to the handler thread waits for the
                        // pass to finish.
                        synchronized (PassiveMeasurementThread.this) {

                        // A working copy is ensured and refreshed for each subscription. A changed
                        // subscription set, or a changed state for this subscription, pushes the
                        // new state to the location collector, saves a record and stops checking
                        // further subscriptions in this pass.
                        for (SubscriptionState pSubscriptionState : subscriptions) {

                            if (!subscriptionStates.containsKey(pSubscriptionState.subscriptionId)) {
                                subscriptionStates.put(pSubscriptionState.subscriptionId, new SubscriptionState(pSubscriptionState));
                            }

                            SubscriptionState tempPState = subscriptionStates.get(pSubscriptionState.subscriptionId);
                            tempPState.update(c);
                            boolean b = TelephonyProvider.getInstance().hasSubscriptionChanged(subscriptions);

                            if (b) {
                                // reloadSubscriptions replaces the static list; the loop still
                                // walks the old list object, and in this branch the break follows
                                // right away.
                                reloadSubscriptions();
                            }

                            if (b || SubscriptionState.hasChanged(c, pSubscriptionState, tempPState)) {

                                locationCollector.update(l, tempPState);

                                Thread.sleep(50);

                                saveResults();
                                break;
                            }
                        }

                        // Copies each working state back into its reference state, so the next
                        // pass compares against the latest values; a missing working copy is only
                        // logged.
                        for (SubscriptionState pSubscriptionState : subscriptions) {

                            if(subscriptionStates.get(pSubscriptionState.subscriptionId) == null) {
                                EDebug.log("MainHandlerThread::startWorkerThread():tempPState == null | subId: " + pSubscriptionState.subscriptionId);
                            } else {
                                pSubscriptionState.copyFrom(subscriptionStates.get(pSubscriptionState.subscriptionId));
                            }

                        }


                        // Each source receives the same location and a fresh array of all
                        // subscription states.
                        for (MeasurementSource m : sources) {
                            m.update(l, subscriptions.toArray(new SubscriptionState[0]));
                        }

                        if(NetworkUtils.isProbeApiApp(c) || NetworkUtils.isDriveTestsApp(c)) {
                            sendDebugSample();
                        }
                        }

                        // Pause between passes, so one pass runs about every second plus
                        // processing time.
                        Thread.sleep(1000);
                    }

                } catch (InterruptedException e) {
                    // Stopped by stopWorker()
                } catch (Exception e) {
                    EDebug.log(e);
                }
            }
        });

        workerThread.start();
    }


    /**
     * Builds a sample that is broadcast but never stored. It takes the location from the first
     * source and one entry per subscription state. For each enabled source, every top-level key of
     * its getData(0) JSON that names an existing subscription entry has its fields copied into
     * that entry, replacing fields of the same name. Keys for unknown subscriptions are dropped.
     */
    private void sendDebugSample() {

        try {

            JSONObject debugSample = new JSONObject();

            JSONObject locationJson = LocationUtils.convertLocationToJson(sources.isEmpty() ? null : sources.get(0).getLocation());
            debugSample.put("Location", locationJson);

            JSONObject subscriptionsJson = new JSONObject();
            for (SubscriptionState pSubscriptionState : subscriptions) {
                if (pSubscriptionState == null) continue;
                pSubscriptionState.addTo(subscriptionsJson);
            }


            for (MeasurementSource m : sources) {

                if (!m.isEnabled()) continue;

                try {
                    // A null result skips the source. A non-string result throws
                    // ClassCastException, which only the outer handler catches, so the whole
                    // sample is dropped.
                    String jsonObjectString = (String) m.getData(0);
                    if (jsonObjectString == null) continue;

                    JSONObject srcJson = new JSONObject(jsonObjectString);
                    JSONArray names = srcJson.names();
                    if (names == null) continue;
                    for (int i = 0; i < names.length(); i++) {
                        String name = names.getString(i);
                        if (subscriptionsJson.has(name)) {
                            JSONObject srcSubscJson = (JSONObject) srcJson.get(name);
                            JSONArray names2 = srcSubscJson.names();

                            if (names2 != null) {

                                for (int i2 = 0; i2 < names2.length(); i2++) {

                                    String name2 = names2.getString(i2);
                                    Object value = srcSubscJson.get(name2);
                                    ((JSONObject) subscriptionsJson.get(name)).put(name2, value);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    EDebug.log(e);
                }

            }

            debugSample.put("Subscriptions", subscriptionsJson);

            if (debugSample.length() > 0) {

                try {

                    Long[] stats = TrafficMonitor.getInstance().getTrafficSinceBaseline();

                    // Indices 0 to 3 are total received, total sent, mobile received and mobile
                    // sent bytes since the baseline; zero or negative values are left out.
                    if (stats[0] > 0) {
                        debugSample.put("TotalRxBytes", stats[0]);
                    }
                    if (stats[1] > 0) {
                        debugSample.put("TotalTxBytes", stats[1]);
                    }
                    if (stats[2] > 0) {
                        debugSample.put("MobileTotalRxBytes", stats[2]);
                    }
                    if (stats[3] > 0) {
                        debugSample.put("MobileTotalTxBytes", stats[3]);
                    }
                } catch (Exception e) {
                    EDebug.log(e);
                }

                try {
                    try {
                        if (uniqueId == null) {
                            uniqueId = SettingsStore.getInstance(c.getApplicationContext()).getUniqueId();
                        }
                    } catch (Exception e) {
                        EDebug.log(e);
                    }

                    // A missing id is stored as ERROR in the field, so later samples reuse it
                    // without querying the settings store again.
                    if (uniqueId == null || uniqueId.isEmpty()) {
                        uniqueId = "ERROR";
                    }

                    // In a GDPR region the sample carries NONE, while the field keeps the real id.
                    String usedUniqueId = GdprChecker.isGdprRegion(c) ? "NONE" : uniqueId;

                    Integer defaultSubId = TelephonyProvider.getInstance().getDefaultSubId();
                    if (defaultSubId != null) {
                        debugSample.put("DefaultSubId", defaultSubId);
                    }

                    debugSample.put("SDK", "4.2.256");

                    NetworkUtils.addClientName(c, debugSample);

                    debugSample.put("App", c.getPackageName() + "|" + ProbeCommandsManager.getAppVersionName(c));
                    debugSample.put("UniqueID", usedUniqueId);

                    debugSample.put("Brand", Build.BRAND);
                    debugSample.put("Device", Build.DEVICE);
                    debugSample.put("Hardware", Build.HARDWARE);
                    debugSample.put("BuildId", Build.ID);
                    debugSample.put("Manufacturer", Build.MANUFACTURER);
                    debugSample.put("Model", Build.MODEL);
                    debugSample.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
                    debugSample.put("OS", NetworkUtils.getOsVersion());
                } catch (Exception e) {
                    EDebug.log(e);
                }

                // The sample is compressed before it goes into the broadcast bundle.
                String compressedDebugSample = app.probe2.NetworkUtils.compressString(debugSample.toString());

                Bundle bundle = new Bundle();
                bundle.putString("state", "MHT_DEBUG_SAMPLE");
                bundle.putString("sample", compressedDebugSample);
                NetworkUtils.sendStateBroadcast(c, bundle);
            }
        } catch (Exception e) {
            EDebug.log(e);
        }
    }

    /**
     * Assembles one record for the interval since startTime. It runs on the handler thread, or on
     * the worker inside its pass, where the reentrant instance monitor lets the nested call
     * proceed. paused keeps the worker loop idle until the save completes.
     */
    private synchronized void saveResults() {
        try {
            EDebug.log("MainHandlerThread::_save()");

            paused = true;
            JSONObject called = new JSONObject();
            Location location = null;
            if(!sources.isEmpty()) {
                location = sources.get(0).getLocation();
            }

            // The location comes from the first source, else from the best last known location,
            // which may still be null.
            if(location == null) {
                location = LocationUtils.getBestLastKnownLocation(c);
            }

            called.put("StartTimestamp", startTime);
            called.put("FinishTimestamp", System.currentTimeMillis());

            JSONObject locationJson = LocationUtils.convertLocationToJson(location);
            called.put("Location", locationJson);

            JSONObject subscriptionsJson = new JSONObject();
            for(SubscriptionState pSubscriptionState: subscriptions) {
                if(pSubscriptionState == null) continue;
                pSubscriptionState.addTo(subscriptionsJson);
            }


            for (MeasurementSource m : sources) {

                if (!m.isEnabled()) continue;

                EDebug.log("MainHandlerThread::_save():Checking data -> " + m.getName() + " | " + m.getData(0));

                try {
                    // Sources named Timer or ICMPPingBlock write into the top-level record, and
                    // all others write into the subscriptions object. finish() is still called on
                    // an enabled source whose appendTo threw.
                    if (m.getName().contentEquals("Timer") || m.getName().contentEquals("ICMPPingBlock")) {
                        m.appendTo(called, false, false);
                    } else {
                        m.appendTo(subscriptionsJson, false, false);
                    }
                } catch (Exception e) {
                    EDebug.log(e);
                }

                m.finish();
            }

            Long[] stats = TrafficMonitor.getInstance().getTrafficSinceBaseline();

            Integer defaultDataSubId = TelephonyProvider.getInstance().getDefaultDataSubId();

            // Mobile byte counts go to the default data subscription's entry, keyed subId_ plus
            // its id, only when that entry exists; the total counts are added to the top level
            // further down.
            if(defaultDataSubId != null && subscriptionsJson.has("subId_" + defaultDataSubId)) {
                JSONObject defaultDataSubscribJson = (JSONObject) subscriptionsJson.get("subId_" + defaultDataSubId);
                try {
                    if (stats[2] > 0) {
                        defaultDataSubscribJson.put("MobileTotalRxBytes", stats[2]);
                    }
                    if (stats[3] > 0) {
                        defaultDataSubscribJson.put("MobileTotalTxBytes", stats[3]);
                    }
                } catch (Exception e) {
                    EDebug.log(e);
                }
            }

            if(subscriptionsJson.length() > 0) {
                called.put("Subscriptions", subscriptionsJson);
            }


            if (called.length() > 0) {

                try {
                    if (stats[0] > 0) {
                        called.put("TotalRxBytes", stats[0]);
                    }
                    if (stats[1] > 0) {
                        called.put("TotalTxBytes", stats[1]);
                    }
                } catch (Exception e) {
                    EDebug.log(e);
                }

                try {
                    try {
                        if (uniqueId == null) {
                            uniqueId = SettingsStore.getInstance(c.getApplicationContext()).getUniqueId();
                        }
                    } catch (Exception e) {
                        EDebug.log(e);
                    }

                    if (uniqueId == null || uniqueId.isEmpty()) {
                        uniqueId = "ERROR";
                    }

                    // Unlike the debug sample, the GDPR check here uses the record's own location.
                    String usedUniqueId = GdprChecker.checkGdprLocation(c, location) ? "NONE" : uniqueId;

                    if (customerTag != null && !customerTag.isEmpty()) {
                        called.put("CustomerTag", customerTag);
                    }

                    if (customerId != null && !customerId.isEmpty()) {
                        called.put("CustomerID", customerId);
                    }

                    try {
                        // The lap time in milliseconds is rounded to whole seconds: 1,499 ms gives
                        // 1, while 400 ms gives 0, which is neither written nor counted. Positive
                        // values also feed the daily counter in CollectionModeHelper.
                        Long lapTimer = LapTimer.getInstance().stopLap(c, "F_PM_TOTAL_ACTIVE_TIME");

                        if (lapTimer != null) {
                            int timerSec = Math.round(lapTimer / 1000.0f);
                            if(timerSec > 0) {
                                called.put("TotalActiveTime", timerSec);
                                CollectionModeHelper.getInstance().addCounter(c, timerSec);
                            }
                        }
                    } catch (Exception e) {
                        EDebug.log(e);
                    }

                    Integer phoneCount = TelephonyProvider.getInstance().getPhoneCount(c);


                    if(PassiveMeasurementsService.scheduledJobEnabled) {
                        PositionDetector.putAutoPosition(c, location, called);
                    }
                    if(phoneCount != null){
                        called.put("PhoneCount", phoneCount);
                    }

                    Integer defaultSubId = TelephonyProvider.getInstance().getDefaultSubId();
                    if (defaultSubId != null) {
                        called.put("DefaultSubId", defaultSubId);
                    }

                    Integer currentDefaultDataSubId = TelephonyProvider.getInstance().getDefaultDataSubId();
                    if (currentDefaultDataSubId != null) {
                        called.put("DefaultDataSubId", currentDefaultDataSubId);
                    }

                    String routerBssid = NetworkUtils.getRouterMac(c);
                    if (routerBssid != null && !routerBssid.isEmpty()) {
                        called.put("WifiBssid", routerBssid);
                    }

                    NetworkUtils.addClientName(c, called);

                    called.put("SDK", "4.2.256");
                    called.put("App", c.getPackageName() + "|" + ProbeCommandsManager.getAppVersionName(c));
                    called.put("UniqueID", usedUniqueId);
                    called.put("Brand", Build.BRAND);
                    called.put("Device", Build.DEVICE);
                    called.put("Hardware", Build.HARDWARE);
                    called.put("BuildId", Build.ID);
                    called.put("Manufacturer", Build.MANUFACTURER);
                    called.put("Model", Build.MODEL);
                    called.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
                    called.put("OS", NetworkUtils.getOsVersion());
                } catch (Exception e) {
                    EDebug.log(e);
                }

                // The record is stored only if it has a Location entry; org.json removes a key put
                // with a null value, so a sample without a resolvable location is discarded.
                if (called.has("Location")) {
                    insertToDb(NetworkUtils.escapeJsonStrings(called).toString());
                }
            }

        } catch (Exception e) {
            EDebug.log(e);
        }

        // These resets sit outside the try, so the traffic baseline, start time and paused flag
        // are reset even when building or storing the record failed.
        TrafficMonitor.getInstance().snapshotTrafficBaseline();

        startTime = System.currentTimeMillis();
        paused = false;
    }

    /**
     * Stores the record as type logPassive, may then upload queued records, and tracks the mobile
     * data those uploads use.
     */
    private synchronized void insertToDb(String jsonStr) {

        if (jsonStr == null || jsonStr.isEmpty()) {
            EDebug.log("MainHandlerThread::insertToDb: nothing to save. jsonStr.isEmpty == true");
            return;
        }

        Context ctx = c;

        try {
            BackupData record = new BackupData();
            record.timestamp = System.currentTimeMillis();
            record.type = "logPassive";
            record.data = jsonStr;
            db.backupDataDao().insert(record);
            EDebug.log("PassiveMeasurement::insertToDb: JSON -> " + record.data);


            // Device-wide traffic is measured before and after the sends to estimate their cost in
            // MB; for example, a difference of 1,572,864 bytes gives 1.5.
            Long traffic1 = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
            float usedMb = SettingsStore.getInstance(ctx).getUsedMb();

            // When the permission state equals 128, a single queued record is sent right away.
            if(PermissionChecker.requiredState == 128) {

                PassiveLogSender.sendPassiveLogs(ctx, 1);
            }

            // Batches of 10 on Wi-Fi, or while usedMb is below PassiveWorker.maxSendLimitMb.
            // Both sends can run in one call.
            if(NetworkUtils.isWifiConnected(ctx) || usedMb < PassiveWorker.maxSendLimitMb) {

                PassiveLogSender.sendPassiveLogs(ctx, 10);
            }

            Long traffic2 =  TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
            usedMb = (traffic2 - traffic1) / 1024f / 1024f;

            // Usage is counted only off Wi-Fi. When the stored window start is more than
            // 2592000000 ms old, the window restarts at now with 0 MB, and this call's usage is
            // not added.
            if(!NetworkUtils.isWifiConnected(ctx)) {

                if(System.currentTimeMillis() - 2592000000L > SettingsStore.getInstance(ctx).getUsedMbStart()) {

                    SettingsStore.getInstance(ctx).setUsedMbStart(System.currentTimeMillis());
                    SettingsStore.getInstance(ctx).setUsedMb(0);

                } else {

                    float totalUsedMb = SettingsStore.getInstance(ctx).getUsedMb() + usedMb;

                    EDebug.log("PassiveMeasurement:usedMb-> " + usedMb);

                    SettingsStore.getInstance(ctx).setUsedMb(totalUsedMb);
                }
            }

            Bundle bundle = new Bundle();
            bundle.putString("state", "MHT_VALID_SAMPLE");
            // The full JSON travels in the broadcast only for the drive test app; otherwise only
            // the state is sent.
            if(NetworkUtils.isDriveTestsApp(ctx)) {
                bundle.putString("sample", jsonStr);
            }
            NetworkUtils.sendStateBroadcast(ctx, bundle);

            // getMode here also recomputes the collection mode from the counter that saveResults
            // has just updated.
            DebugManager.getInstance().takeSnapshotWithMessage(ctx, DebugManager.DebugEvent.LOG_PM_BACKUP_RESULT, CollectionModeHelper.getInstance().getMode(ctx).toString());
            DebugManager.getInstance().incrementDebugCounter(ctx, ClearLogCommand.ClearLogKind.DB_LOG_PM);

        } catch (Exception e) {
            EDebug.log(e);
        }
    }
}
