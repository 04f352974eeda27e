/*
 * Serves location-related tuning values (HPE limits, cell and Wi-Fi matching, GPS, barometer,
 * cache and timing settings) as static getters. Each getter reads one named key from a single
 * shared Settings2 store, passing a default and, for most numeric values, a minimum and maximum.
 * Several getters take their bounds or defaults from other getters, so changing one key can shift
 * another key's accepted range: MaxEcidHPE, AdjacentCellHpe, DefaultLacHPE,
 * FuzzyAPMatchFallbackProbability, MaxWifiEnablingTime and ScanCacheSize all work this way.
 * registerListener initializes the store with a context, and two network flags are gated on the
 * Android API level through a DeviceInfo singleton.
 */
package app.config2;

import app.geo.Pair;
import build.BuildConfig;
import app.context.Context2;
import device.DeviceInfo;
import java.util.Map;
import wps.spi.PowerStatus;

/**
 * Every member is static, so callers use the class directly, and being abstract it cannot be
 * created with new on its own.
 */
public abstract class XpsConfig {
    /**
     * One store shared by every getter. The init call in registerListener and all reads go through
     * this same instance.
     */
    private static final Settings2 store = new Settings2();
    /**
     * Taken once, when the class is initialized, from the DeviceInfo singleton. Only the platform
     * and SDK checks near the end use it.
     */
    private static final DeviceInfo deviceInfo = DeviceInfo.getInstance();

    /**
     * Not backed by the store: the result is the constant false, whatever is configured.
     */
    public static boolean isDisabled() {
        return false;
    }

    /**
     * Passed with default 5000 and a range from 0 to Long.MAX_VALUE, so only the lower bound of 0
     * narrows it.
     */
    public static long getApOutOfRangeTimeout() {
        return readLongInRange("ApOutOfRangeTimeout", 5000L, 0L, Long.MAX_VALUE);
    }

    /**
     * Ratio settings such as this one and APMatchRatioThreshold pass the unit interval 0.0 to 1.0
     * as bounds, with default 0.8.
     */
    public static float getCellMatchRatioThreshold() {
        return readFloatInRange("CellMatchRatioThreshold", 0.8f, 0.0f, 1.0f);
    }

    /**
     * Default 1 within bounds 0 to 100.
     */
    public static int getCellMatchTaDeltaThreshold() {
        return readIntInRange("CellMatchTaDeltaThreshold", 1, 0, 100);
    }

    /**
     * Besides its own use, this value becomes the upper bound of
     * getFuzzyApMatchFallbackProbability, so lowering it also narrows that setting.
     */
    public static float getApMatchRatioThreshold() {
        return readFloatInRange("APMatchRatioThreshold", 0.8f, 0.0f, 1.0f);
    }

    // Upper bound is the AP match ratio threshold
    public static float getFuzzyApMatchFallbackProbability() {
        // The key is read as a double and narrowed to float. With defaults the range is 0.0 to 0.8
        // and the default 0.0 sits at its bottom. If APMatchRatioThreshold is set to 0.5, the
        // bound passed here becomes 0.5.
        return (float) readDoubleInRange("FuzzyAPMatchFallbackProbability", 0.0d, 0.0d, getApMatchRatioThreshold());
    }

    public static double getMaxJumpDistance() {
        return readDoubleInRange("MaxJumpDistance", 1000.0d, 0.0d, 100000.0d);
    }

    public static double getPowerStdDevStationaryThreshold() {
        // The lower bound is -1.0 rather than 0, so negative values are inside the range passed
        // with the default 2.0.
        return readDoubleInRange("PowerStdDevStationaryThreshold", 2.0d, -1.0d, Double.MAX_VALUE);
    }

    public static int getFloorCacheMaxSize() {
        return readIntInRange("FloorCacheMaxSize", 100, 0, 10000);
    }

    /**
     * Also not read from the store: the result is the constant 0 regardless of settings.
     */
    public static long getZeroDuration() {
        return 0L;
    }

    public static double getMaxVirtualApDistance() {
        return readDoubleInRange("MaxVirtualAPDistance", 1000.0d, 100.0d, 10000.0d);
    }

    /**
     * Lower member of the HPE pair. getMaxHPE never returns less than this value.
     */
    public static double getMinHPE() {
        return readDoubleInRange("MinHPE", 10.0d, 1.0d, 1000.0d);
    }

    public static double getMaxHPE() {
        // Math.max keeps the pair ordered. With MinHPE at its default 10 and MaxHPE configured as
        // 5, the result is 10. Both keys share the bounds 1 to 1000.
        return Math.max(getMinHPE(), readDoubleInRange("MaxHPE", 225.0d, 1.0d, 1000.0d));
    }

    public static int getMinExtentHpe() {
        return readIntInRange("MinExtentHpe", 100, 0, 450);
    }

    public static int getDefaultSingleCellHPE() {
        // The single-cell HPE values are plain independent reads: 5000 here, per-technology
        // minimums of 500 (LTE), 1500 (GSM) and 1000 (UMTS), and a maximum of 25000. None is
        // checked against another.
        return readIntInRange("DefaultSingleCellHPE", 5000, 0, Integer.MAX_VALUE);
    }

    public static int getMinSingleCellHpeLte() {
        return readIntInRange("MinSingleCellHpeLte", 500, 0, Integer.MAX_VALUE);
    }

    public static int getMinSingleCellHpeGsm() {
        // Besides its own use, this value is the lower bound passed for DefaultLacHPE.
        return readIntInRange("MinSingleCellHpeGsm", 1500, 0, Integer.MAX_VALUE);
    }

    public static int getMinSingleCellHpeUmts() {
        // Besides its own use, this value is the lower bound passed for AdjacentCellHpe.
        return readIntInRange("MinSingleCellHpeUmts", 1000, 0, Integer.MAX_VALUE);
    }

    public static int getMaxSingleCellHPE() {
        return readIntInRange("MaxSingleCellHPE", 25000, 0, Integer.MAX_VALUE);
    }

    public static int getMinEcidHPE() {
        // The lower bound is 50 rather than 0. This value is also the lower bound of
        // getMaxEcidHPE, so two keys are read there.
        return readIntInRange("MinEcidHPE", 250, 50, 30000);
    }

    public static int getMaxEcidHPE() {
        // The range starts at the configured MinEcidHPE. With defaults it runs from 250 to 30000
        // around the default 2500. If MinEcidHPE is set to 1000, the range passed becomes 1000 to
        // 30000.
        return readIntInRange("MaxEcidHPE", 2500, getMinEcidHPE(), 30000);
    }

