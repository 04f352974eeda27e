/*
 * Turns Wi-Fi scan results, ranging results, cell measurements and device, app and power state
 * into ordered maps for telemetry events. Collections pass through mapCollection with a per-type
 * Mapper that receives one shared current time, so ages and estimated times agree across a batch.
 * Top-level builders wrap their payload with timedEntry, giving {"time": formatted now, name:
 * payload}. Fields put straight into a mapper's map keep null values, while fields built with
 * toMap leave nulls out.
 */
package app.diagnostics;

import cell.CellMeasurement;
import app.environment.AppInfo;
import app.geo.CollectionUtils;
import app.geo.Pair;
import app.setting.SettingMonitor;
import app.wifi.MacAddress2;
import app.wifi.NetworkScanResult;
import app.wifi.RangingResult2;
import device.DeviceInfo;
import app.context.Context2;
import motion.ActivityEvent;
import app.time.Durations;
import app.time.Timed;
import app.time.Timestamp;
import signal.SignalReading;
import wps.spi.PowerStatus;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class TelemetryMaps extends MapHelpers {

    /**
     * Optional keys appear only when present: ssid when non-null, freq and bandwidth when the
     * result has them, connected and rtt only when true, so their absence means false.
     */
    private static final MapHelpers.Mapper<NetworkScanResult> wifiScanMapper = new MapHelpers.Mapper<NetworkScanResult>() {

        @Override
        public Map<String, Object> map(NetworkScanResult result, Long now, Timestamp timestamp) {
            if (result == null) {
                return null;
            }
            Map<String, Object> entry = newMap();
            entry.put("mac", result.getBssid().toString());
            entry.put("rssi", result.getPrimaryChannel());
            // "time" from putAge holds epoch millis, while "timestamp" holds the formatted
            // measurement time.
            putAge(result, entry, now, timestamp);
            entry.put("timestamp", formatTimestamp(result.getTimeMillis()));
            String ssid = result.getSsid();
            if (ssid != null) {
                entry.put("ssid", ssid);
            }
            if (result.hasCenterChannel()) {
                entry.put("freq", result.getCenterChannel());
            }
            if (result.hasSecondaryChannel()) {
                entry.put("bandwidth", result.getSecondaryChannel());
            }
            if (result.isConnected()) {
                entry.put("connected", true);
            }
            if (result.isRttSupported()) {
                entry.put("rtt", true);
            }
            return entry;
        }
    };

    /**
     * Distance and its standard deviation are stored in millimetres as returned, without
     * conversion.
     */
    private static final MapHelpers.Mapper<RangingResult2> wifiRangingMapper = new MapHelpers.Mapper<RangingResult2>() {

        @Override
        public Map<String, Object> map(RangingResult2 result, Long now, Timestamp timestamp) {
            if (result == null) {
                return null;
            }
            Map<String, Object> entry = newMap();
            entry.put("mac", result.getBssid().toString());
            entry.put("rssi", result.getRssi());
            putAge(result, entry, now, timestamp);
            entry.put("timestamp", formatTimestamp(result.getTimeMillis()));
            entry.put("distance", result.getDistanceMm());
            int stdDev = result.getStdDevMm();
            // A standard deviation of zero or less counts as absent and the key is omitted.
            if (stdDev > 0) {
                entry.put("distanceStdDev", stdDev);
            }
            entry.put("attempted", result.getAttempts());
            entry.put("succeeded", result.getSuccesses());
            return entry;
        }
    };

    private static final MapHelpers.Mapper<CellMeasurement> cellMapper = new MapHelpers.Mapper<CellMeasurement>() {

        @Override
        public Map<String, Object> map(CellMeasurement cell, Long now, Timestamp timestamp) {
            if (cell == null) {
                return null;
            }
            Map<String, Object> entry = newMap();
            entry.put("cell", cell.getCellIdentity().toString());
            entry.put("rssi", cell.getSignalDbm());
            putAge(cell, entry, now, timestamp);
            entry.put("timestamp", formatTimestamp(cell.getTimeMillis()));
            // "ta" appears only when a timing advance is reported; "serving" is always present.
            if (cell.hasTimingAdvance()) {
                entry.put("ta", cell.getTimingAdvance());
            }
            entry.put("serving", cell.isRegistered());
            return entry;
        }
    };

    private static final MapHelpers.Mapper<SignalReading> sensorMapper = new MapHelpers.Mapper<SignalReading>() {

        @Override
        public Map<String, Object> map(SignalReading sensor, Long now, Timestamp timestamp) {
            if (sensor == null) {
                return null;
            }
            // Always fails for a non-null reading.
            newMap();
            sensor.getBase();
            throw new NullPointerException();
        }
    };

    private static final MapHelpers.Mapper<ActivityEvent> activityMapper = new MapHelpers.Mapper<ActivityEvent>() {

        @Override
        public Map<String, Object> map(ActivityEvent activity, Long now, Timestamp timestamp) {
            // Built with toMap, so a null type or confidence is left out.
            return toMap(
                    entry("type", activity.type),
                    entry("confidence", activity.confidence));
        }
    };

    /**
     * Age runs from the item's own timestamp to the shared reference timestamp, and "time"
     * estimates the item's epoch millis as now minus age: now 1,000,000 and age 2,500 give time
     * 997,500, with age text from Durations.format. Without an item timestamp both keys are still
     * put, holding null. Null now or timestamp fall back to the current clock.
     */
    protected static void putAge(Timed timed, Map<String, Object> fields, Long now, Timestamp timestamp) {
        Timestamp thisTimestamp = timed.getTimestamp();
        if (thisTimestamp == null) {
            fields.put("age", null);
            fields.put("time", null);
        } else {
            now = now == null ? System.currentTimeMillis() : now;
            timestamp = timestamp == null ? Timestamp.now() : timestamp;
            long age = thisTimestamp.ageMillisFrom(timestamp);
            fields.put("age", Durations.format(age));
            fields.put("time", now - age);
        }
    }

    public static Collection<Map<String, Object>> toCellMaps(Collection<CellMeasurement> cells) {
        // Returns null for a null collection; items mapped to null are dropped.
        return mapCollection(cells, cellMapper);
    }

    public static Collection<Map<String, Object>> toWifiScanMaps(Collection<NetworkScanResult> scanResults) {
        return mapCollection(scanResults, wifiScanMapper);
    }

    public static Map<String, ?> locationUpdates(boolean fused, String activeMode, Long interval) {
        // No distance is passed, so distanceThreshold is omitted.
        return locationUpdateInfo(fused, activeMode, interval, null);
    }

    @SafeVarargs
    public static Map<String, ?> locationUpdateInfo(boolean fused, String activeMode, Long interval, Float distance,
            Pair<String, ?>... extraEntries) {
        // Extra entries go into the same map after the fixed ones; one reusing a key such as
        // "type" replaces that value in place, and null entries or values are skipped.
        return timedEntry("locationUpdates", putNonNull(toMap(
                entry("active", fused),
                entry("type", activeMode),
                nonNullEntry("period", interval),
                nonNullEntry("distanceThreshold", distance)), extraEntries));
    }

    /**
     * Returns null for null input, which wifiRanging then omits.
     */
    public static Collection<Map<String, Object>> toWifiRangingMaps(Collection<RangingResult2> rangingResults) {
        return mapCollection(rangingResults, wifiRangingMapper);
    }

    public static Map<String, ?> deviceSettingRead(String name, Object value) {
        // Gives {"time", "deviceSettingRead": {name, value}}; a null value leaves only name.
        return timedSection("deviceSettingRead", entry("name", name), entry("value", value));
    }

    public static Map<String, ?> wifiScan(List<NetworkScanResult> wifiAccessPoints, String type, long duration,
            boolean success) {
        // A null list omits both size and aps; an empty list gives size 0 and an empty aps list.
        return timedEntry("wifiScan", toMap(
                entry("type", type),
                entry("duration", duration),
                entry("updated", success),
                nonNullEntry("size", wifiAccessPoints != null ? wifiAccessPoints.size() : null),
                nonNullEntry("aps", toWifiScanMaps(wifiAccessPoints))));
    }

    public static Map<String, ?> cellScan(Collection<CellMeasurement> cells) {
        // cells is read with size() directly, so it must be non-null, unlike the other collection
        // builders.
        return timedEntry("cellScan", toMap(
                entry("size", cells.size()),
                entry("cells", toCellMaps(cells))));
    }

    public static Map<String, ?> wifiRanging(Collection<RangingResult2> rangingResults,
            Collection<MacAddress2> lingeringNetworks, Collection<MacAddress2> outOfRangeNetworks,
            long duration, boolean success, String activeMode, Integer burstSize) {
        // burstSize, size, aps and the two MAC lists use nonNullEntry, but toMap also drops any
        // other null value, such as a null mode.
        return timedEntry("wifiRanging", toMap(
                entry("mode", activeMode),
                nonNullEntry("burstSize", burstSize),
                entry("success", success),
                entry("duration", duration),
                nonNullEntry("size", rangingResults != null ? rangingResults.size() : null),
                nonNullEntry("aps", toWifiRangingMaps(rangingResults)),
                nonNullEntry("lingering", CollectionUtils.toStringList(lingeringNetworks)),
                nonNullEntry("outOfRange", CollectionUtils.toStringList(outOfRangeNetworks))));
    }

    public static Map<String, ?> deviceSettings(SettingMonitor monitor) {
        // Eight settings are read in the listed order; toMap drops any setting whose reading is
        // null.
        return timedEntry("deviceSettings", toMap(
                entry("airplaneMode", monitor.getInt(SettingMonitor.Setting.AIRPLANE_MODE_ON)),
                entry("wifiOn", monitor.getInt(SettingMonitor.Setting.WIFI_ON)),
                entry("wifiScanning", monitor.getInt(SettingMonitor.Setting.WIFI_SCAN_ALWAYS_AVAILABLE)),
                entry("bluetoothOn", monitor.getInt(SettingMonitor.Setting.BLUETOOTH_ON)),
                entry("bluetoothScanning", monitor.getInt(SettingMonitor.Setting.BLE_SCAN_ALWAYS_AVAILABLE)),
                entry("locationMode", monitor.getInt(SettingMonitor.Setting.LOCATION_MODE)),
                entry("locationProvidersAllowed", monitor.getInt(SettingMonitor.Setting.LOCATION_PROVIDERS_ALLOWED)),
                entry("hiddenApiPolicy", monitor.getInt(SettingMonitor.Setting.HIDDEN_API_POLICY))));
    }

    public static Map<String, ?> appInfo(AppInfo appInfo) {
        // sharedUserId is omitted when null, as is any other null field.
        return timedEntry("appInfo", toMap(
                entry("packageName", appInfo.getPackageName()),
                entry("version", appInfo.getVersionName()),
                entry("versionCode", appInfo.getVersionCode()),
                entry("permissions", appInfo.getPermissions()),
                nonNullEntry("sharedUserId", appInfo.getSharedUserId())));
    }

    public static Map<String, ?> powerStatus(PowerStatus powerStatus) {
        // Each status getter must return non-null, since its result is converted with toString so
        // the map holds text rather than status objects.
        return timedEntry("powerStatus", toMap(
                entry("source", powerStatus.getPowerSource().toString()),
                entry("screenState", powerStatus.getScreenState().toString()),
                entry("powerSavingMode", powerStatus.getPowerSavingMode().toString()),
                entry("locationPowerSaveMode", powerStatus.getLocationMode().toString()),
                entry("exemptFromPowerSaving", powerStatus.updateAppState())));
    }

    public static Map<String, ?> systemInfo(Context2 context, DeviceInfo deviceInfo) {
        // gnssInfo and the two version lookups by package name are left out when null, as is any
        // other null field.
        return timedEntry("systemInfo", toMap(
                entry("osName", deviceInfo.getPlatform()),
                entry("osVersion", deviceInfo.getOsVersion()),
                entry("deviceId", deviceInfo.getAndroidId(context)),
                entry("deviceManufacturer", deviceInfo.getManufacturer()),
                entry("deviceModel", deviceInfo.getModel()),
                entry("board", deviceInfo.getBoard()),
                entry("brand", deviceInfo.getBrand()),
                entry("device", deviceInfo.getDevice()),
                entry("hardware", deviceInfo.getHardware()),
                entry("product", deviceInfo.getProduct()),
                entry("release", deviceInfo.getSerialNumber()),
                nonNullEntry("gnssInfo", deviceInfo.getGnssHardware(context)),
                nonNullEntry("googleVersion", deviceInfo.getVersionName(context, "com.google.android.gms")),
                nonNullEntry("iZatVersion", deviceInfo.getVersionName(context, "com.qualcomm.location"))));
    }

    public static Map<String, ?> deviceSettingChanged(String setting) {
        // A null setting gives an empty inner map, which is still included since only null values
        // are dropped.
        return timedEntry("deviceSettingChanged", toMap(entry("name", setting)));
    }
}
