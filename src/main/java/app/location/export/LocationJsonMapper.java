package app.location.export;

import app.app.geo.Pair;
import app.barometer.BarometricBias;
import app.barometer.BarometricReading;
import app.barometer.UpdateSettings;
import app.build.BuildInfo;
import app.clock.TimeSource;
import app.config2.LocationFix;
import app.config2.StreetAddress;
import app.diagnostics.MapHelpers;
import app.diagnostics.RecordMapper;
import app.server.ServerInfo;
import app.time.TimeFormat;
import app.time.Timestamp;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Builds map forms of fixes, barometer data and status records. Most optional values are written
 * only when their has-check passes, so absent data leaves the key out.
 */
public abstract class LocationJsonMapper extends RecordMapper {
	private static final MapHelpers.Mapper<LocationFix> locationMapper = new MapHelpers.Mapper<LocationFix>() {
		@Override
		public Map<String, Object> map(LocationFix o, Long time, Timestamp elapsed) {
			if (o == null) return null;
			Map<String, Object> m = MapHelpers.newMap();
			// Keys written below replace any key of the same name that putCommonFields has already
			// set.
			putCommonFields(o, m, time, elapsed);
			// This is null when the fix has no provider, and then no source key is written.
			String source = getSourceLabel(o);
			if (o.hasTime()) {
				m.put("timestamp", MapHelpers.formatTime(o.getTime()));
			}
			if (o.hasLatitude()) {
				m.put("latitude", o.getLatitude());
			}
			if (o.hasLongitude()) {
				m.put("longitude", o.getLongitude());
			}
			if (o.hasAccuracy()) {
				m.put("accuracy", o.getAccuracy());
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
			// The flag is only ever written as true. An unsmoothed fix has no smoothed key.
			if (o.isSmoothed()) {
				m.put("smoothed", true);
			}
			if (o.hasAltitude()) {
				m.put("altitude", o.getAltitude());
			}
			if (o.hasAltitudeError()) {
				m.put("altitudeError", o.getAltitudeError());
			}
			if (o.hasAgl()) {
				m.put("agl", o.getAgl());
			}
			if (o.hasAglError()) {
				m.put("aglError", o.getAglError());
			}
			if (o.hasSpeed()) {
				m.put("speed", o.getSpeed());
			}
			if (o.hasSpeedError()) {
				m.put("speedError", o.getSpeedError());
			}
			if (o.hasBearing()) {
				m.put("bearing", o.getBearing());
			}
			if (o.hasBearingError()) {
				m.put("bearingError", o.getBearingError());
			}
			if (o.hasRemoteLookup()) {
				m.put("remoteLookup", MapHelpers.describe(o.getRemoteLookup()));
			}
			if (o.hasTimeZone()) {
				m.put("timezone", MapHelpers.describe(o.getTimeZone()));
			}
			if (o.hasStreetAddress()) {
				m.put("streetAddress", formatStreetAddress(o.getStreetAddress()));
			}
			if (o.hasVenue()) {
				m.put("venue", MapHelpers.describe(o.getVenue()));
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

	private static final MapHelpers.Mapper<BarometricReading> barometricReadingMapper = new MapHelpers.Mapper<BarometricReading>() {
		@Override
		public Map<String, Object> map(BarometricReading o, Long time, Timestamp elapsed) {
			if (o == null) return null;
			Map<String, Object> m = MapHelpers.newMap();
			putCommonFields(o, m, time, elapsed);
			m.put("pressure", o.pressure);
			m.put("uncertainty", o.uncertainty);
			return m;
		}
	};

	public static String formatStreetAddress(StreetAddress address) {
		if (address == null) return null;
		// Newlines become spaces so the address fits on one line. For example, "1 Main
		// St\nSpringfield" becomes "1 Main St Springfield".
		return address.toString().replace('\n', ' ');
	}

	/** Provider name, followed by "_" and its variant when one is set. */
	public static String getSourceLabel(LocationFix location) {
		// A fix without a provider gets no label, even if a variant is set.
		if (!location.hasProvider()) return null;
		if (!location.hasProviderVariant()) return location.getProvider();
		// For example, provider "gps" with variant "fused" gives "gps_fused".
		return String.format("%s_%s", location.getProvider(), location.getProviderVariant());
	}

	public static Map<String, ?> timeInfo(TimeSource timeSource, Long gpsTime) {
		// One clock reading serves both as the system time and as the base for the GPS delta, so
		// the two values match.
		long currentTimeMillis = System.currentTimeMillis();
		return MapHelpers.wrapEntries("timeInfo", MapHelpers.entry("system", currentTimeMillis),
				MapHelpers.nonNullEntry("ntp", ntpTimeInfo(timeSource)),
				MapHelpers.nonNullEntry("gps", gpsTimeInfo(gpsTime, currentTimeMillis)));
	}

	private static Map<String, Object> gpsTimeInfo(Long gpsTime, long systemTime) {
		if (gpsTime == null) return null;
		// The delta is the GPS time minus the system time, so it is positive when GPS is ahead.
		// For example, 1000500 - 1000000 gives 500 ms.
		return MapHelpers.toMap(MapHelpers.entry("time", gpsTime),
				MapHelpers.entry("timestamp", MapHelpers.formatTime(gpsTime)),
				MapHelpers.entry("delta", TimeFormat.formatDelta(gpsTime - systemTime)));
	}

	public static Map<String, ?> serverInfo(ServerInfo info) {
		// info is dereferenced without a check, so a null argument throws NullPointerException.
		return MapHelpers.wrapEntries("serverInfo", MapHelpers.entry("endpoint", info.endpoint),
				MapHelpers.entry("status", info.status),
				MapHelpers.nonNullEntry("serverVersion", info.serverVersion),
				MapHelpers.nonNullEntry("dbBeaconsVersion", info.dbBeaconsVersion),
				MapHelpers.nonNullEntry("dbBeaconsDate", info.dbBeaconsDate),
				MapHelpers.nonNullEntry("dbIPDate", info.dbIpDate),
				MapHelpers.nonNullEntry("dbCellRFDBDate", info.dbCellRfDbDate));
	}

	public static Map<String, ?> barometricBiasInfo(BarometricBias bias) {
		return MapHelpers.wrap("barometricBias", mapBarometricBias(bias));
	}

	public static Map<String, ?> barometricReadingInfo(BarometricReading reading) {
		return MapHelpers.wrap("barometricReading", mapBarometricReading(reading));
	}

	public static Map<String, ?> locationEvent(LocationFix location, String type) {
		return MapHelpers.toMap(MapHelpers.timestampEntry(), MapHelpers.entry("type", type),
				MapHelpers.entry("locations", Arrays.asList(mapLocation(location))));
	}

	public static Map<String, ?> currentTimeInfo(TimeSource timeSource) {
		// With no GPS time, gpsTimeInfo returns null for that entry.
		return timeInfo(timeSource, null);
	}

	@SafeVarargs
	public static Map<String, ?> apiCall(String name, Pair<String, ?>... args) {
		return MapHelpers.wrapEntries("apiCall", MapHelpers.entry("name", name),
				MapHelpers.entry("args", MapHelpers.toMap(args)));
	}

	public static Map<String, Object> mapBarometricBias(BarometricBias bias) {
		if (bias == null) return null;
		Map<String, Object> m = MapHelpers.toMap(MapHelpers.entry("value", bias.value),
				MapHelpers.entry("uncertainty", bias.uncertainty),
				MapHelpers.entry("uncertaintyRate", bias.uncertaintyRate),
				MapHelpers.entry("generation", bias.generation));
		UpdateSettings settings = bias.updateSettings;
		// Update settings are added to the same flat map only when present.
		if (settings != null) {
			MapHelpers.putEntries(m, MapHelpers.entry("interval", settings.interval),
					MapHelpers.entry("minInterval", settings.minInterval),
					MapHelpers.entry("distance", settings.distance),
					MapHelpers.entry("minDistance", settings.minDistance));
		}
		// Common fields are added with no time and no elapsed value.
		putCommonFields(bias, m, null, null);
		return m;
	}

	public static Map<String, Object> mapBarometricReading(BarometricReading reading) {
		return barometricReadingMapper.map(reading, null, null);
	}

	public static Map<String, Object> mapLocation(LocationFix location) {
		// Mapped with no time and no elapsed value.
		return locationMapper.map(location, null, null);
	}

	public static Collection<Map<String, Object>> mapBarometricReadings(Collection<BarometricReading> readings) {
		return MapHelpers.mapCollection(readings, barometricReadingMapper);
	}

	public static Map<String, ?> wpsInfo() {
		// debug is always reported as false.
		return MapHelpers.wrap("wpsInfo",
				MapHelpers.toMap(MapHelpers.entry("version", BuildInfo.version),
						MapHelpers.entry("protocolVersion", BuildInfo.protocolVersion),
						MapHelpers.entry("debug", Boolean.FALSE),
						MapHelpers.entry("internalLogEnabled", BuildInfo.internalLogEnabled)));
	}

	public static Collection<Map<String, Object>> mapLocations(Collection<LocationFix> locations) {
		return MapHelpers.mapCollection(locations, locationMapper);
	}

	/** NTP time is not reported; the entry is always left out. */
	private static Map<String, Object> ntpTimeInfo(TimeSource timeSource) {
		return null;
	}
}