    public static int getAdjacentCellHpe() {
        // Both bounds come from other getters, so one call reads four keys: this one,
        // MinSingleCellHpeUmts, DefaultLacHPE and, through it, MinSingleCellHpeGsm. With defaults
        // the range is 1000 to 100000, and the default 25000 lies inside it.
        return readIntInRange("AdjacentCellHpe", 25000, getMinSingleCellHpeUmts(), getDefaultLacHPE());
    }

    public static int getDefaultLacHPE() {
        // The lower bound follows MinSingleCellHpeGsm (1500 by default) and the cap is 200000. The
        // result in turn becomes the upper bound of AdjacentCellHpe.
        return readIntInRange("DefaultLacHPE", 100000, getMinSingleCellHpeGsm(), 200000);
    }

    public static int getDefaultCellRssi() {
        // Range -113 to -51 with default -90. Both bounds are negative, as for the AP RSSI
        // settings further down.
        return readIntInRange("DefaultCellRssi", -90, -113, -51);
    }

    public static int getDefaultXpsNsat() {
        return readIntInRange("DefaultXpsNsat", 1, 0, 99);
    }

    public static int getDefaultGpsHPE() {
        return readIntInRange("DefaultGpsHpe", 85, 0, 500);
    }

    public static int getMinGoodCfn() {
        // Shares the range 18 to 49 and the default 20 with UserApCfn, but the two are read as
        // separate keys.
        return readIntInRange("MinGoodCFn", 20, 18, 49);
    }

    public static int getUserApCfn() {
        return readIntInRange("UserApCfn", 20, 18, 49);
    }

    public static boolean isExactMatchForLacLocationEnabled() {
        return readBoolean("ExactMatchForLacLocationEnabled", true);
    }

    public static int getMinApSamples() {
        // Needs at least 2 samples and has no cap below Integer.MAX_VALUE. MinAccelSamples and
        // MinPowerSamples follow the same pattern with defaults 20 and 4.
        return readIntInRange("MinAPSamples", 4, 2, Integer.MAX_VALUE);
    }

    public static int getUserApExtent() {
        return readIntInRange("UserApExtent", 255, 0, 450);
    }

    public static double getUserApCfc() {
        // The default equals the lower bound, one sixth, so the value can only be raised from it,
        // up to 0.5.
        return readDoubleInRange("UserApCfc", 0.16666666666666666d, 0.16666666666666666d, 0.5d);
    }

    public static int getMinAccelSamples() {
        return readIntInRange("MinAccelSamples", 20, 2, Integer.MAX_VALUE);
    }

    public static int getMinVelocitySamples() {
        // Lower member of the velocity sample pair. getMaxVelocitySamples never returns less than
        // this.
        return readIntInRange("MinVelocitySamples", 3, 2, 60);
    }

    public static int getMaxVelocitySamples() {
        // With defaults the result is max(3, 5) = 5. If MaxVelocitySamples is set to 2 while the
        // minimum stays 3, Math.max returns 3.
        return Math.max(getMinVelocitySamples(), readIntInRange("MaxVelocitySamples", 5, 2, 60));
    }

    public static int getMinBearingSamples() {
        return readIntInRange("MinBearingSamples", 3, 2, 60);
    }

    public static int getMaxBearingSamples() {
        // Same ordering rule as the velocity pair, with default 21 against a minimum of 3. Both
        // bearing keys share the bounds 2 to 60.
        return Math.max(getMinBearingSamples(), readIntInRange("MaxBearingSamples", 21, 2, 60));
    }

    public static int getMinPowerSamples() {
        return readIntInRange("MinPowerSamples", 4, 2, Integer.MAX_VALUE);
    }

    public static int getXpsMinSignals() {
        // A narrow range of 0 to 2, with default 1.
        return readIntInRange("XpsMinSignals", 1, 0, 2);
    }

    public static int getXpsMinAps() {
        return readIntInRange("XpsMinAps", 3, 0, 999);
    }

    public static int getXpsMinCells() {
        return readIntInRange("XpsMinCells", 1, 0, 999);
    }

    public static long getMaxGapTime() {
        // MaxGapTime and MaxElapsedTime are separate keys with the same default 20000 and bounds 0
        // to 300000.
        return readLongInRange("MaxGapTime", 20000L, 0L, 300000L);
    }

    public static long getMaxElapsedTime() {
        return readLongInRange("MaxElapsedTime", 20000L, 0L, 300000L);
    }

    public static double getMaxTravelSpeed() {
        // Default and bounds are fractional literals, and the value is returned as read, with no
        // division by 3.6 as in the km/h getters below.
        return readDoubleInRange("MaxTravelSpeed", 0.05555555555555555d, 0.0002777777777777778d, 0.2777777777777778d);
    }

    // Velocities configured in km/h are returned in m/s
    public static double getLowVelocity() {
        // Worked example: the default 2.0 gives 2.0 / 3.6 ≈ 0.556. The bounds 0.1 to 10.0 are
        // passed in the configured unit, before the division, so the converted results run from
        // about 0.028 to 2.78.
        return readDoubleInRange("LowVelocity", 2.0d, 0.1d, 10.0d) / 3.6d;
    }

    public static double getGpsSpeedStationaryThreshold() {
        // Not divided by 3.6, unlike the velocity getters around it, so it comes back in the unit
        // it is stored in.
        return readDoubleInRange("GpsSpeedStationaryThreshold", 5.0d, 0.0d, 100.0d);
    }

    public static double getMinWalkingVelocity() {
        // Divided by 3.6 like getLowVelocity. The default 1.0 becomes about 0.278, and
        // getMaxWalkingVelocity never returns less than this.
        return readDoubleInRange("MinWalkingVelocity", 1.0d, 0.1d, 10.0d) / 3.6d;
    }

    public static double getMaxWalkingVelocity() {
        // Both sides are converted before Math.max, so they are compared in the same unit.
        // Defaults give max(0.278, 8.0 / 3.6 ≈ 2.222) = 2.222.
        return Math.max(getMinWalkingVelocity(), readDoubleInRange("MaxWalkingVelocity", 8.0d, 0.1d, 10.0d) / 3.6d);
    }

    public static double getMaxVelocity() {
        // Returned as read, without the 3.6 division. Default and bounds are already fractional
        // literals.
        return readDoubleInRange("MaxVelocity", 41.666666666666664d, 27.77777777777778d, 138.88888888888889d);
    }

    public static double getVelocityNormalizationFactor() {
        return readDoubleInRange("VelocityNormalizationFactor", 1.8d, 0.5d, 3.0d);
    }

