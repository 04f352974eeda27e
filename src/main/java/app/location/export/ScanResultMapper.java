/*
 * Turns nearby access point and cell tower records, along with venue and floor data, into
 * string-keyed maps. One private mapper handles each record type, and mapWifiList and mapCellList
 * apply them through mapCollection. Identifier, coordinates and source are written
 * unconditionally, and the other fields only when their presence check passes. A venue nests its
 * floor through mapArea.
 */
package app.location.export;

import app.config2.Beacon;
import app.config2.Neighbour;
import app.diagnostics.MapHelpers;
import app.time.Timestamp;
import positioning.CellLocation2;
import positioning.CellTower;
import positioning.Location2;

import java.util.Collection;
import java.util.Map;

public abstract class ScanResultMapper extends MapHelpers {
	/**
	 * getBssid and getSourceType must be non-null, since their toString results are always
	 * written. Speed is written under "cfc", cell radius under "cfn" and heading under "extent".
	 */
	private static final Mapper<CellLocation2> wifiMapper = new Mapper<CellLocation2>() {
		@Override
		public Map<String, Object> map(CellLocation2 o, Long time, Timestamp elapsed) {
			if (o == null) return null;
			Map<String, Object> m = newMap();
			m.put("mac", o.getBssid().toString());
			m.put("latitude", o.getLatitude());
			m.put("longitude", o.getLongitude());
			m.put("source", o.getSourceType().toString());
			if (o.hasSpeed()) {
				m.put("cfc", o.getSpeed());
			}
			if (o.hasCellRadius()) {
				m.put("cfn", o.getCellRadius());
			}
			if (o.hasHeading()) {
				m.put("extent", o.getHeading());
			}
			if (o.hasAltitude()) {
				m.put("altitude", o.getAltitude());
				// The altitude reference is written only when altitude is present and the datum is
				// non-null.
				Location2.Datum datum = o.getSource();
				if (datum != null) {
					m.put("altitudeReference", datum.toString());
				}
			}
			// When rttCapable is written, a bias of exactly 0 is left out, so a zero bias looks
			// the same as a missing one.
			if (o.hasAltitudeValue()) {
				m.put("rttCapable", true);
				double rttRangeBias = o.getAltitude2();
				if (rttRangeBias != 0) {
					m.put("rttRangeBias", rttRangeBias);
				}
			}
			Neighbour venue = o.getBounds();
			if (venue != null) {
				m.put("venue", mapVenue(venue));
			}
			return m;
		}
	};

	/**
	 * Works like the access point mapper but is keyed by cell identity. It has no heading, datum,
	 * RTT or venue fields and adds "coverage".
	 */
	private static final Mapper<CellTower> cellMapper = new Mapper<CellTower>() {
		@Override
		public Map<String, Object> map(CellTower o, Long time, Timestamp elapsed) {
			if (o == null) return null;
			Map<String, Object> m = newMap();
			m.put("cell", o.getCellIdentity().toString());
			m.put("latitude", o.getLatitude());
			m.put("longitude", o.getLongitude());
			m.put("source", o.getSourceType().toString());
			if (o.hasSpeed()) {
				m.put("cfc", o.getSpeed());
			}
			if (o.hasCellRadius()) {
				m.put("cfn", o.getCellRadius());
			}
			if (o.hasAltitude()) {
				m.put("altitude", o.getAltitude());
			}
			if (o.hasD1()) {
				m.put("coverage", o.getD1());
			}
			return m;
		}
	};

	public static Collection<Map<String, Object>> mapWifiList(Collection<CellLocation2> nearbyAps) {
		return mapCollection(nearbyAps, wifiMapper);
	}

	/**
	 * Name, level and confidence are always written, with confidence taken from getFraction. The
	 * id is added only when hasId is true.
	 */
	public static Map<String, Object> mapArea(Beacon b) {
		if (b == null) return null;
		return toMap(entry("name", b.getName()),
				nonNullEntry("id", b.hasId()?b.getId():null),
				entry("level", b.getLevel()),
				entry("confidence", b.getFraction()));
	}

	/**
	 * The floor is nested through mapArea only when the venue has a beacon. Otherwise nonNullEntry
	 * drops it.
	 */
	public static Map<String, Object> mapVenue(Neighbour venue) {
		if (venue == null) return null;
		return toMap(entry("name", venue.getName()),
				nonNullEntry("id", venue.hasId()?venue.getId():null),
				entry("confidence", venue.getFraction()),
				nonNullEntry("floor", venue.hasBeacon()?mapArea(venue.getBeacon()):null));
	}

	public static Collection<Map<String, Object>> mapCellList(Collection<CellTower> nearbyCells) {
		return mapCollection(nearbyCells, cellMapper);
	}
}
