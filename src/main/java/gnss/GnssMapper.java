/*
 * Turns Android satellite data into nested string-keyed maps for telemetry: a
 * GnssMeasurementsEvent through measurementsToMap, a GnssStatus through gnssStatusToMap and a
 * legacy GpsStatus through gpsStatusToMap. Each public entry builds a body with the inherited
 * toMap and entry helpers and wraps it with timedEntry under its own key. Single items go through
 * the measurementConverter and satelliteConverter Mapper instances or through satelliteToMap and
 * clockToMap, and small name helpers turn platform integer codes into strings. Fields that only
 * some releases or receivers provide are read only after an SDK_INT check and the matching
 * has-method, so the maps leave those keys out rather than hold placeholders.
 */
package gnss;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.os.Build;

import app.diagnostics.MapHelpers;
import app.time.Timestamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GnssMapper extends MapHelpers {

  /**
   * Maps the tri-state multipath code to a Boolean: DETECTED gives true, NOT_DETECTED gives false,
   * and any other value, including the unknown code, gives null.
   */
  private static Boolean parseMultipathIndicator(int multipathIndicator) {
    switch (multipathIndicator) {
      case GnssMeasurement.MULTIPATH_INDICATOR_DETECTED:
        return true;
      case GnssMeasurement.MULTIPATH_INDICATOR_NOT_DETECTED:
        return false;
    }
    return null; // unknown
  }

  /**
   * Converts one legacy GpsSatellite into a flat map of its PRN, azimuth, elevation, signal and
   * fix flags; a null satellite gives null instead of a map.
   */
  private static final Mapper<GpsSatellite> satelliteConverter = new Mapper<GpsSatellite>() {
    @Override
    public Map<String, Object> map(final GpsSatellite value, final Long elapsedMs,
      final Timestamp timestamp) {
      if (value == null) {
        return null;
      }

      return toMap(entry("prn", value.getPrn()), entry("azimuth", value.getAzimuth()), entry(
        "elevation", value.getElevation()), entry("snr", value.getSnr()), entry("usedInFix",
        value.usedInFix()), entry("hasEphemeris", value.hasEphemeris()), entry("hasAlmanac",
        value.hasAlmanac()));
    }
  };

  /**
   * Converts one GnssMeasurement into a map where the keys that are always present are put first
   * and optional keys follow only when the measurement reports them; a null measurement gives
   * null.
   */
  private static final Mapper<GnssMeasurement> measurementConverter = new Mapper<GnssMeasurement>() {
    @Override
    public Map<String, Object> map(final GnssMeasurement value, final Long elapsedMs,
      final Timestamp timestamp) {

      if (value == null) {
        return null;
      }

      // Read once, so every version check in this call compares against the same running SDK
      // level.
      final int version = Build.VERSION.SDK_INT;

      final Map<String, Object> mapping = newMap();

      mapping.put("svId", value.getSvid());
      mapping.put("constellationType", constellationName(value.getConstellationType()));
      mapping.put("timeOffset", value.getTimeOffsetNanos());
      mapping.put("receivedSvTime", value.getReceivedSvTimeNanos());
      mapping.put("receivedSvTimeUncertainty", value.getReceivedSvTimeUncertaintyNanos());
      mapping.put("state", stateFlags(value.getState()));
      mapping.put("pseudoRangeRate", value.getPseudorangeRateMetersPerSecond());
      mapping.put("pseudoRangeRateUncertainty",
          value.getPseudorangeRateUncertaintyMetersPerSecond());
      mapping.put("accumulatedDeltaRange", value.getAccumulatedDeltaRangeMeters());
      mapping.put("accumulatedDeltaRangeUncertainty",
          value.getAccumulatedDeltaRangeUncertaintyMeters());
      // Stored as a single name rather than a list of flags, so a state combining several ADR bits
      // comes out as UNKNOWN.
      mapping.put("accumulatedDeltaRangeState",
          accumulatedDeltaRangeStateName(value.getAccumulatedDeltaRangeState()));

      // Code type is read only on Q and later; on older releases the codeType key is absent. The
      // newer getters sit in their own small classes and are reached only behind these checks.
      if (version >= Build.VERSION_CODES.Q) {
        if (CodeTypeAvailability.hasCodeType(value)) {
          mapping.put("codeType", CodeTypeReader.getCodeType(value));
        }
      }

      // Each carrier field depends on its own has-method, so any subset of these four keys may
      // appear.
      if (value.hasCarrierCycles()) {
        mapping.put("carrierCycles", value.getCarrierCycles());
      }

      if (value.hasCarrierFrequencyHz()) {
        mapping.put("carrierFrequency", value.getCarrierFrequencyHz());
      }

      if (value.hasCarrierPhase()) {
        mapping.put("carrierPhase", value.getCarrierPhase());
      }

      if (value.hasCarrierPhaseUncertainty()) {
        mapping.put("carrierPhaseUncertainty", value.getCarrierPhaseUncertainty());
      }

      if (value.hasSnrInDb()) {
        mapping.put("snr", value.getSnrInDb());
      }

      // Written with no has-check, unlike snr above, so cn0 is present in every measurement map.
      mapping.put("cn0", value.getCn0DbHz());

      // Baseband C/N0 and both inter-signal bias fields need R or later, each behind its own
      // availability check, so the bias key can appear without its uncertainty key and the other
      // way round.
      if (version >= Build.VERSION_CODES.R) {
        if (BasebandCn0Availability.hasBasebandCn0(value)) {
          mapping.put("basebandCn0", BasebandCn0Reader.getBasebandCn0(value));
        }

        if (FullInterSignalBiasAvailability.hasFullInterSignalBias(value)) {
          mapping.put("fullInterSignalBias",
              FullInterSignalBiasReader.getFullInterSignalBias(value));
        }

        if (FullInterSignalBiasUncertaintyAvailability.hasFullInterSignalBiasUncertainty(value)) {
          mapping
              .put(
                  "fullInterSignalBiasUncertainty",
                  FullInterSignalBiasUncertaintyReader.getFullInterSignalBiasUncertainty(value));
        }
      }

      // Gated on O; even there a receiver that reports no gain control level leaves this key out.
      if (version >= Build.VERSION_CODES.O) {
        if (AutomaticGainControlAvailability.hasAutomaticGainControlLevel(value)) {
          mapping.put("automaticGainControlLevel",
              AutomaticGainControlReader.getAutomaticGainControlLevel(value));
        }
      }

      // The key is put for every measurement, with a null value whenever parseMultipathIndicator
      // returns null.
      mapping.put("multipathIndicator", parseMultipathIndicator(value.getMultipathIndicator()));

      return mapping;
    }
  };

  /**
   * Tests each listed state bit on its own and appends its name, so the list follows the order of
   * the checks, not bit order: a state with TOW_DECODED and CODE_LOCK set gives [CODE_LOCK,
   * TOW_DECODED]. A zero state gives an empty list, and set bits not tested here add nothing.
   */
  private static List<String> stateFlags(final int state) {
    List<String> result = new ArrayList<>();
    if ((state & GnssMeasurement.STATE_CODE_LOCK) > 0) {
      result.add("CODE_LOCK");
    }
    if ((state & GnssMeasurement.STATE_GAL_E1BC_CODE_LOCK) > 0) {
      result.add("GAL_E1BC_CODE_LOCK");
    }
    if ((state & GnssMeasurement.STATE_GAL_E1B_PAGE_SYNC) > 0) {
      result.add("GAL_E1B_PAGE_SYNC");
    }
    if ((state & GnssMeasurement.STATE_GAL_E1C_2ND_CODE_LOCK) > 0) {
      result.add("GAL_E1C_2ND_CODE_LOCK");
    }
    if ((state & GnssMeasurement.STATE_GLO_STRING_SYNC) > 0) {
      result.add("GLO_STRING_SYNC");
    }
    if ((state & GnssMeasurement.STATE_GLO_TOD_DECODED) > 0) {
      result.add("GLO_TOD_DECODED");
    }
    if ((state & GnssMeasurement.STATE_GLO_TOD_KNOWN) > 0) {
      result.add("GLO_TOD_KNOWN");
    }
    if ((state & GnssMeasurement.STATE_MSEC_AMBIGUOUS) > 0) {
      result.add("MSEC_AMBIGUOUS");
    }
    if ((state & GnssMeasurement.STATE_SBAS_SYNC) > 0) {
      result.add("SBAS_SYNC");
    }
    if ((state & GnssMeasurement.STATE_SUBFRAME_SYNC) > 0) {
      result.add("SUBFRAME_SYNC");
    }
    if ((state & GnssMeasurement.STATE_SYMBOL_SYNC) > 0) {
      result.add("SYMBOL_SYNC");
    }
    if ((state & GnssMeasurement.STATE_TOW_DECODED) > 0) {
      result.add("TOW_DECODED");
    }
    if ((state & GnssMeasurement.STATE_TOW_KNOWN) > 0) {
      result.add("TOW_KNOWN");
    }
    return result;
  }

  /**
   * Builds the clock part of a measurements event: time and the hardware clock discontinuity count
   * are always present, every other field only when its has-method says it is valid. The reference
   * fields used for inter-signal bias are read only on R and later, through the Reference*
   * helpers.
   */
  private static Map<String, ?> clockToMap(final GnssClock gnssClock) {

    final Map<String, Object> mapping = newMap();

    mapping.put("time", gnssClock.getTimeNanos());

    if (gnssClock.hasTimeUncertaintyNanos()) {
      mapping.put("timeUncertainty", gnssClock.getTimeUncertaintyNanos());
    }

    if (gnssClock.hasLeapSecond()) {
      mapping.put("leapSecond", gnssClock.getLeapSecond());
    }

    if (gnssClock.hasBiasNanos()) {
      mapping.put("bias", gnssClock.getBiasNanos());
    }

    if (gnssClock.hasBiasUncertaintyNanos()) {
      mapping.put("biasUncertainty", gnssClock.getBiasUncertaintyNanos());
    }

    if (gnssClock.hasFullBiasNanos()) {
      mapping.put("fullBias", gnssClock.getFullBiasNanos());
    }

    if (gnssClock.hasDriftNanosPerSecond()) {
      mapping.put("drift", gnssClock.getDriftNanosPerSecond());
    }

    if (gnssClock.hasDriftUncertaintyNanosPerSecond()) {
      mapping.put("driftUncertainty", gnssClock.getDriftUncertaintyNanosPerSecond());
    }

    mapping.put("hardwareClockDiscontinuityCount",
        gnssClock.getHardwareClockDiscontinuityCount());

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      if (ReferenceCarrierFrequencyAvailability.hasReferenceCarrierFrequency(gnssClock)) {
        mapping
            .put(
                "referenceCarrierFrequencyForIsb",
                ReferenceCarrierFrequencyReader.getReferenceCarrierFrequency(gnssClock));
      }

      if (ReferenceCodeTypeAvailability.hasReferenceCodeType(gnssClock)) {
        mapping.put("referenceCodeTypeForIsb",
            ReferenceCodeTypeReader.getReferenceCodeType(gnssClock));
      }

      if (ReferenceConstellationAvailability.hasReferenceConstellationType(gnssClock)) {
        mapping.put("referenceConstellationTypeForIsb", ReferenceConstellationReader
            .getReferenceConstellationType(gnssClock));
      }
    }
    return mapping;
  }

  /**
   * Compares the whole ADR state value against single flags, so only a value equal to exactly one
   * listed flag gets its name; zero, or a combination such as VALID with CYCLE_SLIP, gives
   * UNKNOWN.
   */
  private static String accumulatedDeltaRangeStateName(final int state) {

    switch (state) {

      case GnssMeasurement.ADR_STATE_VALID:
        return "VALID";
      case GnssMeasurement.ADR_STATE_RESET:
        return "RESET";
      case GnssMeasurement.ADR_STATE_CYCLE_SLIP:
        return "CYCLE_SLIP";
      case GnssMeasurement.ADR_STATE_HALF_CYCLE_REPORTED:
        return "HALF_CYCLE_REPORTED";
      case GnssMeasurement.ADR_STATE_HALF_CYCLE_RESOLVED:
        return "HALF_CYCLE_RESOLVED";
    }

    return "UNKNOWN";
  }

  /**
   * Lower-case name for a GnssStatus constellation code, shared by measurement and status maps;
   * codes not listed, including the unknown constellation, give unknown.
   */
  private static String constellationName(final int constellationType) {
    switch (constellationType) {
      case GnssStatus.CONSTELLATION_BEIDOU:
        return "beidou";
      case GnssStatus.CONSTELLATION_GALILEO:
        return "galileo";
      case GnssStatus.CONSTELLATION_GLONASS:
        return "glonass";
      case GnssStatus.CONSTELLATION_GPS:
        return "gps";
      case GnssStatus.CONSTELLATION_IRNSS:
        return "irnss";
      case GnssStatus.CONSTELLATION_QZSS:
        return "qzss";
      case GnssStatus.CONSTELLATION_SBAS:
        return "sbas";
    }

    return "unknown";
  }

  /**
   * Combines the event's clock map and the converted measurements into one body, published under
   * gnssMeasurements.
   */
  public static Map<String, ?> measurementsToMap(final GnssMeasurementsEvent event) {

    final Collection<GnssMeasurement> measurements = event.getMeasurements();

    final GnssClock clock = event.getClock();

    return timedEntry("gnssMeasurements", toMap(entry("clock", clockToMap(clock)),
        entry("measurements", mapCollection(measurements, measurementConverter))));
  }

  /**
   * Buckets each satellite's map by its constellation code, and satellites keep their index order
   * inside a bucket. For indexes 0 GPS, 1 GLONASS and 2 GPS, the result holds GPS with the maps
   * for 0 and 2 and GLONASS with the map for 1. A status with no satellites gives an empty map.
   */
  private static Map<Integer, List<Map<String, ?>>> groupByConstellation(final GnssStatus status) {
    final Map<Integer, List<Map<String, ?>>> constellations = new HashMap<>();

    for (int i = 0; i < status.getSatelliteCount(); i++) {
      final Map<String, ?> satelliteData = satelliteToMap(status, i);

      final int constellation = status.getConstellationType(i);
      // The first satellite of a constellation creates and stores that constellation's list; later
      // ones append to it.
      List<Map<String, ?>> existing = constellations.get(constellation);
      if (existing == null) {
        existing = new ArrayList<>();
        constellations.put(constellation, existing);
      }
      existing.add(satelliteData);
    }
    return constellations;
  }

  /**
   * Maps the satellite at one index of the status. Carrier frequency needs O and baseband C/N0
   * needs R, and each is added only when the status reports it for that index.
   */
  private static Map<String, ?> satelliteToMap(final GnssStatus status, final int index) {
    final Map<String, Object> entry = newMap();

    int version = Build.VERSION.SDK_INT;

    entry.put("svId", status.getSvid(index));
    entry.put("azimuth", status.getAzimuthDegrees(index));
    entry.put("elevation", status.getElevationDegrees(index));
    entry.put("cn0", status.getCn0DbHz(index));
    entry.put("hasEphemerisData", status.hasEphemerisData(index));
    entry.put("hasAlmanacData", status.hasAlmanacData(index));

    if (version >= Build.VERSION_CODES.O) {
      if (StatusCarrierFrequencyAvailability.hasCarrierFrequency(status, index)) {
        entry.put("carrierFrequency", StatusCarrierFrequencyReader.getCarrierFrequency(status, index));
      }
    }
    if (version >= Build.VERSION_CODES.R) {
      if (StatusBasebandCn0Availability.hasBasebandCn0(status, index)) {
        entry.put("basebandCn0", StatusBasebandCn0Reader.getBasebandCn0(status, index));
      }
    }

    return entry;
  }

  /**
   * Legacy status: time to first fix plus the satellite list, with getMaxSatellites passed to
   * mapIterable together with the iterable.
   */
  public static Map<String, ?> gpsStatusToMap(final GpsStatus status) {
    return timedEntry("gpsStatus", toMap(entry("ttff", status.getTimeToFirstFix()),
        entry("satellites", mapIterable(status.getSatellites(), status.getMaxSatellites(),
            satelliteConverter))));
  }

  /**
   * Emits one entry per constellation present, each holding its name and that constellation's
   * satellite maps.
   */
  public static Map<String, ?> gnssStatusToMap(final GnssStatus status) {
    final Map<Integer, List<Map<String, ?>>> constellations = groupByConstellation(status);

    final List<Map<String, ?>> extracted = new ArrayList<>();

    // Iterates a HashMap, so the order of constellations in the output is not defined and may
    // differ between calls.
    for (final Integer key : constellations.keySet()) {
      extracted.add(toMap(entry("type", constellationName(key)), entry("satellites",
          constellations.get(key))));
    }

    return timedEntry("gnssStatus", toMap(entry("constellations", extracted)));
  }
}