    public static double getVelocityForgettingFactor() {
        // Bounded to 0.0 to 1.0 with default 0.88.
        return readDoubleInRange("VelocityForgettingFactor", 0.88d, 0.0d, 1.0d);
    }

    public static float getPassiveGpsDistanceThreshold() {
        // The default 0.0 sits at the bottom of its range of 0 to 1000.
        return readFloatInRange("PassiveGpsDistanceThreshold", 0.0f, 0.0f, 1000.0f);
    }

    public static long getMaxTravelTime() {
        // The lower bound is 1 rather than 0. The default is 1800000 and the cap is 7200000.
        return readLongInRange("MaxTravelTime", 1800000L, 1L, 7200000L);
    }

    public static double getApObsLowSpeedThreshold() {
        // The upper bound is Double.MAX_VALUE, so only the lower bound of 0.0 restricts the range.
        // APObsStationaryThreshold below is passed the same way with a different default.
        return readDoubleInRange("APObsLowSpeedThreshold", 0.35714285714285715d, 0.0d, Double.MAX_VALUE);
    }

    public static double getApObsStationaryThreshold() {
        return readDoubleInRange("APObsStationaryThreshold", 0.38095238095238093d, 0.0d, Double.MAX_VALUE);
    }

    public static double getApFilterDistancePerSecond() {
        // Range 1 to 100 with default 10.
        return readDoubleInRange("APFilterDistancePerSecond", 10.0d, 1.0d, 100.0d);
    }

    public static double getAccelVarianceWalkingThreshold() {
        return readDoubleInRange("AccelVarianceWalkingThreshold", 1.0d, 0.0d, Double.MAX_VALUE);
    }

    public static double getCellDistanceThreshold() {
        // Range 500 to 30000 with default 1200.
        return readDoubleInRange("CellDistanceThreshold", 1200.0d, 500.0d, 30000.0d);
    }

    public static double getBaroMaxExtrapolationDistance() {
        return readDoubleInRange("BaroMaxExtrapolationDistance", 100.0d, 0.0d, Double.MAX_VALUE);
    }

    public static double getSmoothingJumpThreshold() {
        // Range 500 to 100000 with default 1500.
        return readDoubleInRange("SmoothingJumpThreshold", 1500.0d, 500.0d, 100000.0d);
    }

    public static double getMaxStationarySmoothingVelocity() {
        // The default -1.0 equals the lower bound and is divided by 3.6 like the other km/h
        // values, giving about -0.278. The sign survives the conversion.
        return readDoubleInRange("MaxStationarySmoothingVelocity", -1.0d, -1.0d, 15.0d) / 3.6d;
    }

    public static double getDefaultSmoothingVelocity() {
        // The default 0.0 converts to 0.0. The range -1.0 to 15.0 applies to the stored value,
        // before the division.
        return readDoubleInRange("DefaultSmoothingVelocity", 0.0d, -1.0d, 15.0d) / 3.6d;
    }

    public static double getBaroDefaultTemperature() {
        // The lower bound is -273.15 and the default is 0.0.
        return readDoubleInRange("BaroDefaultTemperature", 0.0d, -273.15d, 1000.0d);
    }

    public static int getBaroCalibrationCacheSize() {
        // The cache size and the beacons-per-request limit use the same default 2000 and bounds 1
        // to 100000, as separate keys.
        return readIntInRange("BaroCalibrationCacheSize", 2000, 1, 100000);
    }

    public static int getBaroCalibrationMaxBeaconsInRq() {
        return readIntInRange("BaroCalibrationMaxBeaconsInRq", 2000, 1, 100000);
    }

    public static long getWifiMaxScanLength() {
        // Range 1000 to 60000 with default 5000.
        return readLongInRange("WifiMaxScanLength", 5000L, 1000L, 60000L);
    }

    public static boolean isHttpRqCompressionEnabled() {
        // Request and response compression are separate flags, and both default to true.
        return readBoolean("EnableHttpRqCompression", true);
    }

    public static boolean isHttpRsCompressionEnabled() {
        return readBoolean("EnableHttpRsCompression", true);
    }

    public static double getEcidHpeColocationThreshold() {
        return readDoubleInRange("EcidHpeColocationThreshold", 50.0d, 10.0d, 500.0d);
    }

    public static long getMaxFailedScanTime() {
        // Unlike most numeric getters, this one passes no bounds, only the default 10000. Its
        // value feeds the limit computed in getMaxWifiEnablingTime.
        return readLong("MaxFailedScanTime", 10000L);
    }

    public static long getNtpTimeout() {
        // Also read without bounds, with default 5000.
        return readLong("NtpTimeout", 5000L);
    }

    public static long getMinWakeLockSchedulingInterval() {
        // The default 0 equals the lower bound.
        return readLongInRange("MinWakeLockSchedulingInterval", 0L, 0L, Long.MAX_VALUE);
    }

    public static boolean isAltitudeLookupEnabled() {
        return readBoolean("AltitudeLookupEnabled", false);
    }

    public static long getGpsNoSatIgnorePeriod() {
        // Range 0 to 60000 with default 2000.
        return readLongInRange("GpsNoSatIgnorePeriod", 2000L, 0L, 60000L);
    }

    public static long getRetryAfterFudge() {
        return readLongInRange("RetryAfterFudge", 300000L, 0L, 3600000L);
    }

    public static long getMaxRetryAfter() {
        // The cap of 604800000 matches the one on NoScanCoverageRetryPeriod.
        return readLongInRange("MaxRetryAfter", 43200000L, 0L, 604800000L);
    }

    public static long getCellUpdateTimeout() {
        // Range 100 to 5000 with default 2000.
        return readLongInRange("CellUpdateTimeout", 2000L, 100L, 5000L);
    }

    public static int getNetworkConnectionTimeout() {
        // The long read is narrowed to int. The upper bound of 3600000 is far inside the int
        // range, as it is for NetworkReadTimeout.
        return (int) readLongInRange("NetworkConnectionTimeout", 30000L, 1000L, 3600000L);
    }

    public static int getNetworkReadTimeout() {
        return (int) readLongInRange("NetworkReadTimeout", 30000L, 1000L, 3600000L);
    }

    public static String getCellAdapterType() {
        // Uses the two-key form, passing "xps.cell.type" as the property key alongside the setting
        // name, with default "auto".
        return readStringWithKey("CellAdapterType", "xps.cell.type", "auto");
    }

    public static int getMaxRemotePending() {
        // Range 0 to 100 with default 2.
        return readIntInRange("MaxRemotePending", 2, 0, 100);
    }

