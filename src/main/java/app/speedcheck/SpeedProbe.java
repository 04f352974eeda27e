/*
 * Public entry points of the probe SDK. Most methods return early on a null context and hand the
 * application context to SdkInitializer, SettingsStore or GdprChecker. runLaunchTest starts
 * initialization. If the SDK is enabled and a last location is known, it raises the probe count
 * and, on its own thread, loads the config for that location, picks the launch job and turns its
 * commands into LaunchRequests for ProbeCommandsManager.
 */
package app.speedcheck;

import android.content.Context;
import android.location.Location;

import app.config.Command;
import app.config.Config;
import app.config.LaunchJob;
import app.location.GdprChecker;
import permission.PermissionChecker;
import app.probe2.LaunchRequest;
import app.probe2.ProbeCommandsManager;
import app.util.ConfigUtils;
import app.util.LocationUtils;
import app.util.SettingsStore;

import java.util.Random;

/**
 * Public API of the probe SDK.
 */
public final class SpeedProbe {

    /**
     * Each method passes the application context on, so SdkInitializer never receives an activity
     * or service context from these calls.
     */
    public static final class ProbeScheduler {
        /**
         * Runs the config worker once, replacing any pending run.
         */
        public static void startConfig(Context context) {
            if (context == null) return;
            SdkInitializer.startConfigWorker(context.getApplicationContext());
        }

        /**
         * Runs the passive worker once, replacing any pending run.
         */
        public static void initPassive(Context context) {
            if (context == null) return;
            SdkInitializer.initPassiveWorker2(context.getApplicationContext());
        }

        /**
         * Runs the backup worker once, replacing any pending run.
         */
        public static void initBackup(Context context) {
            if (context == null) return;
            SdkInitializer.initBackupWorker2(context.getApplicationContext());
        }

        /**
         * Cancels the probe updates.
         */
        public static void stopProbes(Context context) {
            if (context == null) return;
            SdkInitializer.stopUpdates(context.getApplicationContext());
        }

        /**
         * Stops the probe controller.
         */
        public static void stopService() {
            SdkInitializer.stopAll();
        }
    }

    /**
     * Turns data collection on or off.
     *
     * @param dataCollectionEnabled - true/false
     */
    public static void setDataCollection (Context context, boolean dataCollectionEnabled) {
        if (context == null) return;
        PermissionChecker.from(context);
        // The flag is stored through the application context.
        SettingsStore.from(context.getApplicationContext()).setDataCollection(dataCollectionEnabled);
    }

    /**
     * Stores the user's consent to run the SDK.
     */
    public final static void setEnabled(Context context, boolean enabled) {
        // Consent is stored through GdprChecker, not SettingsStore. The context is passed on as
        // given.
        GdprChecker.setUserConsent(context, enabled);
    }

    /**
     * Initializes the SDK and, when enabled and a location is known, sends launch test probes.
     */
    public static final void runLaunchTest (final Context context) {
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        // initializeAll returns at once and runs its work on its own thread, so the probe thread
        // below can start before scheduling finishes.
        SdkInitializer.initializeAll(appContext);
        // This method reads the enabled flag on its own; initializeAll checks it separately on its
        // thread.
        if (SettingsStore.from(appContext).isEnabled()) {
            final Location lastLocation = LocationUtils.getBestLastKnownLocation(appContext);
            if (lastLocation != null) {
                // The count is raised before sending, so the frequency test in sendProbesAt sees
                // this launch's number.
                SettingsStore.from(appContext).incrementProbeCount();
                // Config lookup and sending run on a new thread, and the location is captured as
                // it was at this moment.
                new Thread(() -> sendProbesAt(appContext, lastLocation)).start();
            }
        }
    }

    private static void sendProbesAt(Context context, Location location) {
        final Config config = ConfigUtils.getConfig2(context, location);
        // A missing config or a launch job with no commands ends the run without sending anything.
        if (config == null) return;

        final LaunchJob launchJob = config.findLaunchJob(context);
        if (launchJob == null || launchJob.commands.isEmpty()) return;

        final String mode = launchJob.launchMode;
        final Double frequency = launchJob.launchFrequency;
        // A frequency below 1 sends probes only on every n-th launch
        if (frequency != null && frequency < 1) {
            // Example: frequency 0.25 gives 4, so only counts 4, 8, 12 and so on send. A frequency
            // of 0.3 gives 3.33, truncated to 3. A frequency of 0 gives Infinity, which becomes
            // Integer.MAX_VALUE.
            int countOfEveryNthProbe = (int)(1 / frequency);
            if (SettingsStore.from(context).getProbeCount() % countOfEveryNthProbe > 0) {
                return;
            }
        }
        // The mode "all", in any case, sends every command in list order. Any other mode, or no
        // mode, sends one command picked uniformly at random.
        if (mode != null && mode.equalsIgnoreCase("all")) {
            for (Command cmd: launchJob.commands) {
                sendProbe(context, cmd);
            }
        } else {
            final Command cmd = launchJob.commands.get(new Random().nextInt(launchJob.commands.size()));
            sendProbe(context, cmd);
        }
    }

    private static void sendProbe(Context context, Command cmd) {
        String command = cmd.getCommand();
        // Adds a trailing '|' when it is missing. An empty command string throws
        // StringIndexOutOfBoundsException at charAt(-1).
        if (command.charAt(command.length() - 1) != '|') command = command + "|";
        LaunchRequest request = new LaunchRequest();
        request.sdkName = "SProbeSDK-4.2.256";
        request.timestamp = System.currentTimeMillis() + "";
        // Example: id 7 with command "PING|x" gives "PROBE|id=7|type=LaunchTest<CMD>PING|x|".
        request.commands = "PROBE|id=" + cmd.getId() + "|type=LaunchTest<CMD>" + command;
        request.resultTargets = "logc";
        request.delay = 0;
        request.timeLimit = 60000;
        request.backgroundJob = false;
        // The request is marked as a non-background job, with no delay and a time limit of 60000,
        // and is then handed to ProbeCommandsManager.
        ProbeCommandsManager.runCommand(context, request);
    }

    /**
     * Turns app tracking on or off.
     */
    public static void setTrackingEnabled (Context context, boolean isEnabled) {
        if (context == null) return;
        // Like setDataCollection, the flag is stored through the application context.
        SettingsStore.from(context.getApplicationContext()).setTrackingEnabled(isEnabled);
    }
}
