/*
 * Turns location fixes, barometric readings and biases, clock, server and build details into
 * string-keyed maps for diagnostic export. Two private mappers hold the field mapping for fixes
 * and readings. The public single-item methods call them with null time and elapsed arguments, and
 * the collection methods pass them to MapHelpers.mapCollection. The section builders wrap their
 * content with timedSection, timedEntry, or toMap plus timeEntry. Optional fields are added only
 * when the source object reports them as present, so an absent value leaves no key at all.
 */
package app.location.export;

import app.baro.BaroBias;
import app.baro.BaroReading;
import app.baro.UploadThreshold;
import app.config2.Address2;
import app.config2.LocationFix;
import app.diagnostics.MapHelpers;
import app.diagnostics.TelemetryMaps;
import app.geo.Pair;
import app.server.ServerInfo;
import app.session.TimeSample;
import app.time.Durations;
import app.time.Timestamp;
import build.BuildConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public abstract class LocationJsonMapper extends TelemetryMaps {
	/**
	 * A null fix maps to null. Otherwise the age keys from putAge come first, followed by one key
	 * for each field the fix reports as present. Several keys are renamed on the way: horizontal
	 * accuracy becomes "accuracy", heading becomes "bearing", the Address2 value becomes
	 * "remoteLookup", the place becomes "timezone" and the neighbour becomes "venue".
	 */
	private static final MapHelpers.Mapper<LocationFix> locationMapper = new MapHelpers.Mapper<LocationFix>() {
		@Override
		public Map<String, Object> map(LocationFix o, Long time, Timestamp elapsed) {
			if (o == null) return null;
			Map<String, Object> m = MapHelpers.newMap();
			// Keys written below replace any key of the same name that putAge has already
			// set.
			putAge(o, m, time, elapsed);
			// The label is null when the fix has no provider, and then the "source" key is left
			// out. For example, provider "gps" with variant "fused" gives "gps_fused".
			String source = getSourceLabel(o);
			if (o.hasFixTime()) {
				m.put("timestamp", MapHelpers.formatTimestamp(o.getFixTime()));
			}
			if (o.hasLatitude()) {
				m.put("latitude", o.getLatitude());
			}
			if (o.hasLongitude()) {
				m.put("longitude", o.getLongitude());
			}
			if (o.hasHorizontalAccuracy()) {
				m.put("accuracy", o.getHorizontalAccuracy());
			}
			if (o.hasSatelliteCount()) {
				m.put("nsat", o.getSatelliteCount());
			}
			if (o.hasApCount()) {
				m.put("nap", o.getApCount());
			}
			if (o.hasCellCount()) {
				m.put("ncell", o.getCellCount());
			}
			if (source != null) {
				m.put("source", source);
			}
			// Only a true value is written, so a fix that is not smoothed has no "smoothed" key
			// rather than false.
			if (o.isSmoothed()) {
				m.put("smoothed", true);
			}
			if (o.hasAltitude()) {
				m.put("altitude", o.getAltitude());
			}
			if (o.hasVerticalAccuracy()) {
				m.put("altitudeError", o.getVerticalAccuracy());
			}
			if (o.hasAgl()) {
				m.put("agl", o.getAgl());
			}
			if (o.hasAglAccuracy()) {
				m.put("aglError", o.getAglAccuracy());
			}
			if (o.hasSpeed()) {
				m.put("speed", o.getSpeed());
			}
			if (o.hasSpeedAccuracy()) {
				m.put("speedError", o.getSpeedAccuracy());
			}
			if (o.hasHeading()) {
				m.put("bearing", o.getHeading());
			}
			if (o.hasHeadingAccuracy()) {
				m.put("bearingError", o.getHeadingAccuracy());
			}
			if (o.hasAddress2()) {
				m.put("remoteLookup", MapHelpers.toStringOrNull(o.getAddress2()));
			}
			if (o.hasPlace()) {
				m.put("timezone", MapHelpers.toStringOrNull(o.getPlace()));
			}
			if (o.hasAddress()) {
				m.put("streetAddress", formatStreetAddress(o.getAddress()));
			}
			if (o.hasNeighbour()) {
				m.put("venue", MapHelpers.toStringOrNull(o.getNeighbour()));
			}
			if (o.hasDwell()) {
				m.put("dwell", o.getDwell());
			}
			if (o.hasExtras()) {
				m.put("extras", o.getExtras());
			}
			return m;
		}
	};

	/**
	 * A null reading maps to null. Pressure and uncertainty are always written after the age keys,
	 * with no presence checks.
	 */
	private static final MapHelpers.Mapper<BaroReading> barometricReadingMapper = new MapHelpers.Mapper<BaroReading>() {
		@Override
		public Map<String, Object> map(BaroReading o, Long time, Timestamp elapsed) {
			if (o == null) return null;
			Map<String, Object> m = MapHelpers.newMap();
			putAge(o, m, time, elapsed);
			m.put("pressure", o.pressure);
			m.put("uncertainty", o.uncertainty);
			return m;
		}
	};

	/**
	 * Each '\n' becomes a space, so "1 Main St\nSpringfield" gives "1 Main St Springfield". Other
	 * characters, including '\r', are kept.
	 */
	public static String formatStreetAddress(Address2 address) {
		if (address == null) return null;
		return address.toString().replace('\n', ' ');
	}

	/** Provider name, followed by "_" and its variant when one is set. */
	public static String getSourceLabel(LocationFix location) {
		// The location must be non-null. The mapper calls this only after its own null check.
		if (!location.hasProvider()) return null;
		if (!location.hasProviderVariant()) return location.getProvider();
		return String.format("%s_%s", location.getProvider(), location.getProviderVariant());
	}

	public static Map<String, ?> timeInfo(TimeSample timeSource, Long gpsTime) {
		// The clock is read once, and the same value is used both for "system" and as the base of
		// the GPS delta, so both refer to the same instant. The "ntp" entry is always dropped
		// because ntpTimeInfo returns null.
		long currentTimeMillis = System.currentTimeMillis();
		return MapHelpers.timedSection("timeInfo", MapHelpers.entry("system", currentTimeMillis),
				MapHelpers.nonNullEntry("ntp", ntpTimeInfo(timeSource)),
				MapHelpers.nonNullEntry("gps", gpsTimeInfo(gpsTime, currentTimeMillis)));
	}

	/**
	 * With no GPS time this returns null, so the "gps" entry is dropped. The delta is gpsTime
	 * minus system time and is positive when GPS is ahead; a GPS time 1500 ms later than the
	 * system clock formats a duration of 1500.
	 */
	private static Map<String, Object> gpsTimeInfo(Long gpsTime, long systemTime) {
		if (gpsTime == null) return null;
		return MapHelpers.toMap(MapHelpers.entry("time", gpsTime),
				MapHelpers.entry("timestamp", MapHelpers.formatTimestamp(gpsTime)),
				MapHelpers.entry("delta", Durations.format(gpsTime - systemTime)));
	}

	/**
	 * info must be non-null. Endpoint and status are always written, and each database and version
	 * field appears only when it is non-null.
	 */
	public static Map<String, ?> serverInfo(ServerInfo info) {
		return MapHelpers.timedSection("serverInfo", MapHelpers.entry("endpoint", info.endpoint),
				MapHelpers.entry("status", info.status),
				MapHelpers.nonNullEntry("serverVersion", info.serverVersion),
				MapHelpers.nonNullEntry("dbBeaconsVersion", info.dbBeaconsVersion),
				MapHelpers.nonNullEntry("dbBeaconsDate", info.dbBeaconsDate),
				MapHelpers.nonNullEntry("dbIPDate", info.dbIpDate),
				MapHelpers.nonNullEntry("dbCellRFDBDate", info.dbCellRfDbDate));
	}

	public static Map<String, ?> barometricBiasInfo(BaroBias bias) {
		return MapHelpers.timedEntry("barometricBias", mapBarometricBias(bias));
	}

	public static Map<String, ?> barometricReadingInfo(BaroReading reading) {
		return MapHelpers.timedEntry("barometricReading", mapBarometricReading(reading));
	}

	/**
	 * The fix is wrapped in a one-element list. A null fix gives a list that holds a single null.
	 */
	public static Map<String, ?> locationEvent(LocationFix location, String type) {
		return MapHelpers.toMap(MapHelpers.timeEntry(), MapHelpers.entry("type", type),
				MapHelpers.entry("locations", Arrays.asList(mapLocation(location))));
	}

	public static Map<String, ?> currentTimeInfo(TimeSample timeSource) {
		// A null GPS time leaves out the "gps" entry, so only the system time remains.
		return timeInfo(timeSource, null);
	}

	@SafeVarargs
	public static Map<String, ?> apiCall(String name, Pair<String, ?>... args) {
		return MapHelpers.timedSection("apiCall", MapHelpers.entry("name", name),
				MapHelpers.entry("args", MapHelpers.toMap(args)));
	}

	/**
	 * The four bias values are always written. Threshold settings are added only when config is
	 * present, and each one is added only when non-null. putAge runs last here, so any key it
	 * writes wins over the keys above, which is the reverse of the order in the location mapper.
	 */
	public static Map<String, Object> mapBarometricBias(BaroBias bias) {
		if (bias == null) return null;
		Map<String, Object> m = MapHelpers.toMap(MapHelpers.entry("value", bias.bias),
				MapHelpers.entry("uncertainty", bias.uncertainty),
				MapHelpers.entry("uncertaintyRate", bias.uncertaintyRate),
				MapHelpers.entry("generation", bias.generation));
		UploadThreshold settings = bias.config;
		if (settings != null) {
			MapHelpers.putNonNull(m, MapHelpers.entry("interval", settings.interval),
					MapHelpers.entry("minInterval", settings.minInterval),
					MapHelpers.entry("distance", settings.distance),
					MapHelpers.entry("minDistance", settings.minDistance));
		}
		putAge(bias, m, null, null);
		return m;
	}

	public static Map<String, Object> mapBarometricReading(BaroReading reading) {
		return barometricReadingMapper.map(reading, null, null);
	}

	public static Map<String, Object> mapLocation(LocationFix location) {
		return locationMapper.map(location, null, null);
	}

	public static Collection<Map<String, Object>> mapBarometricReadings(Collection<BaroReading> readings) {
		return MapHelpers.mapCollection(readings, barometricReadingMapper);
	}

	/**
	 * "debug" is always false whatever the build, while "internalLogEnabled" follows the build's
	 * logging flag.
	 */
	public static Map<String, ?> wpsInfo() {
		return MapHelpers.timedEntry("wpsInfo",
				MapHelpers.toMap(MapHelpers.entry("version", BuildConfig.VERSION),
						MapHelpers.entry("protocolVersion", BuildConfig.PROTOCOL_VERSION),
						MapHelpers.entry("debug", Boolean.FALSE),
						MapHelpers.entry("internalLogEnabled", BuildConfig.DEBUG_LOGGING)));
	}

	public static Collection<Map<String, Object>> mapLocations(Collection<LocationFix> locations) {
		return MapHelpers.mapCollection(locations, locationMapper);
	}

	/** NTP time is not reported; the entry is always left out. */
	private static Map<String, Object> ntpTimeInfo(TimeSample timeSource) {
		return null;
	}
}