    public static long getScanObservationPeriod() {
        // Range 0 to 60000 with default 21000.
        return readLongInRange("ScanObservationPeriod", 21000L, 0L, 60000L);
    }

    public static long getSmoothingThreshold() {
        return readLongInRange("SmoothingThreshold", 10000L, 0L, 60000L);
    }

    public static long getAccelHistoryThreshold() {
        return readLongInRange("AccelHistoryThreshold", 10000L, 0L, 60000L);
    }

    public static long getLocationHistoryThreshold() {
        // The cap of 300000 is larger than the 60000 on the neighbouring history thresholds.
        return readLongInRange("LocationHistoryThreshold", 40000L, 0L, 300000L);
    }

    public static long getAltitudeReuseThreshold() {
        return readLongInRange("AltitudeReuseThreshold", 5000L, 0L, 60000L);
    }

    public static long getBaroMaxExtrapolationWindow() {
        // Capped only at Long.MAX_VALUE, with default 300000.
        return readLongInRange("BaroMaxExtrapolationWindow", 300000L, 0L, Long.MAX_VALUE);
    }

    public static long getCellScanInterval() {
        return readLongInRange("CellScanInterval", 1000L, 0L, 60000L);
    }

    public static long getWifiScanAttemptInterval() {
        return readLongInRange("WifiScanAttemptInterval", 1000L, 0L, 60000L);
    }

    public static long getBaroCalibrationIntervalOverride() {
        // The default 0 is the bottom of its range of 0 to 3600000.
        return readLongInRange("BaroCalibrationIntervalOverride", 0L, 0L, 3600000L);
    }

    // Defaults to, and is capped at, 200 ms less than the max failed scan time
    public static long getMaxWifiEnablingTime() {
        // With the default MaxFailedScanTime of 10000, the limit is 9800. Math.max floors it at 0,
        // so a failed-scan time of 150 gives a limit of 0 rather than -50.
        long limit = Math.max(getMaxFailedScanTime() - 200, 0);
        // The same limit is both the default and the upper bound, so the default sits at the top
        // of the range 0 to limit. When the limit is 0, the only value in range is 0.
        return readLongInRange("MaxWifiEnablingTime", limit, 0L, limit);
    }

    public static long getCellSlidingWindow() {
        // The cell, Wi-Fi and neighbour-cell sliding windows all use bounds 1000 to 60000, with
        // defaults 20000, 5000 and 5000.
        return readLongInRange("CellSlidingWindow", 20000L, 1000L, 60000L);
    }

    public static long getWifiSlidingWindow() {
        return readLongInRange("WifiSlidingWindow", 5000L, 1000L, 60000L);
    }

    public static long getGpsTrackingPeriod() {
        // The lower bound is -1 rather than 0.
        return readLongInRange("GpsTrackingPeriod", 1000L, -1L, 30000L);
    }

    public static long getCellApiQuietTimeToRequireCellUpdate() {
        // Range 10000 to 120000 with default 60000.
        return readLongInRange("CellApiQuietTimeToRequireCellUpdate", 60000L, 10000L, 120000L);
    }

    public static long getOutlierFilterMaxAge() {
        // Range 0 to 3600000 with default 300000.
        return readLongInRange("OutlierFilterMaxAge", 300000L, 0L, 3600000L);
    }

    public static long getHistoryCollapsingCellWindow() {
        // The cell window and the wider AP window both default to 30000, the smaller AP window to
        // 1000. All three use bounds 0 to 60000.
        return readLongInRange("HistoryCollapsingCellWindow", 30000L, 0L, 60000L);
    }

    public static long getHistoryCollapsingApWiderWindow() {
        return readLongInRange("HistoryCollapsingApWiderWindow", 30000L, 0L, 60000L);
    }

    public static long getHistoryCollapsingApSmallerWindow() {
        return readLongInRange("HistoryCollapsingApSmallerWindow", 1000L, 0L, 60000L);
    }

    public static double getHistoryCollapsingAvgHpeThreshold() {
        // Range 0 to 100 with default 10. The nsat threshold below uses 0 to 10 with default 2.
        return readDoubleInRange("HistoryCollapsingAvgHPEThreshold", 10.0d, 0.0d, 100.0d);
    }

    public static double getHistoryCollapsingAvgNsatThreshold() {
        return readDoubleInRange("HistoryCollapsingAvgNsatThreshold", 2.0d, 0.0d, 10.0d);
    }

    public static long getAndroidCellApiInitialUpdateLatency() {
        // Range 0 to 5000 with default 50.
        return readLongInRange("AndroidCellApiInitialUpdateLatency", 50L, 0L, 5000L);
    }

    public static long getCellNetworkTypeUpdateLatency() {
        return readLongInRange("CellNetworkTypeUpdateLatency", 100L, 0L, 1000L);
    }

    public static long getLastResortRqBuffer() {
        return readLongInRange("LastResortRqBuffer", 2000L, 0L, 60000L);
    }

    public static long getGpsTimeLogMinInterval() {
        return readLongInRange("GpsTimeLogMinInterval", 60000L, 0L, Long.MAX_VALUE);
    }

    public static long getXpsMinTrackingPeriod() {
        // The minimum and maximum tracking periods are read independently, with different caps
        // (60000 and 3600000) and defaults 1000 and 5000.
        return readLongInRange("XpsMinTrackingPeriod", 1000L, 0L, 60000L);
    }

    public static long getXpsMaxTrackingPeriod() {
        return readLongInRange("XpsMaxTrackingPeriod", 5000L, 0L, 3600000L);
    }

    public static long getGpsFixStatusPeriod() {
        return readLongInRange("GpsFixStatusPeriod", 5000L, 0L, 3600000L);
    }

    public static long getPassiveGpsPeriod() {
        // The default 0 is the bottom of its range.
        return readLongInRange("PassiveGpsPeriod", 0L, 0L, 3600000L);
    }

    public static long getRemoteUnauthorizedTimeout() {
        // Capped at 86400000, the same upper bound as NoScanCoverageTimeout.
        return readLongInRange("RemoteUnauthorizedTimeout", 3600000L, 0L, 86400000L);
    }

    public static long getNoScanCoverageTimeout() {
        return readLongInRange("NoScanCoverageTimeout", 30000L, 0L, 86400000L);
    }

    public static long getBackgroundScanTimeout() {
        // Range 0 to 3600000 with default 25000.
        return readLongInRange("BackgroundScanTimeout", 25000L, 0L, 3600000L);
    }

