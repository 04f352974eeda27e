/*
 * Decides, on each call to start with a location, which configured measurement commands to launch
 * for the device's current position, and records what was launched. start settles on a usable
 * location: the given one, a fresh one-shot request, or an IP-based lookup. It then loads the
 * config for that location, and startMainLogic2 walks every job through country, frequency,
 * test-area and ignore-area filters, maps the position to a grid cell anchored at the job's stored
 * start location, and hands off to prepareGridTest2. That method compares the job's stored test
 * history with each command's intervals and count and calls makeGridTest2, which launches the
 * probe, adds mobile data use to a rolling 30-day counter and appends a TestRecord. Persistent
 * state lives in SettingsStore, the static lastLocation is read by every step, and each normally
 * returning call of start ends in exit2.
 */
package app.location;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.Model.UserLocation;

import app.config.Command;
import app.config.Config;
import app.config.Geofence;
import app.config.IgnoreArea;
import app.config.Job;
import app.config.MaxMobileMBPerApp;
import app.config.TestArea;
import app.config.TypedGeofence;
import app.probe2.LaunchRequest;
import app.probe2.ProbeCommandsManager;
import app.util.ConfigUtils;
import app.util.LocationUtils;
import app.util.NetworkUtils;
import app.util.SettingsStore;
import permission.PermissionChecker;
import model.LocationModel;
import model.TestRecord;
import app.api.ApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigJobHelper {

    /**
     * Application context set by start through setContext; every SettingsStore and NetworkUtils
     * call goes through getContext, so the instance methods depend on start having run first.
     */
    private Context context;
    /**
     * Assigned in start only after both a config and a location exist; read by startMainLogic2 and
     * updateStartLocation, while saveTestRecord loads a fresh config of its own.
     */
    private Config config;
    /**
     * Package name of the host application, set in start and matched against each job's app ids in
     * prepareGridTest2.
     */
    private String packageName;
    /**
     * Accuracy and age thresholds read from SettingsStore in start and passed to
     * LocationUtils.isLocationAccurateAndRecent to decide whether the supplied location can be
     * used as is.
     */
    private int minAccuracy;
    private long maxLocationAge;

    /**
     * Static, so it is shared by all instances; start replaces it on each call, and every
     * distance, grid and country check below reads it, so start only reaches startMainLogic2 once
     * it is non-null.
     */
    public static Location lastLocation;
    /**
     * Optional; exit2 calls onFinished only when it is set.
     */
    private Listener listener;

    /**
     * Time in milliseconds at which the current 30-day mobile data window began; the window checks
     * below restart it once it is more than 30 days old.
     */
    private long mobileUsageStart() {
        return SettingsStore.getInstance(getContext()).getMobileUsageStart();
    }

    /**
     * Megabytes of mobile data counted in the current window, compared against the mobile limit
     * before any mobile test.
     */
    private float getUsedMb() {
        return SettingsStore.getInstance(getContext()).getUsedMb();
    }

    /**
     * Stored last position for a job, latitude at index 0 and longitude at index 1, which
     * prepareGridTest2 uses to tell whether the device has moved at least one grid size; may be
     * null.
     */
    private Double[] getLastPositionForJob(String jobId) {
        return SettingsStore.getInstance(getContext()).getLastPosition(jobId);
    }

    /**
     * Millisecond timestamp compared with the job's hourly frequency in startMainLogic2.
     */
    private long getLastJobTime(String jobId) {
        return SettingsStore.getInstance(getContext()).getLastJobTime(jobId);
    }

    private void setMobileUsageStart(long time) {
        SettingsStore.getInstance(getContext()).setMobileUsageStart(time);
    }

    private void setUsedMb(float num) {
        SettingsStore.getInstance(getContext()).setUsedMb(num);
    }


    /**
     * Returns null when no map is stored, the job has no entry, or the entry is null; otherwise
     * converts the stored model back to a Location. This location anchors the job's grid, so cell
     * indexes stay stable while it is kept.
     */
    private Location getStartLocation(String jobId) {
        HashMap<String, LocationModel> startPositions = SettingsStore.getInstance(getContext()).getStartLocations();
        if (startPositions != null) {
            if (startPositions.containsKey(jobId)) {
                LocationModel storedLocationModel = startPositions.get(jobId);
                return storedLocationModel == null ? null : storedLocationModel.toLocation();
            }
        }
        return null;
    }

    /**
     * Called only after getStartLocation returned null, so the first accepted position for a job
     * becomes its grid origin.
     */
    private void saveStartLocation(String jobId, Location location) {
        SettingsStore.getInstance(getContext()).saveStartLocation(jobId, location);
    }

    private void markOutsideGeofence(String jobId) {
        SettingsStore.getInstance(getContext()).markOutsideGeofence(jobId);
    }

    private void markJobDone(String jobId) {
        SettingsStore.getInstance(getContext()).markJobDone(jobId);
    }

    /**
     * Logs but still returns null when start has not set a context, so every caller that passes
     * the result on relies on start having run.
     */
    private Context getContext() {
        if (context == null) {
            EDebug.log("@@@@ ConfigJobHelper::mainContext == null");
        }

        return context;
    }

    /**
     * Job id mapped to the last tested position, stored as latitude and longitude joined by a
     * pipe.
     */
    private HashMap<String, String> getJobLocations() {
        return SettingsStore.getInstance(getContext()).getJobLocations();
    }

    private void saveJobLocations(HashMap<String, String> jobs) {
        SettingsStore.getInstance(getContext()).saveJobLocations(jobs);

    }

    private void saveTestRecords(Map<String, List<TestRecord>> map) {
        SettingsStore.getInstance(getContext()).saveTestRecords(map);
    }

    /**
     * Test history keyed by job id; prepareGridTest2 reads it and saveTestRecord rewrites it as a
     * whole.
     */
    private Map<String, List<TestRecord>> getTestRecords() {
        return SettingsStore.getInstance(getContext()).getTestRecords();
    }

    /**
     * Builds, for every job in the config, its list of circular test-area geofences keyed by job
     * id. A job with no test areas gets an empty list, which startMainLogic2 treats as covering
     * the whole country. Ids are the job id, a '#' and the area index, so job A with two areas
     * yields A#0 and A#1.
     */
    private HashMap<String, List<Geofence>> buildGeofences(Config config) {

        HashMap<String, List<Geofence>> result = new HashMap<>();
        int geofencesCount = 0;

        for (Job job : config.getJobs()) {
            List<Geofence> geofenceList = new ArrayList<>();
            List<TestArea> list = job.getTestAreas();

            if (list == null) {
                list = new ArrayList<>();
            }

            // Total is used only for the log line below.
            geofencesCount += list.size();

            int i = 0;
            for (TestArea testArea : list) {
                Geofence geofence = new Geofence(job.getId() + '#' + i, testArea.getLatitude(), testArea.getLongitude(), testArea.getRadius());
                geofenceList.add(geofence);
                EDebug.log("ConfigJobHelper::initMainJobWithTestAreas():: " + geofence.toString());
                i++;
            }

            // Every job gets an entry, even an empty one, so startMainLogic2 visits each job;
            // HashMap iteration means jobs are not visited in config order.
            result.put(job.getId(), geofenceList);

        }

        EDebug.log("ConfigJobHelper::Main Geofences count: " + geofencesCount);

        return result;
    }

    /**
     * Maps the current position to a grid cell measured from the start location: as called, the sw
     * pair is the start and the ne pair the current position. Each axis index is the degree offset
     * divided by the cell size and cast to int, and the centre is that many cells from the start.
     * Example with a 500 m grid (0.0044916 degrees), start latitude 50.000 and current 50.010:
     * 0.010 / 0.0044916 = 2.226, so row 2, centre latitude 50.008983, and with an unchanged
     * longitude the type name is 2:0.
     */
    private TypedGeofence calcGridGeofence(String jobId, double swLat, double swLon, double neLat, double neLon, long geofenceRadius) {

        double gridSizeInLatLon = gridSizeInDegrees(geofenceRadius);

        // A grid size of 0 gives 0 degrees, and the divisions below would then yield Infinity or
        // NaN, so no cell is produced.
        if (gridSizeInLatLon == 0) {
            EDebug.log("ConfigJobHelper::calcGridGeofence::gridSizeInLatLon == 0");
            return null;
        }

        int startY = (int) ((neLat - swLat) / gridSizeInLatLon);
        int startX = (int) ((neLon - swLon) / gridSizeInLatLon);
        String typeName = startY + ":" + startX;

        double lat = swLat + gridSizeInLatLon * startY;
        double lon = swLon + gridSizeInLatLon * startX;

        return new TypedGeofence(jobId, lat, lon, geofenceRadius, typeName);
    }

    /**
     * Shifts a point by metres north (y) and east (x) on a sphere of the WGS84 equatorial radius:
     * latitude moves by metres divided by the radius, in degrees, and longitude by the same
     * divided by cos(latitude). Example: 1000 m north adds 0.008983 degrees; 1000 m east at
     * latitude 60, where cos is 0.5, adds 0.017966 degrees.
     */
    public static double[] offsetLatLon(double lat, double lon, long y_meters, long x_meters) {
        double EARTH_RADIUS = 6378137.0; // m

        double newLat = lat + y_meters * 1.0 / EARTH_RADIUS * (180 / Math.PI);
        double newLon = lon + x_meters * 1.0 / EARTH_RADIUS * (180 / Math.PI) / Math.cos(lat * Math.PI / 180);

        return new double[]{newLat, newLon};
    }

    /**
     * Inverse of offsetLatLon: converts the degree difference from point 1 to point 2 into rounded
     * metres north and east, scaling longitude by cos of the first point's latitude. Feeding back
     * the example above, 0.017966 degrees east at latitude 60 gives 1000 m again.
     */
    public static long[] latLonDiffMeters(double lat1, double lon1, double lat2, double lon2) {

        double EARTH_RADIUS = 6378137.0; // m

        double y = lat2 - lat1;
        double x = lon2 - lon1;

        long y_meters = Math.round(y / (180 / Math.PI) * EARTH_RADIUS);
        long x_meters = Math.round(x / ((180 / Math.PI) / Math.cos(lat1 * Math.PI / 180)) * EARTH_RADIUS);

        return new long[]{y_meters, x_meters};
    }

    private void startMainLogic2() {
        EDebug.log("ConfigJobHelper::startMainLogic()");

        // Any Throwable from one job aborts the remaining jobs, but it is caught here, so exit2
        // still runs and the listener still hears that the pass ended.
        try {
            HashMap<String, List<Geofence>> geofencesForMainJobs = buildGeofences(config);

            for (Map.Entry<String, List<Geofence>> entry : geofencesForMainJobs.entrySet()) {
                String mainJobId = entry.getKey();
                List<Geofence> geofencesList = entry.getValue();

                if (geofencesList == null) {
                    continue;
                }

                // The map carries only ids, so the job is looked up again in config; the first job
                // with a matching id is used.
                Job currentJob = null;
                if (config.getJobs() != null && !config.getJobs().isEmpty()) {
                    for (Job job : config.getJobs()) {
                        if (job.getId().contentEquals(mainJobId)) {
                            currentJob = job;
                            break;
                        }
                    }
                }

                if (currentJob == null) {
                    EDebug.log("ConfigJobHelper::startMainLogic()::currentJob == null");
                    continue;
                }

                //Test by countries
                if (currentJob.getCountries() != null && !currentJob.getCountries().isEmpty()) {
                    // A job that lists countries runs only when the reverse-geocoded country of
                    // lastLocation equals one of them, ignoring case; a null country code fails
                    // the check and the job is skipped.
                    boolean checkCountry = false;
                    String countryCode = LocationUtils.getCountryCode2(context, lastLocation);

                    if (countryCode != null) {
                        for (String item : currentJob.getCountries()) {
                            if (item.equalsIgnoreCase(countryCode)) {
                                checkCountry = true;
                                break;
                            }
                        }
                    }

                    if (!checkCountry) {
                        EDebug.log("ConfigJobHelper::startMainLogic()::Skip job by countryCode:" + countryCode);
                        continue;
                    }
                }

                // hourlyFrequency counts runs per hour, so the minimum gap is 3,600,000 ms divided
                // by it. With a frequency of 4 the gap is 900,000 ms, and a job last run 10
                // minutes (600,000 ms) ago is skipped. A null or non-positive frequency turns this
                // throttle off.
                if (currentJob.hourlyFrequency != null && currentJob.hourlyFrequency > 0) {
                    long elapsedTime = System.currentTimeMillis() - getLastJobTime(currentJob.getId());
                    EDebug.log("ConfigJobHelper::startMainLogic()::Minutes since last job=" +
                            elapsedTime / (1000 * 60) + ", " + currentJob.getId()
                    );
                    if (elapsedTime < (long) (3600000 / currentJob.hourlyFrequency)) {
                        EDebug.log("ConfigJobHelper::startMainLogic()::Skip job by hour frequency");
                        continue;
                    }
                }

                // No test areas means the job is not tied to a region, so the whole-country path
                // runs without any inside-geofence check.
                if (geofencesList.isEmpty()) {
                    prepareTestForWholeCountry2(mainJobId, config);
                } else {
                    Geofence currentGeofence = null;
                    // The first area containing the position wins; it serves only as a
                    // found-or-not flag.
                    for (Geofence geofence : geofencesList) {
                        if (isInsideGeofence(geofence, lastLocation)) {
                            currentGeofence = geofence;
                            break;
                        }
                    }

                    if (currentGeofence == null) {
                        EDebug.log("ConfigJobHelper::startMainLogic():: Our location outside main geofences");
                        markOutsideGeofence(mainJobId);
                    } else {

                        // The first position found inside a test area becomes the job's grid
                        // origin; later passes keep that origin.
                        if (getStartLocation(mainJobId) == null) {
                            saveStartLocation(mainJobId, lastLocation);
                        }

                        //Check ignore areas
                        boolean jumpOut = false;
                        // Ignore areas are checked after the origin is saved, so a first position
                        // inside an ignore area still becomes the origin even though no test runs.
                        if (currentJob.getIgnoreAreas() != null && !currentJob.getIgnoreAreas().isEmpty()) {

                            for (IgnoreArea ignoreArea : currentJob.getIgnoreAreas()) {
                                Geofence ignoreAreaGeofence =
                                        new Geofence("", ignoreArea.getLatitude(), ignoreArea.getLongitude(), ignoreArea.getRadius());

                                if (isInsideGeofence(ignoreAreaGeofence, lastLocation)) {
                                    jumpOut = true;
                                    EDebug.log("ConfigJobHelper::startMainLogic():: Our location inside ignore area");
                                    break;
                                }
                            }
                        }

                        if (jumpOut) {
                            continue;
                        }

                        // Re-read from the store, so the grid is anchored to the persisted origin
                        // rather than to the current position.
                        Location startLocation = getStartLocation(mainJobId);

                        if (startLocation == null) {
                            EDebug.log("ConfigJobHelper::startMainLogic::startLocation == null");
                            continue;
                        }

                        // The job's grid size serves both as the cell edge in metres and as the
                        // radius of the returned geofence.
                        TypedGeofence newGridGeofence = calcGridGeofence(
                                mainJobId, startLocation.getLatitude(), startLocation.getLongitude(),
                                lastLocation.getLatitude(), lastLocation.getLongitude(), currentJob.getGridSize()
                        );

                        if (newGridGeofence == null) {

                            EDebug.log("ConfigJobHelper::startMainLogic::newGridGeofence == null");

                            continue;
                        }

                        // Requests a wake lock for 2 × 60 × 1000 = 120,000 ms before any test is
                        // launched for this job.
                        NetworkUtils.acquireWakeLock(getContext(), 2 * 60 * 1000L);

                        EDebug.log("ConfigJobHelper::startMainLogic:: New Geofence: " + newGridGeofence.toString());

                        // The global mobile limit in MB is replaced by the first per-app row whose
                        // app id equals this package and whose limit is non-null. Example: a
                        // global 100 with a matching row of 20 gives 20; a matching row with a
                        // null limit is passed over and later rows are still checked.
                        Long mobileMbLimit = config.getMaxMobileMB();

                        if (config.getMaxMobileMBPerApp() != null && !config.getMaxMobileMBPerApp().isEmpty()) {
                            String packageName = getContext().getPackageName();

                            for (MaxMobileMBPerApp row : config.getMaxMobileMBPerApp()) {
                                if (packageName.contentEquals(row.getAppId())) {
                                    if (row.getLimit() != null) {
                                        mobileMbLimit = row.getLimit();
                                        break;
                                    }
                                }
                            }
                        }

                        prepareGridTest2(currentJob, newGridGeofence, mobileMbLimit);
                    }
                }
            }
        } catch (Throwable t) {
            EDebug.log(t, "MAIN Exception::" + t.getMessage());
        }

        exit2();
    }

    /**
     * Whole-country variant of the geofenced path. It applies only the ignore-area check, uses the
     * current position as origin when none is stored, then computes the grid cell and per-app data
     * limit the same way before calling prepareGridTest2. Unlike the geofenced path it neither
     * marks the job as outside nor requests a wake lock.
     */
    private void prepareTestForWholeCountry2(String mainJobId, Config config) {

        EDebug.log("ConfigJobHelper::prepareTestForWholeCountry()");
        Job currentJob = null;

        for (Job job : config.getJobs()) {
            if (job.getId().contentEquals(mainJobId)) {
                currentJob = job;
                break;
            }
        }

        if (currentJob == null) {
            EDebug.log("ConfigJobHelper::prepareTestForWholeCountry(): currentJob == null");
            return;
        }

        //Check ignore areas
        if (currentJob.getIgnoreAreas() != null && !currentJob.getIgnoreAreas().isEmpty()) {

            for (IgnoreArea ignoreArea : currentJob.getIgnoreAreas()) {
                Geofence ignoreAreaGeofence =
                        new Geofence("", ignoreArea.getLatitude(), ignoreArea.getLongitude(), ignoreArea.getRadius());

                if (isInsideGeofence(ignoreAreaGeofence, lastLocation)) {
                    EDebug.log("ConfigJobHelper::prepareTestForWholeCountry(): Our location inside ignore area");
                    return;
                }
            }
        }

        Location startLocation = getStartLocation(mainJobId);

        // Using lastLocation directly as origin means the first pass for a job always lands in
        // cell 0:0.
        if (startLocation == null) {
            saveStartLocation(mainJobId, lastLocation);
            startLocation = lastLocation;
        }

        TypedGeofence newGridGeofence = calcGridGeofence(
                currentJob.getId(), startLocation.getLatitude(), startLocation.getLongitude(),
                lastLocation.getLatitude(), lastLocation.getLongitude(), currentJob.getGridSize()
        );

        if (newGridGeofence == null) {

            EDebug.log("ConfigJobHelper::prepareTestForWholeCountry::newGridGeofence == null");

            return;
        }

        Long mobileMbLimit = config.getMaxMobileMB();

        if (config.getMaxMobileMBPerApp() != null && !config.getMaxMobileMBPerApp().isEmpty()) {
            String packageName = getContext().getPackageName();

            for (MaxMobileMBPerApp row : config.getMaxMobileMBPerApp()) {
                if (packageName.contentEquals(row.getAppId())) {
                    if (row.getLimit() != null) {
                        mobileMbLimit = row.getLimit();
                        break;
                    }
                }
            }
        }

        prepareGridTest2(currentJob, newGridGeofence, mobileMbLimit);
    }

    /**
     * Applies the app id and SDK version gates, then decides per command from the job's stored
     * TestRecords. With no history every enabled command runs. With history only outside the
     * current cell, the distance from the last recorded position decides. With history in the
     * cell, each command's grid interval, area interval and count limit decide.
     */
    private void prepareGridTest2(Job currentJob, TypedGeofence gridExGeofence, long mobileMbLimit) {

        if (gridExGeofence == null) {
            EDebug.log("ConfigJobHelper::prepareGridTest()::gridExGeofence == null");
            return;
        }

        if (currentJob == null) {
            EDebug.log("ConfigJobHelper::prepareGridTest()::currentJob == null");
            return;
        }

        if (currentJob.getAppIds() == null) {
            EDebug.log("ConfigJobHelper::prepareGridTest()::AppIds list == null");
            return;
        }

        // Check app ids
        boolean allowed = false;

        // This app qualifies if one entry equals its package name, or if an entry is the literal
        // <FREE> and PermissionChecker allows free app ids; null entries are skipped.
        for (String item : currentJob.getAppIds()) {
            if ((item != null && item.contentEquals(packageName)) || (PermissionChecker.isFreeAppIdAllowed() && "<FREE>".equals(item))) {
                allowed = true;
                break;
            }
        }

        boolean sdkVersionAllowed = false;

        // An absent or empty list allows every SDK version; otherwise one entry must equal the
        // fixed version string, ignoring case.
        if (currentJob.getSdkVersions() != null && !currentJob.getSdkVersions().isEmpty()) {

            String sdkVersion = "4.2.256".toUpperCase();

            EDebug.log("ConfigJobHelper::prepareGridTest(): allowed sdkVersions -> " +
                    Arrays.toString(currentJob.getSdkVersions().toArray()) + " | " + sdkVersion
            );

            for (String item : currentJob.getSdkVersions()) {
                if (item.toUpperCase().contentEquals(sdkVersion)) {
                    sdkVersionAllowed = true;
                    break;
                }
            }
        } else {
            sdkVersionAllowed = true;
        }

        if (allowed) {
        } else {
            EDebug.log("ConfigJobHelper::prepareGridTest()::Test not allowed for this app id");
            return;
        }

        if (sdkVersionAllowed) {
        } else {
            EDebug.log("ConfigJobHelper::prepareGridTest()::Test not allowed for this sdk version");
            return;
        }

        // Sampled once here and used for every command's network choice below; makeGridTest2
        // checks Wi-Fi again just before launching.
        boolean isConnectedWifi = NetworkUtils.isWifiConnected(getContext());
        EDebug.log("ConfigJobHelper::prepareGridTest():: isConnectedWifi = " + isConnectedWifi);

        Map<String, List<TestRecord>> map = getTestRecords();
        List<TestRecord> testActionList = null;

        if (map != null) {
            testActionList = map.get(currentJob.getId());
        }


        // No history for this job at all, so every enabled command runs, limited only by network
        // type and data limit.
        if (testActionList == null || testActionList.isEmpty()) {
            EDebug.log("ConfigJobHelper::prepareGridTest()::START COMMAND:testActionList == null || testActionList.isEmpty()");
            runCommands(currentJob, gridExGeofence, mobileMbLimit);
            return;
        }


        List<TestRecord> gridOnlyActionList = new ArrayList<>(); // records of the current grid cell

        for (TestRecord row : testActionList) {
            // Cell matching uses the row:column type string produced by calcGridGeofence.
            if (row.getGridId().contentEquals(gridExGeofence.getType())) {
                gridOnlyActionList.add(row);
            }
        }


        // The device is in a cell with no records. If the stored last position and the current
        // location are both known and less than one grid size apart, measured in metres by
        // Location.distanceBetween, the move is too small to count as a new visit. Otherwise all
        // commands run as for a job with no history.
        if (gridOnlyActionList.isEmpty()) {
            Double[] lastPosition = getLastPositionForJob(currentJob.getId());
            boolean isDistanceBetweenLocationOk = true;

            if (lastPosition != null && lastLocation != null) {
                float[] results = new float[3];
                Location.distanceBetween(lastPosition[0], lastPosition[1], lastLocation.getLatitude(), lastLocation.getLongitude(), results);

                if (results[0] < currentJob.getGridSize()) {
                    String logText = "ConfigJobHelper::prepareGridTest()::" +
                            "distance between last and current position (" + results[0] + "m) " +
                            "less than the grid size value (" + currentJob.getGridSize() + "m)";

                    EDebug.log(logText);
                    isDistanceBetweenLocationOk = false;
                }

            }

            if (isDistanceBetweenLocationOk) {
                EDebug.log("ConfigJobHelper::prepareGridTest()::START COMMAND:" +
                        "gridOnlyActionList.isEmpty() -> isDistanceBetweenLocationOk = true"
                );

                runCommands(currentJob, gridExGeofence, mobileMbLimit);

            } else if (currentJob.getCommands() != null && !currentJob.getCommands().isEmpty()) { // for second check
                for (Command command : currentJob.getCommands()) {
                    long gridTimeMillis = command.getGridInterval() * 1000L;
                    long gridLimitTime = System.currentTimeMillis() - gridTimeMillis;
                    long lastTestTimestamp = -1;

                    for (TestRecord item : testActionList) {
                        if (item.getCommandId().contentEquals(command.getId())) {
                            if (item.getTimestamp() > lastTestTimestamp) {
                                lastTestTimestamp = item.getTimestamp();
                            }
                        }
                    }

                    if (lastTestTimestamp < gridLimitTime) {
                        EDebug.log("ConfigJobHelper::prepareGridTest()::START COMMAND:" +
                                "gridOnlyActionList.isEmpty() -> lastTestTimestamp < gridLimitTime"
                        );

                        runSingleCommand(currentJob, command, gridExGeofence, mobileMbLimit);
                    }
                }
            }
        } else {
            if (currentJob.getCommands() != null && !currentJob.getCommands().isEmpty()) {

                for (Command command : currentJob.getCommands()) {

                    if (command == null) {
                        continue;
                    }

                    if (command.isAllowed()) {
                        EDebug.log("ConfigJobHelper::prepareGridTest()::command -> " + command.toString());
                    } else {
                        continue;
                    }

                    // These hold milliseconds: the configured interval seconds times 1000.
                    long areaTimeSeconds = command.getAreaInterval() * 1000L;
                    long gridTimeSeconds = command.getGridInterval() * 1000L;
                    long commandCountLimit = command.getCount();

                    long actionCommandCount = 0;
                    boolean isNeedToSkip = false;

                    long areaTime = System.currentTimeMillis() - areaTimeSeconds;
                    long gridTime = System.currentTimeMillis() - gridTimeSeconds;

                    // A command is skipped if any of its records in this cell is newer than its
                    // grid interval. Otherwise its records newer than the area interval are
                    // counted against the count limit. Example: grid 3600 s, area 86400 s, count
                    // 3, and records 2, 5 and 20 hours old: none falls within the hour, all three
                    // fall within the day, and 3 >= 3, so the command is skipped.
                    for (int i = gridOnlyActionList.size() - 1; i >= 0; i--) { // Start from the last element
                        TestRecord res = gridOnlyActionList.get(i);

                        // Breaking here stops the count early, which does not matter because the
                        // skip flag overrides it.
                        if (res.getTimestamp() > gridTime && res.getCommandId().contentEquals(command.getId())) {
                            isNeedToSkip = true;
                            break; // Exit the loop if the grid limit is exceeded
                        }

                        if (res.getTimestamp() > areaTime && res.getCommandId().contentEquals(command.getId())) {
                            actionCommandCount++;
                        }
                    }

                    if (isNeedToSkip) {
                        EDebug.log("ConfigJobHelper::prepareGridTest()::SKIP COMMAND: isNeedToSkip == true");

                    } else {
                        EDebug.log("ConfigJobHelper::prepareGridTest()::actionCommandCount = " + actionCommandCount);

                        if (actionCommandCount >= commandCountLimit) {
                            EDebug.log("ConfigJobHelper::prepareGridTest()::SKIP COMMAND:actionCommandCount >= commandCountLimit");
                        } else {
                            // A command whose connection type is mobile runs only off Wi-Fi and
                            // under the data limit; any other type is treated as a Wi-Fi test and
                            // runs only on Wi-Fi.
                            if (command.getConnectionType().equalsIgnoreCase("mobile")) {

                                // Current date 1 month ago
                                if (System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L > mobileUsageStart()) {
                                    setMobileUsageStart(System.currentTimeMillis());
                                    setUsedMb(0);
                                }

                                float usedMb = getUsedMb();
                                EDebug.log("ConfigJobHelper::prepareGridTest()::usedMb = " + usedMb);
                                // Strict comparison: with a limit of 100 and 100 MB already used,
                                // mobile tests stop.
                                if (usedMb < mobileMbLimit && !isConnectedWifi) {
                                    EDebug.log("ConfigJobHelper::prepareGridTest()::START COMMAND -> MOBILE");
                                    makeGridTest2(currentJob, command, gridExGeofence);
                                } else {
                                    EDebug.log("ConfigJobHelper::prepareGridTest()::SKIP MOBILE test with WIFI connection or based on usedMB limit");
                                }
                            } else {
                                if (isConnectedWifi) {
                                    EDebug.log("ConfigJobHelper::prepareGridTest()::START COMMAND -> WIFI");
                                    makeGridTest2(currentJob, command, gridExGeofence);
                                } else {
                                    EDebug.log("ConfigJobHelper::prepareGridTest()::SKIP WIFI test with MOBILE connection");
                                }
                            }
                        }
                    }
                }
            } else {
                EDebug.log("ConfigJobHelper::prepareGridTest():currentJob.getCommands() == null");
                return;
            }
        }
    }

    /**
     * Launches every enabled command that suits the current network: mobile commands need no Wi-Fi
     * and used data under the limit, and other commands need Wi-Fi. It ignores intervals and
     * counts, and prepareGridTest2 calls it only when the job has no history or the device has
     * moved at least one grid size.
     */
    private void runCommands(Job currentJob, TypedGeofence gridExGeofence, long mobileMbLimit) {

        List<Command> commandList = currentJob.getCommands();
        if (commandList == null || commandList.isEmpty()) {
            EDebug.log("ConfigJobHelper::makeGridTest( LIST )::commandList == null || commandList.isEmpty()");
            return;
        }

        boolean isConnectedWifi = NetworkUtils.isWifiConnected(getContext());

        for (Command command : commandList) {

            if (command.isAllowed()) {
            } else {
                continue;
            }

            if (command.getConnectionType().equalsIgnoreCase("mobile")) {

                // Current date 1 month ago
                if (System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L > mobileUsageStart()) {
                    setMobileUsageStart(System.currentTimeMillis());
                    setUsedMb(0);
                }

                float usedMb = getUsedMb();
                EDebug.log("ConfigJobHelper::makeGridTest()::usedMb = " + usedMb);
                if (usedMb < mobileMbLimit && !isConnectedWifi) {

                    EDebug.log("ConfigJobHelper::makeGridTest()::START COMMAND -> MOBILE");

                    makeGridTest2(currentJob, command, gridExGeofence);
                } else {
                    EDebug.log("ConfigJobHelper::makeGridTest()::SKIP MOBILE test with WIFI connection or based on usedMB limit");
                }
            } else {
                if (isConnectedWifi) {

                    EDebug.log("ConfigJobHelper::makeGridTest()::START COMMAND -> WIFI");

                    makeGridTest2(currentJob, command, gridExGeofence);
                } else {
                    EDebug.log("ConfigJobHelper::makeGridTest()::SKIP WIFI test with MOBILE connection");
                }
            }
        }
    }


    /**
     * Launches one enabled command, subject only to the network type and the mobile data limit.
     */
    private void runSingleCommand(Job currentJob, Command command, TypedGeofence gridExGeofence, long mobileMbLimit) {
        // Applies the same enabled, network and data-limit rules as runCommands, to a single
        // command and without logging.
        if (command == null || !command.isAllowed()) {
            return;
        }

        boolean isConnectedWifi = NetworkUtils.isWifiConnected(getContext());

        if (command.getConnectionType().equalsIgnoreCase("mobile")) {
            if (System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L > mobileUsageStart()) {
                setMobileUsageStart(System.currentTimeMillis());
                setUsedMb(0);
            }

            if (getUsedMb() < mobileMbLimit && !isConnectedWifi) {
                makeGridTest2(currentJob, command, gridExGeofence);
            }
        } else if (isConnectedWifi) {
            makeGridTest2(currentJob, command, gridExGeofence);
        }
    }

    /**
     * Launches one command through ProbeCommandsManager and records its effects: data used while
     * off Wi-Fi goes into the 30-day counter, and unless the result asks for a retry a TestRecord
     * is stored and the job's position is saved. Because Wi-Fi is re-read here, a mobile command
     * is dropped if Wi-Fi came up after the caller checked.
     */
    private void makeGridTest2(Job currentJob, Command command, TypedGeofence newGridGeofence) {
        if (command == null || newGridGeofence == null) {
            EDebug.log("ConfigJobHelper::makeGridTest()::command == null || gridExGeofence == null");
            return;
        }
        if (command.getConnectionType().equalsIgnoreCase("mobile") && NetworkUtils.isWifiConnected(getContext())) {
            EDebug.log("ConfigJobHelper::makeGridTest()::SKIP MOBILE test with WIFI connection");
            return;
        }
        String query = command.getCommand();
        // Ensures the command string ends with a pipe, so the wrapped form is PROBE|id=, the
        // command id, <CMD> and the query ending in |; a string already ending in | is left as is.
        if (query.charAt(query.length() - 1) != '|') query += "|";

        LaunchRequest launchRequest = new LaunchRequest();
        launchRequest.sdkName = "SProbeSDK-4.2.256";
        launchRequest.timestamp = System.currentTimeMillis() + "";
        launchRequest.commands = "PROBE" + "|id=" + command.getId() + "<CMD>" + query;
        launchRequest.resultTargets = "logc";
        launchRequest.delay = 0;
        launchRequest.timeLimit = 60000;
        launchRequest.schedule = command.getSchedule();
        launchRequest.excludedHourRanges = command.excludedHourRanges;
        launchRequest.allowRoaming = command.getRunInRoaming();

        // The amount added to the data counter below is read from the static
        // ProbeCommandsManager.usedMb after this call returns.
        String runCommandResult = ProbeCommandsManager.runCommand(getContext(), launchRequest);

        // Counted only when not on Wi-Fi at this moment. If the 30-day window has expired, the
        // counter restarts at this run's amount. Example: 40.5 MB stored and a run using 2 MB in
        // the same window stores 42.5.
        if (!NetworkUtils.isWifiConnected(getContext())) {
            if (System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L > mobileUsageStart()) {
                setMobileUsageStart(System.currentTimeMillis());
                setUsedMb(ProbeCommandsManager.usedMb);
            } else {
                float usedMb = ProbeCommandsManager.usedMb + getUsedMb();
                EDebug.log("ConfigJobHelper::makeGridTest(): usedMb -> " + usedMb);
                setUsedMb(usedMb);
            }
        }

        // A result containing |RETRY leaves no record, so the history checks let the same command
        // run again on a later pass; its data use above is still counted.
        if (runCommandResult != null && runCommandResult.contains("|RETRY")) {
            EDebug.log("ConfigJobHelper::makeGridTest():: RETRY this task -> " + command.getId() + "<CMD>" + query);
            return;
        }

        // The record ties the grid cell type and the command to the current time; prepareGridTest2
        // reads these records on later passes.
        saveTestRecord(new TestRecord(
                newGridGeofence.getId(), newGridGeofence.getType(), command.getId(), System.currentTimeMillis()));

        updateStartLocation(currentJob);
    }

    /**
     * Stops the outdoor position detector started in start, under the same permission check, then
     * signals completion to the listener.
     */
    private void exit2() {
        EDebug.log("!!! -> ConfigJobHelper::exit()");

        if (PermissionChecker.getInstance(getContext()).isOutdoorDetectionEnabled()) {
            EDebug.log("Outdoor detection: stop");
            PositionDetector.getInstance(getContext()).stop();
        }

        if (listener != null) {
            listener.onFinished();
        }

    }

    /**
     * Appends a record to the job's history and rewrites the whole history store at once. The
     * config is loaded afresh for lastLocation, and only jobs still in it keep their history. The
     * job's own list drops records older than the longest area interval among its commands, or 5
     * days (432,000,000 ms) when none is above zero. Example: area intervals of 3600 and 86400 s
     * keep the last 86,400,000 ms.
     */
    private void saveTestRecord(TestRecord model) {
        try {
            Context context = getContext();

            if (context == null) {
                EDebug.log("ConfigJobHelper::checkActionList():context != null");
                return;
            }

            // Current config
            Config config = ConfigUtils.getConfig2(context, lastLocation);

            // A missing or empty config stops here without saving, so the new record is not
            // stored.
            if (config == null || config.getJobs() == null || config.getJobs().isEmpty()) {
                EDebug.log("ConfigJobHelper::checkActionList():problem with config");
                return;
            }

            Job workWithtask = null;
            Map<String, List<TestRecord>> currentHistory_copyForWork = new HashMap<>();
            Map<String, List<TestRecord>> currentHistory = getTestRecords();
            String modelCheckId = model.getJobId();

            // Keep history only for jobs that are still in the config
            for (Job task : config.getJobs()) {
                String taskIdForCheck = task.getId();

                if (taskIdForCheck.contentEquals(modelCheckId)) {
                    workWithtask = task;
                }

                if (currentHistory != null && !taskIdForCheck.isEmpty()) {

                    if (currentHistory.containsKey(taskIdForCheck) && currentHistory.get(taskIdForCheck) != null) {

                        String taskId = task.getId();
                        List<TestRecord> oldTestHistory = currentHistory.get(taskIdForCheck);

                        currentHistory_copyForWork.put(taskId, oldTestHistory);
                    }
                }
            }

            // The record's job is given a list even when it is no longer in the config, so the new
            // record is always written.
            if (!currentHistory_copyForWork.containsKey(modelCheckId) || currentHistory_copyForWork.get(modelCheckId) == null) {
                currentHistory_copyForWork.put(modelCheckId, new ArrayList<>());
            }

            long maxTestCommandsSeconds = 0; // ms

            if (workWithtask != null) {
                for (Command command : workWithtask.getCommands()) {
                    if (maxTestCommandsSeconds < command.getAreaInterval() * 1000L) {
                        maxTestCommandsSeconds = command.getAreaInterval() * 1000L;
                    }
                }
            }

            if (maxTestCommandsSeconds == 0) {
                maxTestCommandsSeconds = 1000L * 60L * 60L * 24L * 5L;
            }

            ArrayList<TestRecord> currentMap = (ArrayList<TestRecord>) currentHistory_copyForWork.get(modelCheckId);
            ArrayList<TestRecord> newList = new ArrayList<>();

            for (TestRecord item : currentMap) {
                if (item.getTimestamp() > System.currentTimeMillis() - maxTestCommandsSeconds) {
                    newList.add(item);
                }
            }

            // The new record goes at the end, so a list written only through this method runs from
            // oldest to newest.
            newList.add(model);
            currentHistory_copyForWork.put(modelCheckId, newList);
            saveTestRecords(currentHistory_copyForWork);
        } catch (Throwable t) {
            EDebug.log(t);
        }
    }

    /**
     * Leaves the grid start location unchanged. It marks the job done and stores the current
     * position as latitude|longitude under the job id, keeping earlier entries only for jobs still
     * in config. Nothing is saved when config or lastLocation is null.
     */
    private void updateStartLocation(Job job) {

        if (config != null && lastLocation != null) {
            markJobDone(job.getId());
            HashMap<String, String> prevLocations = getJobLocations();

            if (prevLocations == null || prevLocations.isEmpty()) {
                HashMap<String, String> jobsWithLastLocation = new HashMap<>();
                jobsWithLastLocation.put(job.getId(), lastLocation.getLatitude() + "|" + lastLocation.getLongitude());

                saveJobLocations(jobsWithLastLocation);
            } else {
                HashMap<String, String> tempList = new HashMap<>();

                for (Job anotherJob : config.getJobs()) {
                    if (prevLocations.containsKey(anotherJob.getId())) {
                        tempList.put(anotherJob.getId(), prevLocations.get(anotherJob.getId()));
                    }
                }

                tempList.put(job.getId(), lastLocation.getLatitude() + "|" + lastLocation.getLongitude());

                saveJobLocations(tempList);
            }
        }
    }

    /**
     * Strict less-than on the distance in metres from the centre, which distanceBetween writes to
     * results[0], so a point exactly on the radius counts as outside.
     */
    private boolean isInsideGeofence(Geofence geofence, Location userLocation) {
        float[] results = new float[3];
        Location.distanceBetween(geofence.getLatitude(), geofence.getLongitude(), userLocation.getLatitude(), userLocation.getLongitude(), results);

        return Math.abs(results[0]) < geofence.getRadius();
    }

    /**
     * Example: a 500 m grid gives 500 / 1000 / 111.32 = 0.0044916 degrees. The same degree step is
     * used for longitude, so cells cover fewer metres east to west away from the equator.
     */
    private double gridSizeInDegrees(long maxDiameter) {
        // 1 latitude/longitude degree approximately equals to 111.32 kilometers
        return maxDiameter / 1000.0 / 111.32;
    }

    /**
     * Single callback, fired by exit2 when a pass ends.
     */
    public interface Listener {
        void onFinished();
    }

    /**
     * Entry point for one pass and the only place the context is set, so it must run before the
     * other instance methods. The given location is kept only if accurate and recent enough;
     * otherwise a one-shot request with a 10,000 ms timeout replaces it.
     */
    public void start(Context context, Location location) {
        setContext(context);

        minAccuracy = SettingsStore.getInstance(getContext()).getMinAccuracy();
        maxLocationAge = SettingsStore.getInstance(getContext()).getMaxLocationAge();

        // Started here and stopped in exit2 under the same check; each normal return below goes
        // through exit2, directly or at the end of startMainLogic2.
        if (PermissionChecker.getInstance(getContext()).isOutdoorDetectionEnabled()) {
            EDebug.log("Outdoor detection: start");
            PositionDetector.getInstance(getContext()).start();
        }

        lastLocation = location;

        packageName = context.getApplicationContext().getPackageName();

        if (!LocationUtils.isLocationAccurateAndRecent(lastLocation, minAccuracy, maxLocationAge)) {
            lastLocation = null;
        }

        if (lastLocation != null) {
            EDebug.log("ConfigJobHelper::initProbe() LOCATION -> " + lastLocation);
        } else {
            long locationTimeoutMs = 10000L;

            lastLocation = LocationUtils.requestSyncOneTimeLocation2(context, locationTimeoutMs);
        }

        // The config is requested even with a null location, because the config itself decides
        // below whether an IP-based location is acceptable for this app.
        Config config2 = ConfigUtils.getConfig2(getContext(), lastLocation);

        if (config2 == null) {
            EDebug.log("ConfigJobHelper::initProbe(): config == null");
            exit2();
            return;
        }

        // Fallback for apps the config marks as optional-location: an IP-based position from the
        // API with 10,000 m accuracy, discarded unless the config accepts its country code. Any
        // exception, including a null response body, leaves lastLocation null and ends the pass
        // below.
        if (lastLocation == null && config2.isOptionalLocationApp(context.getPackageName())) {
            try {
                UserLocation userLocation = (UserLocation) ApiClient.getInstance().service.getUserLocation().execute().body();
                Location location3 = new Location("IPBased");
                location3.setLatitude(userLocation.lat);
                location3.setLongitude(userLocation.lon);
                location3.setTime(System.currentTimeMillis());
                location3.setAccuracy(10000);
                location3.setAltitude(0);
                location3.setSpeed(0);

                lastLocation = location3;

                if (!config2.isOptionalLocationCountry(userLocation.countryCode)) {
                    lastLocation = null;
                }
            } catch (Exception e) {
                EDebug.log(e);
            }
        }

        if (lastLocation == null) {
            EDebug.log("@ ConfigJobHelper::initProbe(): Cancel NO LOCATION");
            exit2();
            return;
        }

        // Stored only once both config and location are settled, so startMainLogic2 always starts
        // with a non-null lastLocation.
        config = config2;

        startMainLogic2();
    }

    /**
     * Stores the application context rather than the context passed in.
     */
    private void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
