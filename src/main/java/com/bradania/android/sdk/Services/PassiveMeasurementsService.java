/*
 * Runs a bound Android service that collects passive measurements for a limited time. onCreate
 * records the start time and hands setup to a background thread, which checks permissions and
 * settings, reads deadlines and parameters from the config, registers two broadcast receivers,
 * then starts the observer loop, the shared PassiveMeasurementThread collector and periodic
 * passive location updates. Each location reaching locationListener is passed to the collector,
 * restarts it and arms a wait thread that later replays the cached location or stops the
 * collector. The observer loop polls once a minute, ends the service once the deadline for the
 * current charging state passes, and sends keep-alive messages to clients that registered through
 * the Messenger handler. Shutdown goes through finishService2, which calls onDestroy, and
 * onDestroy kills the whole process.
 */
package com.bradania.android.sdk.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bradania.android.sdk.Public.EDebug;

import app.location.CrashHandler;
import app.location.LapTimer;
import app.location.PositionDetector;

import app.config.Config;

import app.module.CollectionMode;
import app.module.CollectionModeHelper;
import app.module.PassiveMeasurementThread;

import com.google.gson.Gson;

import app.util.ConfigUtils;
import app.util.DebugManager;
import app.util.LocationUtils;
import app.util.NetworkUtils;
import app.util.SettingsStore;

import permission.PermissionChecker;

import location.helper.LocationCallback;
import location.helper.LocationHelper;
import location.helper.LocationHelperFactory;

import model.LocationModel;

import java.util.ArrayList;

public class PassiveMeasurementsService extends Service {

    /**
     * Wall-clock millis set in onCreate; message 6 measures new deadlines from this moment, not
     * from when the message arrives.
     */
    long startTime;

    /**
     * Set in initService only when the config's indoorOutdoorDetection is true and the API level
     * is above N (24); when true, startScheduledTasks runs PositionDetector for 10 seconds.
     */
    public static boolean scheduledJobEnabled = false;

    /**
     * Copied from the config's enablePingModule in initService; stays false when the config has no
     * passive-measurement section.
     */
    public static boolean configFlagL = false;

    public static String configTag;

    /**
     * Overwritten in initService with the config's pingTimeout times 1000, so a pingTimeout of 5
     * becomes 5000.
     */
    public static Long sampleIntervalMs = 60L;

    public static Integer batchSize = 10;

    /**
     * How long runLocationWait sleeps after each location before acting; the 10 s default is
     * replaced by the config's max valid location time in seconds times 1000, e.g. 120 becomes
     * 120000.
     */
    private long waitTimeMs = 10000L;

    /**
     * Written by activeTestsReceiver on the ACTIVE_TEST actions; volatile so the receiver's writes
     * are visible to other threads.
     */
    public static volatile boolean activeTestRunning = false;

    /**
     * Written by speedTestStateReceiver on the WST_STARTED and WST_FINISHED states; volatile for
     * the same cross-thread visibility.
     */
    public static volatile boolean speedTestRunning = false;

    /**
     * Absolute time in millis after which the observer ends the service while the device is not
     * charging; initService assigns it only while it is still null, and message 6 overwrites it.
     */
    private static Long firstCollectionDeadline = null;

    /**
     * Same as firstCollectionDeadline but applied while the device is charging.
     */
    private static Long secondCollectionDeadline = null;

    /**
     * Its binder is returned from onBind; the Handler is built with no Looper argument, so
     * messages run on the looper of the thread that constructs the service.
     */
    Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * Toggled by LOCATION_REQUIRED_ACTION; while false, a null location or an empty cache no
     * longer calls requestStop(1) on the collector.
     */
    public static boolean isLocationAllowed = true;

    /**
     * Reply Messengers of registered clients; every access synchronizes on the list itself,
     * because the handler thread adds and removes entries while the observer thread iterates and
     * prunes them.
     */
    static ArrayList<Messenger> clientMessengers = new ArrayList<>();

    Thread observerThread = null;
    /**
     * The current location wait thread; checkLocation2 only starts a cached-location lookup when
     * this is null or terminated.
     */
    Thread locationThread = null;
    Thread workerThread = null;

    /**
     * Shared collector singleton, which is a HandlerThread; location callbacks call it directly,
     * so initService starts it before starting location updates.
     */
    PassiveMeasurementThread dataCollector = null;
    LocationHelper locationRequester = null;
    /**
     * Replaced each time startPassiveLocationUpdates2 runs; the receivers, the message handler and
     * requestLocation2 all deliver locations through whatever listener is current.
     */
    LocationCallback locationListener = null;