    public static long getNoScanCoverageRetryPeriod() {
        return readLongInRange("NoScanCoverageRetryPeriod", 300000L, 0L, 604800000L);
    }

    public static long getOneShotTimeout() {
        return readLongInRange("OneShotTimeout", 10000L, 0L, 60000L);
    }

    public static long getInitialScanAggregationTimeout() {
        return readLongInRange("InitialScanAggregationTimeout", 5000L, 0L, 60000L);
    }

    public static long getGpsCarryOverThreshold() {
        return readLongInRange("GpsCarryOverThreshold", 5000L, 0L, 60000L);
    }

    public static long getBaroCalibrationTimeWindow() {
        return readLongInRange("BaroCalibrationTimeWindow", 2000L, 100L, 10000L);
    }

    public static long getBaroCalibrationUploadPeriod() {
        // The cap of 2419200000 is beyond the int range, which is why this setting needs the long
        // read.
        return readLongInRange("BaroCalibrationUploadPeriod", 86400000L, 0L, 2419200000L);
    }

    public static long getNeighborCellSlidingWindow() {
        return readLongInRange("NeighborCellSlidingWindow", 5000L, 1000L, 60000L);
    }

    public static long getBaroIntervalFudge() {
        return readLongInRange("BaroIntervalFudge", 5000L, 0L, 60000L);
    }

    public static long getMaxOrganicGpsAgeDelta() {
        // The lower bound is 1000 rather than 0.
        return readLongInRange("MaxOrganicGpsAgeDelta", 30000L, 1000L, 3600000L);
    }

    public static long getPowerStdDevPeriod() {
        // Range 0 to 60000 with default 11000.
        return readLongInRange("PowerStdDevPeriod", 11000L, 0L, 60000L);
    }

    public static long getGkFilterLength() {
        // The filter lengths all use bounds 1000 to 60000, with defaults 8000, 6000 and 10000 for
        // the stationary variant.
        return readLongInRange("GkFilterLength", 8000L, 1000L, 60000L);
    }

    public static long getGbFilterLength() {
        return readLongInRange("GbFilterLength", 6000L, 1000L, 60000L);
    }

    public static long getGkStationaryFilterLength() {
        return readLongInRange("GkStationaryFilterLength", 10000L, 1000L, 60000L);
    }

    public static long getRemoteCacheRefreshThreshold() {
        // The lower bound is 1, the default is 604800000 and the cap is only Long.MAX_VALUE.
        // RemoteCacheNoLocationMaxAge repeats this.
        return readLongInRange("RemoteCacheRefreshThreshold", 604800000L, 1L, Long.MAX_VALUE);
    }

    public static long getRemoteCacheNoLocationMaxAge() {
        return readLongInRange("RemoteCacheNoLocationMaxAge", 604800000L, 1L, Long.MAX_VALUE);
    }

    public static double getOneShotApFilterRadius() {
        // The one-shot and tracking radii share the bounds 25 to 1000, with defaults 225 and 75.
        return readDoubleInRange("OneShotAPFilterRadius", 225.0d, 25.0d, 1000.0d);
    }

    public static double getTrackingApFilterRadius() {
        return readDoubleInRange("TrackingAPFilterRadius", 75.0d, 25.0d, 1000.0d);
    }

    public static int getMinApRssi() {
        // Range -999 to 0 with default -95.
        return readIntInRange("MinApRssi", -95, -999, 0);
    }

    public static double getApWeightingFactor() {
        // Range 0 to 99 with default 20.
        return readDoubleInRange("ApWeightingFactor", 20.0d, 0.0d, 99.0d);
    }

    public static int getApWeightingFuncRev() {
        return readIntInRange("ApWeightingFuncRev", 3, 0, 99);
    }

    public static float getBeaconHConfHighThreshold() {
        return readFloatInRange("BeaconHConfThreshold", 0.8f, 0.0f, 1.0f);
    }

    public static float getBeaconHConfLowThreshold() {
        return readFloatInRange("BeaconHConfThreshold", 0.6f, 0.0f, 1.0f);
    }

    public static float getIndoorEnvInConf() {
        // The indoor confidence values all pass bounds 0.0 to 1.0, each with its own default.
        return readFloatInRange("IndoorEnvInConf", 0.68f, 0.0f, 1.0f);
    }

    public static float getIndoorLosEnvConfidence() {
        return readFloatInRange("IndoorLosEnvConfidence", 0.9f, 0.0f, 1.0f);
    }

    public static float getIndoorMultiEnvHConf() {
        return readFloatInRange("IndoorMultiEnvHConf", 0.5f, 0.0f, 1.0f);
    }

    public static float getIndoorMultiEnvInConf() {
        return readFloatInRange("IndoorMultiEnvInConf", 0.5f, 0.0f, 1.0f);
    }

    public static float getIndoorHConfEnvConfidence() {
        return readFloatInRange("IndoorHConfEnvConfidence", 0.68f, 0.0f, 1.0f);
    }

    public static int getMinRssi5g() {
        // The 5 GHz and 2.4 GHz thresholds use bounds -999 to 0, with defaults -41 and -35.
        return readIntInRange("MinWifiLosRssi5g", -41, -999, 0);
    }

    public static int getMinRssi24g() {
        return readIntInRange("MinWifiLosRssi24g", -35, -999, 0);
    }

    public static double getGpsCollapsingAvgSpeedThreshold() {
        // Range 0 to 5.5 with default 0.5.
        return readDoubleInRange("GpsCollapsingAvgSpeedThreshold", 0.5d, 0.0d, 5.5d);
    }

    public static int getGpsCollapsingTileIdLevel() {
        // Range 4 to 12 with default 7.
        return readIntInRange("GpsCollapsingTileIdLevel", 7, 4, 12);
    }

    public static int getXpsHpeDeltaThreshold() {
        // The range -999 to 999 is symmetric, so negative deltas are accepted.
        return readIntInRange("XpsHpeDeltaThreshold", 3, -999, 999);
    }

    public static int getXpsMaxDistance() {
        return readIntInRange("XpsMaxDistance", 500, 0, 100000);
    }

    public static int getXpsGoodGpsHPE() {
        // The good GPS, adequate GPS and adequate WPS HPE values (10, 50, 80) are separate reads,
        // all with bounds 0 to 999.
        return readIntInRange("XpsGoodGpsHpe", 10, 0, 999);
    }

    public static int getXpsAdequateGpsHPE() {
        return readIntInRange("XpsAdequateGpsHpe", 50, 0, 999);
    }

    public static int getXpsAdequateWpsHPE() {
        return readIntInRange("XpsAdequateWpsHpe", 80, 0, 999);
    }

