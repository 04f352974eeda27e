package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.config.Config;
import model.LocationModel;
import model.TestRecord;

/**
 * The SDK's preferences: switches, counters, times, the saved config and the job and location
 * state, in one SharedPreferences file (objects as Gson JSON).
 */
public class SettingsStore {

    private static SettingsStore instance;

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private SettingsStore(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = app.getSharedPreferences("bradania_sdk_settings", Context.MODE_PRIVATE);
    }

    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    public static SettingsStore from(Context context) {
        return getInstance(context);
    }

    private long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    private int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private String getString(String key) {
        return prefs.getString(key, null);
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private <T> T read(String key, Type type) {
        String json = getString(key);
        return json == null ? null : gson.fromJson(json, type);
    }

    // Switches set by the host app (SpeedProbe) and read by the workers.

    public boolean isEnabled() {
        return prefs.getBoolean("dataCollection", true);
    }

    public boolean isServiceEnabled() {
        return isEnabled();
    }

    public boolean isDataSharing() {
        return isEnabled();
    }

    public void setDataCollection(boolean enabled) {
        prefs.edit().putBoolean("dataCollection", enabled).apply();
    }

    public boolean isUseLocation() {
        return prefs.getBoolean("tracking", true);
    }

    public void setTrackingEnabled(boolean enabled) {
        prefs.edit().putBoolean("tracking", enabled).apply();
    }

    /** The Settings tab's background-testing switch (setDataCollection). */
    public boolean isBackgroundNetworkTestingEnabled() {
        return isEnabled();
    }

    public boolean isBackgroundTestingEnabled() {
        return isBackgroundNetworkTestingEnabled();
    }

    public boolean hasConsent() {
        return prefs.getBoolean("consent", false);
    }

    public void setConsent(boolean consent) {
        prefs.edit().putBoolean("consent", consent).apply();
    }

    // Identity. The unique id is made once; user and SDK user id are the same value.

    public synchronized String getUniqueId() {
        String id = getString("uniqueId");
        if (id == null) {
            id = UUID.randomUUID().toString();
            putString("uniqueId", id);
        }
        return id;
    }

    public String getUserId() {
        return getUniqueId();
    }

    public String getSdkUserId() {
        return getUniqueId();
    }

    // Unset texts read as "" (callers test isEmpty()).

    public String getCustomerId() {
        return prefs.getString("customerId", "");
    }

    public String getCustomerTag() {
        return prefs.getString("customerTag", "");
    }

    public String getMsisdn() {
        return prefs.getString("msisdn", "");
    }

    public String getUserData() {
        return prefs.getString("userData", "");
    }

    public String getAdditionalInfo() {
        return prefs.getString("additionalInfo", "");
    }

    /** "" when none is set: NetworkUtils.addClientName writes it only when not empty. */
    public String getClientName() {
        return prefs.getString("clientName", "");
    }

    public String getUserAgent() {
        return prefs.getString("userAgent", "");
    }

    // Counters.

    public int getProbeCount() {
        return getInt("probeCount");
    }

    public void incrementProbeCount() {
        putInt("probeCount", getProbeCount() + 1);
    }

    public int getTestCount() {
        return getInt("testCount");
    }

    public void setTestCount(int count) {
        putInt("testCount", count);
    }

    public int getConfigRunCount() {
        return getInt("configRunCount");
    }

    public void setConfigRunCount(int count) {
        putInt("configRunCount", count);
    }

    public void setLogCount(int count) {
        putInt("logCount", count);
    }

    public void setUpdateCount(int count) {
        putInt("updateCount", count);
    }

    // Times (ms). The passive worker's last run is one value under two names.

    public long getLastPassiveTime() {
        return getLong("lastPassiveTime");
    }

    public void setLastWorkTime(long time) {
        putLong("lastPassiveTime", time);
    }

    public long getLastConfigTime() {
        return getLong("lastConfigTime");
    }

    public void setLastConfigTime(long time) {
        putLong("lastConfigTime", time);
    }

    public long getLastBackupTime() {
        return getLong("lastBackupTime");
    }

    public void setLastBackupTime(long time) {
        putLong("lastBackupTime", time);
    }

    public void setLastSpeedTestTime(long time) {
        putLong("lastSpeedTestTime", time);
    }

    public long getConfigSaveTime() {
        return getLong("configSaveTime");
    }

    public void setConfigSaveTime(long time) {
        putLong("configSaveTime", time);
    }

    public long getLastConfigRequestTime() {
        return getLong("configSaveTime");
    }

    // Mobile data used by the SDK since usedMbStart / mobileUsageStart.

    public float getUsedMb() {
        return prefs.getFloat("usedMb", 0f);
    }

    public Float getMbUsed() {
        return getUsedMb();
    }

    public float getUsedMobileMb() {
        return getUsedMb();
    }

    public void setUsedMb(float mb) {
        prefs.edit().putFloat("usedMb", mb).apply();
    }

    public long getUsedMbStart() {
        return getLong("usedMbStart");
    }

    public void setUsedMbStart(long time) {
        putLong("usedMbStart", time);
    }

    public long getMobileUsageStart() {
        return getLong("usedMbStart");
    }

    public void setMobileUsageStart(long time) {
        setUsedMbStart(time);
    }

    // The downloaded config.

    public Config getConfig() {
        return read("config", Config.class);
    }

    public void saveConfig(Config config) {
        putString("config", gson.toJson(config));
    }

    // Location limits and the last fix.

    public int getMinAccuracy() {
        return prefs.getInt("minAccuracy", 100);
    }

    public long getMaxLocationAge() {
        return prefs.getLong("maxLocationAge", 600000L);
    }

    public long getMaxAge() {
        return getMaxLocationAge();
    }

    public int getLocationMinDistance() {
        return prefs.getInt("locationMinDistance", 100);
    }

    public long getLocationMinTime() {
        return prefs.getLong("locationMinTime", 600000L);
    }

    public Location getLastLocation() {
        LocationModel model = read("lastLocation", LocationModel.class);
        return model == null ? null : model.toLocation();
    }

    public void saveLocation(Location location) {
        putString("lastLocation", gson.toJson(LocationModel.fromLocation(location)));
    }

    /** Wi-Fi fixes less accurate than this many metres are not stored by BSSID. */
    public int getMaxWifiLocationAccuracy() {
        return prefs.getInt("maxWifiLocationAccuracy", 100);
    }

    public String getMlsLocation() {
        return getString("mlsLocation");
    }

    public void setMlsLocation(String json) {
        putString("mlsLocation", json);
    }

    public String getLocationJson() {
        return getString("locationJson");
    }

    public void setLocationJson(String json) {
        putString("locationJson", json);
    }

    // Geofence areas (LocationModel JSON).

    public String getMainAreaLocation() {
        return getString("mainArea");
    }

    public void setMainAreaLocation(String json) {
        putString("mainArea", json);
    }

    public void setInitialMainArea(String json) {
        setMainAreaLocation(json);
    }

    public String getBigAreaLocation() {
        return getString("bigArea");
    }

    public void setBigAreaLocation(String json) {
        putString("bigArea", json);
    }

    // Job state: where each job started, where and when it last ran, the cells it tested.

    public HashMap<String, LocationModel> getStartLocations() {
        HashMap<String, LocationModel> map = read("startLocations", new TypeToken<HashMap<String, LocationModel>>() { }.getType());
        return map == null ? new HashMap<>() : map;
    }

    public void saveStartLocation(String jobId, Location location) {
        HashMap<String, LocationModel> map = getStartLocations();
        map.put(jobId, LocationModel.fromLocation(location));
        putString("startLocations", gson.toJson(map));
    }

    /** The device left the job's area: its start location no longer holds. */
    public void markOutsideGeofence(String jobId) {
        HashMap<String, LocationModel> map = getStartLocations();
        map.remove(jobId);
        putString("startLocations", gson.toJson(map));
    }

    /** Stamps the job's last run time and keeps its start location as its last position. */
    public void markJobDone(String jobId) {
        putLong("lastJobTime_" + jobId, System.currentTimeMillis());
        LocationModel start = getStartLocations().get(jobId);
        if (start != null) {
            putString("lastPosition_" + jobId, gson.toJson(new Double[]{start.lat, start.lon}));
        }
    }

    public long getLastJobTime(String jobId) {
        return getLong("lastJobTime_" + jobId);
    }

    public Double[] getLastPosition(String jobId) {
        return read("lastPosition_" + jobId, Double[].class);
    }

    public HashMap<String, String> getJobLocations() {
        HashMap<String, String> map = read("jobLocations", new TypeToken<HashMap<String, String>>() { }.getType());
        return map == null ? new HashMap<>() : map;
    }

    public void saveJobLocations(HashMap<String, String> jobs) {
        putString("jobLocations", gson.toJson(jobs));
    }

    public Map<String, List<TestRecord>> getTestRecords() {
        Map<String, List<TestRecord>> map = read("testRecords", new TypeToken<HashMap<String, List<TestRecord>>>() { }.getType());
        return map == null ? new HashMap<>() : map;
    }

    public void saveTestRecords(Map<String, List<TestRecord>> map) {
        putString("testRecords", gson.toJson(map));
    }
}