    /**
     * Set once location updates have been started; the observer loop retries the start only while
     * this is false.
     */
    boolean locationUpdatesStarted = false;

    BroadcastReceiver activeTestsReceiver = null;
    BroadcastReceiver speedTestStateReceiver = null;

    /**
     * Read from SettingsStore in onCreate and, with locationMinTime, used by logLocationStatus to
     * judge whether the MLS location is accurate and recent.
     */
    private int locationMinDistance;

    private long locationMinTime;

    /**
     * Most recent non-null location delivered to locationListener.
     */
    Location lastLocation = null;

    Gson jsonParser = new Gson();

    /**
     * Incremented on each observer pass and sent as arg1 of the keep-alive message.
     */
    int observerCounter = 0;

    /**
     * Bound to the constructing thread's looper; used to post runScheduledTask with a delay.
     */
    private Handler mainHandler = new Handler();

    /**
     * Loops until the thread is interrupted or the collection deadline passes.
     * Thread.interrupted() clears the interrupt flag as it tests it, and an interrupt during the
     * sleep ends the loop through the catch below, which is how stopThreads stops this thread.
     */
    private void runObserverLoop() {
        while (!Thread.interrupted()) {
            observerCounter++;

            EDebug.l("#### ObserverThread: PassiveMeasurementsService:: size: " +
                    clientMessengers.size() + " counter: " + observerCounter);

            // Checking before the sleep lets an already passed deadline end the service without
            // waiting another minute.
            if (isCollectionTimeReached()) {
                killService();
                return;
            }

            try { // POLLING FREQUENCY
                // An interrupt here throws InterruptedException, which the catch turns into a
                // return.
                Thread.sleep(1000 * 60);
            } catch (Exception e) {
                EDebug.l(e);
                return;
            }

            //check if is time to finish service
            try {
                // A minute has passed since the first check, so the deadline is tested again
                // before more location work.
                if (isCollectionTimeReached()) {
                    killService();
                    return;
                }

                checkLocation2();

                if (!locationUpdatesStarted) {
                    // Retries the start when an exception in initService happened before
                    // startPassiveLocationUpdates2 was reached.
                    startPassiveLocationUpdates2();
                }
            } catch (Exception e) {
                EDebug.l(e);
            }

            // keep-alive message to every registered client; dead clients are dropped
            synchronized (clientMessengers) {
                // Walks backwards so removing index i never shifts an entry not yet visited; with
                // three clients and index 1 dead, removing it leaves index 0 still to come,
                // unchanged.
                for (int i = clientMessengers.size() - 1; i >= 0; i--) {
                    try {
                        Messenger messenger = clientMessengers.get(i);
                        // Keep-alive message: what 3, arg1 the pass counter.
                        messenger.send(Message.obtain(null, 3, observerCounter, 0));

                    } catch (RemoteException e) {
                        // RemoteException means the client's process is gone, so its Messenger is
                        // dropped.
                        clientMessengers.remove(i);
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            }
        }
    }

    /**
     * Runs on locationThread after each location. After waitTimeMs it replays the cached location
     * through locationListener, which starts a new wait, so while a cached location exists the
     * cycle repeats every waitTimeMs. With no cache it stops the collector unless location is
     * disallowed. A newer location interrupts the sleep through startLocationThread, so only the
     * newest wait ever acts.
     */
    private void runLocationWait() {
        try {
            Thread.sleep(waitTimeMs);

            Location lastDbLocation = LocationUtils.getCachedLocation(getApplicationContext());
            if (lastDbLocation != null && locationListener != null) {
                locationListener.onLocation(lastDbLocation);
            } else {
                if (isLocationAllowed)
                    dataCollector.requestStop(1);
            }

        } catch (InterruptedException e) {
            // interrupted by a newer location wait
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Posted 10 seconds after PositionDetector starts, so the detector runs for a single 10-second
     * window per service start.
     */
    private void runScheduledTask() {
        PositionDetector.getInstance(getApplicationContext()).stop();
    }

    /**
     * Runs on the thread from startInitThread, not on the main thread. Each of the four gates ends
     * the service through finishService2, and so ends the process, before any receiver or thread
     * is started. Config values are applied only when the whole settings chain is non-null; an
     * exception is logged and setup continues with defaults.
     */
    private void initService() {
        try {
            if (!PermissionChecker.getInstance(getApplicationContext()).isBackgroundAllowed()) {
                EDebug.l("PassiveMeasurementsService::initPMS: PassiveWorker - permission denied");
                finishService2();
                return;
            }

            if (PermissionChecker.getInstance(getApplicationContext()).isWifiOnlyTests() && !NetworkUtils.isWifiConnected(getApplicationContext())) {
                EDebug.l("PassiveMeasurementsService::initPMS: - TestsWithWifiConnectionOnly");
                finishService2();
                return;
            }

            if (!SettingsStore.getInstance(getApplicationContext()).isBackgroundNetworkTestingEnabled()) {
                EDebug.l("PassiveMeasurementsService::initPMS: getSettingsBackgroundNetworkTesting == false");
                finishService2();
                return;
            }

            if (!LocationUtils.hasLocationPermission(getApplicationContext())) {
                EDebug.l("@ PassiveMeasurementsService::initPMS() LocationPermission not allowed");
                finishService2();
                return;
            }
            Config config = ConfigUtils.getConfig2(getApplicationContext(), null);

            if (config != null && config.getSettings() != null && config.getSettings().getPassiveMeasurement() != null) {
                if (firstCollectionDeadline == null) {
                    // Example: a max worker session time of 300 seconds gives a deadline of now
                    // plus 300000 ms.
                    Long offsetMS = ((long) config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTime(getApplicationContext())) * 1000L;
                    firstCollectionDeadline = System.currentTimeMillis() + offsetMS;
                }

                if (secondCollectionDeadline == null) {
                    Long offsetMS = ((long) config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTimeInCharging(getApplicationContext())) * 1000L;
                    secondCollectionDeadline = System.currentTimeMillis() + offsetMS;
                }

                // Example: a max valid location time of 30 seconds makes runLocationWait sleep
                // 30000 ms.
                waitTimeMs = ((long) config.getSettings().getPassiveMeasurement().getMaxValidLocationTime(getApplicationContext())) * 1000L;

                if (config.getSettings().getPassiveMeasurement().indoorOutdoorDetection != null) {
                    scheduledJobEnabled = config.getSettings().getPassiveMeasurement().indoorOutdoorDetection && Build.VERSION.SDK_INT > Build.VERSION_CODES.N;
                }

                configFlagL = config.getSettings().getPassiveMeasurement().enablePingModule;

                batchSize = config.getSettings().getPassiveMeasurement().pingCount;

                configTag = config.getSettings().getPassiveMeasurement().pingHost;

                sampleIntervalMs = config.getSettings().getPassiveMeasurement().pingTimeout * 1000L;
            }
        } catch (Exception e) {
            EDebug.l(e);

        }

        // Fallback when the config was missing or threw before assignment: 9 * 60 * 1000 = 540000
        // ms, nine minutes from now.
        if (firstCollectionDeadline == null) {
            Long offsetMS = ((long) 9 * 60) * 1000L;
            firstCollectionDeadline = System.currentTimeMillis() + offsetMS;
        }

        if (secondCollectionDeadline == null) {
            Long offsetMS = ((long) 9 * 60) * 1000L;
            secondCollectionDeadline = System.currentTimeMillis() + offsetMS;
        }

        Bundle bundle = new Bundle();
        bundle.putString("state", "PMS_STARTED");
        NetworkUtils.sendStateBroadcast(getApplicationContext(), bundle);

        DebugManager.getInstance().takeSnapshot(getApplicationContext(), DebugManager.DebugEvent.PASSIVE_SERVICE_START);

        registerActiveTestsReceiver(); // listen if active test is in progress
        registerStateReceiver();       // listen if speed test is in progress

        // The collector is started after the receivers and observer; the listener created by the
        // last call depends on the collector being ready.
        startScheduledTasks(); // android 7 + API

        logLocationStatus(); // check if location is available

        startObserverThread(); // handler clientMessengers size

        // Blocks this init thread until the collector reports ready.
        startDataCollector();

        startPassiveLocationUpdates2();
    }

    /**
     * Keeps permission checks, config reads and the collector's ready wait off the main thread
     * where onCreate runs.
     */
    private void startInitThread() {
        new Thread(this::initService).start();
    }

    private void startScheduledTasks() {
        if (scheduledJobEnabled) {
            PositionDetector.getInstance(getApplicationContext()).start();

            mainHandler.postDelayed(this::runScheduledTask, 10000);
        }
    }

    /**
     * Tracks the speed test state from the STATE broadcast; a missing intent, extras or state is
     * ignored, and any other state value leaves speedTestRunning unchanged.
     */
    private void registerStateReceiver() {
        speedTestStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent == null || intent.getExtras() == null
                            || intent.getExtras().getString("state", null) == null) {
                        return;
                    }

                    String state = intent.getExtras().getString("state", "");

                    if (state.contentEquals("WST_STARTED")) {
                        speedTestRunning = true;
                    } else if (state.contentEquals("WST_FINISHED")) {
                        speedTestRunning = false;
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        };

        NetworkUtils.registerPrivateReceiver(this, speedTestStateReceiver, new IntentFilter("com.bradania.android.sdk.STATE"));
    }

    /**
     * Besides the two active-test flags, LOCATION_REQUIRED_ACTION sets isLocationAllowed from the
     * isLocation extra (default true). When true, a null location goes to the listener, which then
     * calls requestStop(1). When false, a Location with provider "DEBUG" and no other fields set
     * goes to the listener, which treats it like a real fix: it is stored, given to the collector
     * and restarts collection.
     */
    private void registerActiveTestsReceiver() {
        activeTestsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                EDebug.l("! listenActiveTestsChanges()");
                if (intent == null || intent.getAction() == null)
                    return;
                Bundle extras = intent.getExtras();
                EDebug.l("! listenActiveTestsChanges(): action -> " + intent.getAction());
                if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION")) {
                    activeTestRunning = true;
                } else if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION")) {
                    activeTestRunning = false;
                } else if (intent.getAction().contentEquals("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION") && extras != null) {
                    isLocationAllowed = extras.getBoolean("isLocation", true);
                    if (isLocationAllowed) {
                        if (locationListener != null)
                            locationListener.onLocation(null);
                    } else {
                        EDebug.l("*DEBUG -> DUMMY LOCATION: onCreate");
                        Location dummyLocation = new Location("DEBUG");
                        if (locationListener != null)
                            locationListener.onLocation(dummyLocation);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION");
        intentFilter.addAction("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION");
        intentFilter.addAction("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION");

        NetworkUtils.registerPrivateReceiver(this, activeTestsReceiver, intentFilter);
    }

    /**
     * Only logs. The MLS and cached-location checks run only when permission or the location
     * provider is missing, and the final line is logged when neither fallback is available.
     */
    private void logLocationStatus() {
        boolean isPermissionAllowed = LocationUtils.hasLocationPermission(getApplicationContext());

        boolean isLocationProviderEnabled = LocationUtils.isLocationProviderEnabled(getApplicationContext());

        boolean isMLSLocationAccurate = false;
        boolean isDBLocationAccurate = false;
        if (!isPermissionAllowed || !isLocationProviderEnabled) {
            // if location is not allowed yet, then use mls for loc info
            Location mlsLocation = LocationUtils.getMLSLocation(getApplicationContext(), false);
            isMLSLocationAccurate = LocationUtils.isLocationAccurateAndRecent(mlsLocation, locationMinDistance, locationMinTime);

            Location dbLocation = LocationUtils.getCachedLocation(getApplicationContext());
            isDBLocationAccurate = dbLocation != null;
        }

        if (!isPermissionAllowed)
            EDebug.l("@ PassiveMeasurementsService: PMServ_disallowed_location_perm");

        if (!isLocationProviderEnabled)
            EDebug.l("@ PassiveMeasurementsService: PMServ_location_not_enabled");

        if (isMLSLocationAccurate)
            EDebug.l("@ PassiveMeasurementsService: PMServ_mls_location");

        if (isDBLocationAccurate)
            EDebug.l("@ PassiveMeasurementsService: PMServ_db_location");

        if ((!isPermissionAllowed || !isLocationProviderEnabled)
                && !isMLSLocationAccurate && !isDBLocationAccurate)
            EDebug.l("@ PassiveMeasurementsService: PMServ_none_location");
    }


    /**
     * Skips while a location wait thread is alive, since a recent fix is already driving the
     * cycle. Otherwise a new thread feeds the cached location to the listener or, in a mode with
     * aggressiveLocationRequest, asks for a one-time active location. The lookup thread is not
     * stored in locationThread, so the gate depends only on the wait thread from
     * startLocationThread.
     */
    private void checkLocation2() {
        // Read on the calling thread and captured as final by the lookup thread.
        final CollectionMode mode = CollectionModeHelper.getInstance().getMode(getApplicationContext());
        if (locationThread == null || locationThread.getState() == Thread.State.TERMINATED) {
            new Thread(new Runnable() {
                public void run() {
                    Location lastDbLocation = LocationUtils.getCachedLocation(getApplicationContext());
                    if (lastDbLocation != null) {
                        EDebug.l("PassiveMeasurementsService::checkLocation() -> USE WIFI LOCATION FROM DB");

                        EDebug.l("@ PassiveMeasurementsService: PMServ_db_location_3");
                        if (locationListener != null)
                            locationListener.onLocation(lastDbLocation);
                    } else {
                        if (mode.aggressiveLocationRequest) {
                            DebugManager.getInstance().takeSnapshot(getApplicationContext(), DebugManager.DebugEvent.PASSIVE_SERVICE_FORCE_REQUEST_LOCATION);

                            EDebug.l("PassiveMeasurementsService::checkLocation(): active location START");
                            requestLocation2();
                        }
                    }
                }
            }).start();
        } else {
            EDebug.l("PassiveMeasurementsService::checkLocation() -> something happens. No need Wifi location");
        }
    }

    /**
     * The result goes through the listener current when the callback fires; failures are only
     * logged.
     */
    private void requestLocation2() {
        EDebug.l("PassiveMeasurementsService::requestLocation()");
        LocationUtils.requestAsyncOneTimeLocation2(getApplicationContext(), new LocationCallback() {
            @Override
            public void onFailed(String msg) {
                EDebug.l("PassiveMeasurementsService::requestLocation():onFailed: " + msg);
            }

            @Override
            public void onLocation(Location location) {
                locationListener.onLocation(location);
            }
        });
    }

    /**
     * Creates a passive location helper with a 10000 ms period and a new listener, then calls
     * checkLocation2 so a cached location can start collection without waiting for the first
     * passive fix.
     */
    private void startPassiveLocationUpdates2() {
        locationRequester = LocationHelperFactory.createByType(getApplicationContext(), "SC_PASSIVE");

        locationListener = new LocationCallback() {
            @Override
            public void onFailed(String msg) {
                EDebug.l("@ PassiveMeasurementsService::startPassiveLocationUpdates():onFailed: " + msg);
            }

            @Override
            public void onLocation(Location location) {
                if (location != null) {

                    lastLocation = location;

                    Bundle bundle = new Bundle();
                    bundle.putString("state", "PMS_NL");
                    NetworkUtils.sendStateBroadcast(getApplicationContext(), bundle);

                    dataCollector.setLocation(location);

                    // The collector is stopped and then started again so it restarts with the new
                    // location.
                    dataCollector.requestStop(2);
                    dataCollector.requestStart();

                    // Arms a fresh wait, cancelling any earlier one.
                    startLocationThread();
                } else { //if location is null
                    if (isLocationAllowed)
                        dataCollector.requestStop(1);
                }
            }
        };
        locationRequester.startPeriodicLocation(10000L, locationListener);

        locationUpdatesStarted = true;

        checkLocation2();
    }

    /**
     * Interrupts the previous wait so only the newest one acts; if start fails, the field is
     * cleared so checkLocation2 treats the wait as absent and looks up the cached location again.
     */
    private void startLocationThread() {
        if (locationThread != null) {
            locationThread.interrupt();
        }

        locationThread = new Thread(this::runLocationWait);

        try {
            locationThread.start();
        } catch (Exception e) {
            EDebug.l(e);

            if (locationThread != null) {
                locationThread.interrupt();
                locationThread = null;
            }
        }
    }

    /**
     * Polls isReady every 10 ms. Because the collector is a singleton HandlerThread, Thread.start
     * throws IllegalThreadStateException if it was already started; that exception is logged and
     * the ready wait is skipped.
     */
    private void startDataCollector() {
        dataCollector = PassiveMeasurementThread.getInstance();
        dataCollector.setContext(getApplicationContext());
        try {
            dataCollector.start();

            while (!dataCollector.isReady()) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Picks the deadline by charging state, treating a null charging result as not charging: while
     * charging at one millisecond past secondCollectionDeadline, the result is true. A collection
     * mode with reachMaxCollectionTime returns true whatever the deadlines say. On an exception,
     * the value computed so far is returned.
     */
    private boolean isCollectionTimeReached() {
        boolean deadlineReached = false;
        try {
            // check if device charging. If yes, then change deadline
            Boolean isCharging = NetworkUtils.isCharging2(getApplicationContext());

            if (isCharging != null && isCharging) {
                if (System.currentTimeMillis() > secondCollectionDeadline) {
                    deadlineReached = true;
                }
            } else if (System.currentTimeMillis() > firstCollectionDeadline) {
                deadlineReached = true;
            }

            CollectionMode mode = CollectionModeHelper.getInstance().getMode(getApplicationContext());
            if (mode.reachMaxCollectionTime) {
                EDebug.l("!!! PassiveMeasurementsService::startCounterThread: reachMaxCollectionTime == true");

                DebugManager.getInstance().takeSnapshot(getApplicationContext(), DebugManager.DebugEvent.PASSIVE_SERVICE_REACH_MAX_COLLECTION_TIME);

                return true;
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        return deadlineReached;
    }

    private void startObserverThread() {
        observerThread = new Thread(this::runObserverLoop);
        observerThread.start();
    }

    /**
     * Asks the collector to save, then sleeps 3 seconds on the calling thread so the local file
     * save can finish before teardown.
     */
    private void killService() {
        EDebug.l("!!! PassiveService timeout. KILL SERVICE!");

        try {
            if (dataCollector != null) {
                dataCollector.requestSave();

                Thread.sleep(3000); // wait for local file save
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        finishService2();
    }

    /**
     * HandlerThread.quit stops the collector's looper and discards its pending messages.
     */
    private void quitHandlerThread() {
        HandlerThread handlerThread = dataCollector;
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * Teardown order: stop location updates, quit the collector, interrupt threads, unregister
     * each receiver in its own try so a failure on one still unregisters the other, clear clients,
     * then stopSelf and a direct onDestroy call that kills the process. It is reached from the
     * init gates, killService, onLowMemory and onTaskRemoved.
     */
    private void finishService2() {

        try {
            EDebug.l("@@@ PassiveMeasurementsService::finishService()");

            if (locationRequester != null)
                locationRequester.stopLocationUpdates2();
            if (dataCollector != null)
                quitHandlerThread();

            stopThreads();

            try {
                if (activeTestsReceiver != null)
                    unregisterReceiver(activeTestsReceiver);
            } catch (Exception e) {
                EDebug.l(e);
            }

            try {
                if (speedTestStateReceiver != null)
                    unregisterReceiver(speedTestStateReceiver);
            } catch (Exception e) {
                EDebug.l(e);
            }

            synchronized (clientMessengers) {
                clientMessengers.clear();
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        try {
            stopSelf();
            onDestroy();
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Interrupting observerThread may interrupt the calling thread itself when teardown started in
     * the observer loop; that thread returns right after.
     */
    private void stopThreads() {

        if (locationRequester != null) {
            locationRequester.stopLocationUpdates2();
        }

        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }

        if (observerThread != null) {
            observerThread.interrupt();
            observerThread = null;
        }

        if (locationThread != null) {
            locationThread.interrupt();
            locationThread = null;
        }
    }

    /**
     * Runs on the looper of the thread that created the messenger field and dispatches on
     * msg.what; unknown codes go to the default Handler.
     */
    class IncomingHandler extends Handler {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // register client
                    try {
                        // msg.obj must be a Bundle; a null or other obj throws inside this try, so
                        // the IDs and location are skipped, but replyTo is still registered by the
                        // next try.
                        String customerTag = ((Bundle) msg.obj).getString("customerTag");
                        String customerID = ((Bundle) msg.obj).getString("customerID");
                        String uniqueID = ((Bundle) msg.obj).getString("uniqueID");
                        String locationStr = ((Bundle) msg.obj).getString("locationStr");

                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: customerTag -> " + customerTag);
                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: customerID -> " + customerID);
                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: uniqueID -> " + uniqueID);

                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: locationStr -> " + locationStr);

                        if (dataCollector != null) {
                            dataCollector.setUniqueId(uniqueID);
                            dataCollector.setCustomerTag(customerTag);
                            dataCollector.setCustomerId(customerID);
                        }

                        if (locationStr != null && !locationStr.isEmpty()) {
                            Location location = null;
                            try {
                                // A parse failure leaves location null, so nothing is delivered.
                                LocationModel locationModel = new Gson().fromJson(locationStr, LocationModel.class);
                                location = locationModel.toLocation();
                            } catch (Exception e) {
                                EDebug.l(e);
                            }

                            if (location != null) {
                                if (locationListener != null) {
                                    // A client-supplied location goes through the same path as a
                                    // passive fix: stored, given to the collector, collection
                                    // restarted, wait armed.
                                    locationListener.onLocation(location);
                                    EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: Valid locationListener");
                                } else {
                                    EDebug.l("@ IncomingHandler::MSG_REGISTER_CLIENT: INVALID locationListener!!!");
                                }
                            }
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }

                    try {
                        synchronized (clientMessengers) {
                            if (msg.replyTo != null)
                                clientMessengers.add(msg.replyTo);

                            for (Messenger messenger : clientMessengers) {
                                EDebug.l(messenger.toString());
                            }
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                    break;
                case 2: // unregister client
                    synchronized (clientMessengers) {
                        // Removes only the first matching Messenger.
                        clientMessengers.remove(msg.replyTo);
                    }
                    break;
                case 4: // ping, answered to the sender
                    try {
                        Messenger messenger = msg.replyTo;
                        // Replies with what 4, arg1 1, arg2 1; a null replyTo throws and is
                        // logged.
                        messenger.send(Message.obtain(null, 4, 1, 1));
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                    break;
                case 5: // force save data
                    EDebug.l("IncomingHandler::MSG_FORCE_SAVE_DATA");

                    if (dataCollector != null) {
                        dataCollector.requestSave();
                    }
                    break;
                case 6: // change service living time
                    EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME");

                    Bundle data = (Bundle) msg.obj;

                    // getLong returns 0 when the key is missing, which the check below ignores.
                    long newServiceLivingTime = data.getLong("serviceLivingTime");

                    EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: newServiceLivingTime -> " + newServiceLivingTime);

                    if (newServiceLivingTime > 0) {
                        EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: time BEFORE -> " +
                                firstCollectionDeadline + " | " + secondCollectionDeadline);

                        // Both deadlines get the same value whatever the charging state: with a
                        // start time T and 600000, both become T + 600000; if that is already
                        // past, the next observer check ends the service.
                        firstCollectionDeadline = startTime + newServiceLivingTime;
                        secondCollectionDeadline = startTime + newServiceLivingTime;

                        EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: time AFTER -> " +
                                firstCollectionDeadline + " | " + secondCollectionDeadline);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startTime = System.currentTimeMillis();

        // Installs a process-wide handler for uncaught exceptions on every thread.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

        EDebug.initWritableLogs(getApplicationContext());

        EDebug.l("PassiveMeasurementsService::onCreate()");

        // Started here and saved in onDestroy, covering the service's whole lifetime.
        LapTimer.getInstance().startLap("F_PM_TOTAL_ACTIVE_TIME");

        locationMinDistance = SettingsStore.getInstance(getApplicationContext()).getLocationMinDistance();

        locationMinTime = SettingsStore.getInstance(getApplicationContext()).getLocationMinTime();

        // onCreate runs on the main thread, so setup moves to its own thread.
        startInitThread(); // thread for SDK init - startServices etc.
    }

    @Override
    public IBinder onBind(Intent intent) {
        // for bounded services
        return messenger.getBinder();
    }

    /**
     * Saves the lap and takes a snapshot before killProcess ends the whole process; since
     * finishService2 calls this method directly, that path records them too.
     */
    @Override
    public void onDestroy() {
        LapTimer.getInstance().saveLap(getApplicationContext(), "F_PM_TOTAL_ACTIVE_TIME");

        try {
            DebugManager.getInstance().takeSnapshot(getApplicationContext(), DebugManager.DebugEvent.PASSIVE_SERVICE_ON_DESTROY);

            EDebug.l("@@@ PassiveMeasurementsService::onDestroy(): KILL PROCESS");
            // IMPORTANT: the whole process is killed
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            EDebug.l(e);
        }

        super.onDestroy();
    }

    /**
     * Low memory triggers the full teardown, ending the process.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        EDebug.l("@@@ PassiveMeasurementsService::onLowMemory()");

        finishService2();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Removing the app's task triggers the full teardown, ending the process.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        finishService2();
    }
}