    public static int getMaxOrganicGpsHPE() {
        // The default 999 equals the upper bound.
        return readIntInRange("MaxOrganicGpsHpe", 999, 0, 999);
    }

    public static int getMinOrganicGpsNsat() {
        // Range 0 to 6 with default 3.
        return readIntInRange("MinOrganicGpsNsat", 3, 0, 6);
    }

    public static int getGpsPrnMin() {
        // The PRN minimum 1 and maximum 37 are independent reads, with no ordering between them.
        return readIntInRange("GpsPrnMin", 1, 0, Integer.MAX_VALUE);
    }

    public static int getGpsPrnMax() {
        return readIntInRange("GpsPrnMax", 37, 0, Integer.MAX_VALUE);
    }

    public static int getMinBeaconsInSingleVenue() {
        // The beacon-count minimums all take a lower bound of 1 and an upper bound of 999.
        return readIntInRange("MinBeaconsInSingleVenue", 2, 1, 999);
    }

    public static int getMinBeaconsInSingleFloor() {
        return readIntInRange("MinBeaconsInSingleFloor", 2, 1, 999);
    }

    public static int getMinBeaconsInVenue() {
        return readIntInRange("MinBeaconsInVenue", 4, 1, 999);
    }

    public static int getMinBeaconsInFloor() {
        return readIntInRange("MinBeaconsInFloor", 4, 1, 999);
    }

    public static int getMinLosBeaconsInVenue() {
        return readIntInRange("MinLosBeaconsInVenue", 2, 1, 999);
    }

    public static int getMinLosBeaconsInFloor() {
        return readIntInRange("MinLosBeaconsInFloor", 2, 1, 999);
    }

    public static int getWpsMinNAP() {
        // Range 1 to 50 with default 1.
        return readIntInRange("WpsMinNAP", 1, 1, 50);
    }

    public static int getWpsMaxScanSizeForSingleApLocation() {
        // Range 0 to 999 with default 5.
        return readIntInRange("WpsMaxScanSizeForSingleApLocation", 5, 0, 999);
    }

    public static int getAdaptiveDistanceMinNAP() {
        // Range 1 to 5 with default 3.
        return readIntInRange("AdaptiveDistanceMinNAP", 3, 1, 5);
    }

    public static int getMaxVenues() {
        // MaxVenues and MaxFloors need at least 2, with default 3.
        return readIntInRange("MaxVenues", 3, 2, 999);
    }

    public static int getMaxFloors() {
        return readIntInRange("MaxFloors", 3, 2, 999);
    }

    public static int getOutlierFilterMinUniqueScans() {
        // Range 0 to 99 with default 5. The unique-AP count below uses 1 to 999 with default 30.
        return readIntInRange("OutlierFilterMinUniqueScans", 5, 0, 99);
    }

    public static int getOutlierFilterMinUniqueAps() {
        return readIntInRange("OutlierFilterMinUniqueAps", 30, 1, 999);
    }

    public static float getWpsHpeScaleFactor() {
        // Float range 0 to 1000 with default 1.0.
        return readFloatInRange("WpsHpeScaleFactor", 1.0f, 0.0f, 1000.0f);
    }

    public static int getMaxTilingRqSize() {
        // Range 128 to 10485760 with default 512000. It also sets the default and the cap of
        // getScanCacheSize.
        return readIntInRange("MaxTilingRQSize", 512000, 128, 10485760);
    }

    // Defaults to one entry per 128 bytes of the max tiling request size
    public static int getScanCacheSize() {
        // Integer division by 128: the default 512000 gives 4000, the minimum 128 gives 1, and the
        // maximum 10485760 gives 81920.
        int size = getMaxTilingRqSize() / 128;
        // The upper bound is six times the derived default: 4000 gives 24000. The largest size,
        // 81920, gives 491520, which stays far inside the int range.
        return readIntInRange("ScanCacheSize", size, 1, size * 6);
    }

    public static int getApCacheMaxSize() {
        // The AP, cell, NMR and venue caches all use bounds 0 to 10000 with default 50. The remote
        // cache below uses 60.
        return readIntInRange("APCacheMaxSize", 50, 0, 10000);
    }

    public static int getCellCacheMaxSize() {
        return readIntInRange("CellCacheMaxSize", 50, 0, 10000);
    }

    public static int getNmrCacheMaxSize() {
        return readIntInRange("NMRCacheMaxSize", 50, 0, 10000);
    }

    public static int getVenueCacheMaxSize() {
        return readIntInRange("VenueCacheMaxSize", 50, 0, 10000);
    }

    public static int getRemoteCacheMaxSize() {
        return readIntInRange("RemoteCacheMaxSize", 60, 0, 10000);
    }

    public static int getMaxOpenedFiles() {
        // Range 1 to 1024 with default 81.
        return readIntInRange("MaxOpenedFiles", 81, 1, 1024);
    }

    public static int getMinHttpRqSizeToCompress() {
        // Range 0 to 1048576 with default 1024.
        return readIntInRange("MinHttpRqSizeToCompress", 1024, 0, 1048576);
    }

    public static int getMacBlacklistMaxSize() {
        // The MAC, cell and NMR blacklist sizes share bounds 0 to 10000 and default 256.
        return readIntInRange("MACBlacklistMaxSize", 256, 0, 10000);
    }

    public static int getCellBlacklistMaxSize() {
        return readIntInRange("CellBlacklistMaxSize", 256, 0, 10000);
    }

    public static int getNmrBlacklistSize() {
        return readIntInRange("NMRBlacklistSize", 256, 0, 10000);
    }

    public static boolean isBackgroundDataCollectionEnabled() {
        // Boolean settings from here on pass only a setting name and a default through
        // readBoolean. The ones that also name a property key use readBooleanWithKey.
        return readBoolean("BackgroundDataCollectionEnabled", true);
    }

    public static boolean isDisableWifiIfConnected() {
        return readBoolean("DisableWifiIfConnected", true);
    }

    public static boolean isOverrideWifiConnected() {
        return readBoolean("OverrideWifiConnected", false);
    }

    public static boolean isOverridePowerSource() {
        return readBoolean("OverridePowerSource", false);
    }

    public static boolean isPermissiveModeEnabled() {
        return readBoolean("PermissiveModeEnabled", false);
    }

    public static boolean isEmergencyModeEnabled() {
        return readBoolean("EmergencyModeEnabled", false);
    }

    public static boolean isPowerSavingEnabled() {
        return readBoolean("PowerSavingEnabled", false);
    }

    public static boolean isPassiveScanCollectionEnabled() {
        // Idle scans go to the scan cache unless this is turned off.
        return readBoolean("PassiveScanCollectionEnabled", true);
    }

    public static boolean isLastCellCachingEnabled() {
        return readBoolean("EnableLastCellCaching", false);
    }

    public static boolean isWifiLocationEnabled() {
        return readBoolean("WifiLocationEnabled", true);
    }

    public static boolean isGpsLocationEnabled() {
        return readBoolean("GpsLocationEnabled", true);
    }

    public static boolean isCellLocationEnabled() {
        return readBoolean("CellLocationEnabled", true);
    }

    public static boolean isMockLocationEnabled() {
        return readBoolean("MockLocationEnabled", false);
    }

    public static boolean isWifiForceEnabled() {
        return readBoolean("ForceEnableWifi", false);
    }

    public static boolean isWifiForceEnabledForEmergency() {
        return readBoolean("ForceEnableWifiForEmergency", false);
    }

    public static boolean isWifiForceEnabledForLegacy() {
        return readBoolean("ForceEnableWifiForLegacy", false);
    }

    public static boolean isGnssMeasurementLogEnabled() {
        return readBoolean("GnssMeasurementLogEnabled", false);
    }

    public static boolean isGnssStatusLogEnabled() {
        return readBoolean("GnssStatusLogEnabled", false);
    }

    public static boolean isReplayModeEnabled() {
        return readBoolean("ReplayModeEnabled", false);
    }

    public static boolean isMockGpsTrusted() {
        return readBoolean("MockGpsTrusted", false);
    }

    public static boolean isVirtualApCollapsingEnabled() {
        return readBoolean("VirtualApCollapsingEnabled", true);
    }

    public static boolean isOutlierFilterEnabled() {
        return readBoolean("OutlierFilterEnabled", true);
    }

    public static boolean isGpsSmoothingEnabled() {
        return readBoolean("GpsSmoothingEnabled", false);
    }

    public static boolean isLocationSmoothingEnabled() {
        return readBoolean("LocationSmoothingEnabled", true);
    }

    public static boolean isBaroExtrapolationConfigOverridden() {
        return readBoolean("OverrideBaroExtrapolationConfig", true);
    }

    public static boolean isCustomNetworkSupportEnabled() {
        return readBoolean("EnableCustomNetworkSupport", false);
    }

    public static boolean isCustomLocationProviderSettingsEnabled() {
        return readBoolean("EnableCustomLocationProviderSettings", false);
    }

    public static boolean isWifiConnected() {
        return readBoolean("WifiConnected", false);
    }

    public static boolean isCellOnlyLocationAllowed() {
        return readBoolean("CellOnlyLocationAllowed", true);
    }

    public static boolean isServerInfoLogEnabled() {
        return readBoolean("ServerInfoLogEnabled", false);
    }

    public static boolean isUserApLookupEnabled() {
        return readBoolean("UserApLookupEnabled", true);
    }

    public static boolean isWpsUserApOnly() {
        return readBoolean("WpsUserApOnly", false);
    }

    public static boolean isCentralApLookupEnabled() {
        return readBoolean("CentralApLookupEnabled", true);
    }

    public static boolean isLacMatchEnabled() {
        return readBoolean("LacMatchEnabled", false);
    }

    public static boolean isLteBandExceptionEnabled() {
        return readBoolean("EnableLteBandException", false);
    }

    public static boolean isLegacyAlarmSchedulerEnforced() {
        return readBoolean("EnforceLegacyAlarmScheduler", false);
    }

    public static boolean isCellMatchEnabled() {
        return readBoolean("CellMatchEnabled", true);
    }

    public static boolean isApOnlyMatchEnabled() {
        return readBoolean("ApOnlyMatchEnabled", false);
    }

    public static boolean isPartialCellMatchEnabled() {
        return readBoolean("PartialCellMatchEnabled", false);
    }

    public static boolean isNativeApTimestampUsed() {
        return readBoolean("UseNativeApTimestamp", false);
    }

    public static boolean isNativeCellTimestampUsed() {
        // Two-key form with the property key "xps.cell.native_timestamp". Each of the following
        // cell flags names its own "xps.cell" property key.
        return readBooleanWithKey("UseNativeCellTimestamp", "xps.cell.native_timestamp", true);
    }

    public static boolean isCdmaEnabled() {
        // The default is the build-time BuildConfig.CDMA_ENABLED rather than a literal, so the
        // fallback differs between builds.
        return readBooleanWithKey("CdmaEnabled", "xps.cell.cdma", BuildConfig.CDMA_ENABLED);
    }

    public static boolean isCellLocationUpdateEnabled() {
        return readBooleanWithKey("EnableCellLocationUpdate", "xps.cell.update_location", false);
    }

    public static boolean isCellInfoUpdateEnabled() {
        return readBooleanWithKey("EnableCellInfoUpdate", "xps.cell.update_info", true);
    }

    public static boolean isCellTimingAdvanceUsed() {
        return readBooleanWithKey("UseCellTimingAdvance", "xps.cell.timing_advance", true);
    }

    public static boolean isIndoorDeterminationEnabled() {
        return readBoolean("IndoorDeterminationEnabled", false);
    }

    public static boolean isGpsHiddenFromAppOps() {
        return readBooleanWithKey("GpsHideFromAppOps", "xps.gps.hide_from_app_ops", true);
    }

    public static boolean isEcidPositioningEnhancementsEnabled() {
        return readBoolean("EcidPositioningEnhancementsEnabled", true);
    }

    public static boolean isPoorRemoteCacheMatchEnabled() {
        return readBoolean("PoorRemoteCacheMatchEnabled", true);
    }

    public static boolean isLogEnabled() {
        // LogEnabled and EventLogEnabled take the property keys "xps.log" and "xps.elog", and both
        // default to false.
        return readBooleanWithKey("LogEnabled", "xps.log", false);
    }

    public static boolean isEventLogEnabled() {
        return readBooleanWithKey("EventLogEnabled", "xps.elog", false);
    }

    public static boolean isXpsInternalLogEnabled() {
        return readBoolean("XpsInternalLogEnabled", false);
    }

    public static boolean isInternalLogEnabled() {
        return readBoolean("InternalLogEnabled", false);
    }

    public static boolean isWpsConfigLogEnabled() {
        return readBoolean("WpsConfigLogEnabled", true);
    }

    public static boolean isGpsStatusLogEnabled() {
        return readBoolean("GpsStatusLogEnabled", false);
    }

    public static boolean isSignalCountInLocationExtrasEnabled() {
        return readBoolean("EnableSignalCountInLocationExtras", false);
    }

    public static String getHttpClientType() {
        // Default "apache".
        return readString("HttpClientType", "apache");
    }

    public static String getNetworkProviderName() {
        return readString("NetworkProviderName", "network");
    }

    public static String getLteBandMethodName() {
        return readString("LteBandMethodName", "getLteBand");
    }

    public static String getLteBandClassName() {
        return readString("LteBandClassName", "android.telephony.NwLocationSupport");
    }

    public static String getWakeLockType() {
        return readString("WakeLockType", "partial");
    }

    public static String getPowerSource() {
        // The default is the toString of PowerStatus.PowerSource.UNKNOWN, not a literal.
        return readString("PowerSource", PowerStatus.PowerSource.UNKNOWN.toString());
    }

    public static String getRealmOverride() {
        // The default passed is null rather than a string.
        return readString("RealmOverride", null);
    }

    public static String getLogType() {
        // The log type, file paths and level each pair a setting name with an "xps.log" or
        // "xps.elog" property key.
        return readStringWithKey("LogType", "xps.log.type", "BUILT_IN");
    }

    public static String getLogFilePath() {
        return readStringWithKey("LogFilePath", "xps.log.path", "wpslog.txt");
    }

    public static String getEventLogFilePath() {
        return readStringWithKey("EventLogFilePath", "xps.elog.path", "wpslog.json");
    }

    public static String getLogLevel() {
        return readStringWithKey("LogLevel", "xps.log.level", "DEBUG");
    }

    public static String getLocalFiles() {
        // Comma-separated paths of the positioning files searched for local determination; empty
        // opens none.
        return readString("LocalFiles", "");
    }

    public static String getNtpServerUrl() {
        return readString("NtpServerUrl", "");
    }

    /**
     * The typed range readers hand the key, default and bounds unchanged to the store. How it
     * resolves a missing or out-of-range value depends on Settings2.
     */
    protected static double readDoubleInRange(String key, double defaultValue, double min, double max) {
        return store.getDouble(key, defaultValue, min, max);
    }

    protected static float readFloatInRange(String key, float defaultValue, float min, float max) {
        return store.getFloat(key, defaultValue, min, max);
    }

    /**
     * The int and long readers call getIntInRange and getLongInRange, while the double and float
     * readers call getDouble and getFloat, all with the same argument order.
     */
    protected static int readIntInRange(String key, int defaultValue, int min, int max) {
        return store.getIntInRange(key, defaultValue, min, max);
    }

    protected static long readLongInRange(String key, long defaultValue, long min, long max) {
        return store.getLongInRange(key, defaultValue, min, max);
    }

    /**
     * The only unbounded numeric read. MaxFailedScanTime and NtpTimeout use it.
     */
    protected static long readLong(String key, long defaultValue) {
        return store.getLong(key, defaultValue);
    }

    /**
     * The single-key readBoolean forwards here with an empty property key, and readString does the
     * same for strings.
     */
    protected static boolean readBooleanWithKey(String key, String propertyKey, boolean defaultValue) {
        return store.getBoolean(key, propertyKey, defaultValue);
    }

    protected static boolean readBoolean(String key, boolean defaultValue) {
        return readBooleanWithKey(key, "", defaultValue);
    }

    protected static String readStringWithKey(String key, String propertyKey, String defaultValue) {
        return store.getString(key, propertyKey, defaultValue);
    }

    protected static String readString(String key, String defaultValue) {
        return readStringWithKey(key, "", defaultValue);
    }

    public static void registerListener(Context2 context) {
        // The only action is store.init with the given context and BuildConfig.SETTINGS_SOURCE,
        // the same store object every getter reads.
        store.init(context, BuildConfig.SETTINGS_SOURCE);
    }

    public static Pair<Integer, Integer> getLteOverrideMccMnc() {
        // Two separate bounded reads are boxed into a Pair, MCC first. The defaults 440 and 0 each
        // lie within 0 to 999.
        return Pair.of(Integer.valueOf(readIntInRange("LteOverrideMcc", 440, 0, 999)), Integer.valueOf(readIntInRange("LteOverrideMnc", 0, 0, 999)));
    }

    public static Pair<Integer, Integer> getLteExceptionMccMnc() {
        // Same shape as the override pair, with defaults 440 and 20.
        return Pair.of(Integer.valueOf(readIntInRange("LteExceptionMcc", 440, 0, 999)), Integer.valueOf(readIntInRange("LteExceptionMnc", 20, 0, 999)));
    }

    public static int getLteExceptionBand() {
        // Range 1 to 99 with default 3.
        return readIntInRange("LteExceptionBand", 3, 1, 99);
    }

    public static boolean isNetworkInBackgroundAllowed() {
        // Short-circuits: off Android, below API 21 or with an unknown SDK, the result is true
        // without reading the key. Otherwise the key decides. For example, SDK 19 gives true, and
        // SDK 23 with the flag false gives false.
        return !isAndroidApi21OrLater() || readBoolean("ForceNetworkInBackground", false);
    }

    public static boolean isNetworkSchedulingForced() {
        // The mirror case: off Android or below API 21 the result is false without reading the
        // key. On API 21 or later it is ForceNetworkScheduling.
        return isAndroidApi21OrLater() && readBoolean("ForceNetworkScheduling", false);
    }

    public static Map<String, ?> getAllSettings() {
        // Returns whatever the store's getAll yields, keyed by setting name.
        return store.getAll();
    }

    private static boolean isAndroidPlatform() {
        // Calling equals on the constant yields false instead of throwing when the platform is
        // null.
        return "android".equals(deviceInfo.getPlatform());
    }

    // Returns -1 when the SDK level is unknown
    private static int getSdkVersion() {
        Integer sdkInt = deviceInfo.getSdkInt();
        // The null check comes before intValue, so an absent SDK level does not throw when
        // unboxed.
        return sdkInt != null ? sdkInt.intValue() : -1;
    }

    public static boolean isAndroidApi21OrLater() {
        // An unknown SDK maps to -1, which fails the >= 21 test, so an unknown level counts as
        // before 21.
        return isAndroidPlatform() && getSdkVersion() >= 21;
    }

    public static int getLocationApiRevision() {
        // Range 1 to 99 with default 2.
        return readIntInRange("LocationApiRevision", 2, 1, 99);
    }

    public static int getDefaultMockGpsNsat() {
        // Default 6 within 0 to 99. This is separate from DefaultXpsNsat, whose default is 1.
        return readIntInRange("DefaultMockGpsNsat", 6, 0, 99);
    }
}
