package app.geo;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import java.util.List;

import app.config2.GeoFix;
import app.diagnostics.Logger2;

/**
 * Utility class providing mathematical operations for geographic coordinates and tile mapping.
 * <p>
 * Handles degree normalization, great-circle distance calculations, bearing and speed computation,
 * and tile key generation.
 * </p>
 */
public class GeoMath {

	/**
	 * This is always true, so the guarded asserts in this class never run, even with assertions
	 * enabled.
	 */
	private static final boolean assertionsOff = true;

	private static final Logger2 LOG = Logger2.create("WPS.Utils.GeoMath");

	/**
	 * Equal to pi / 180; RAD_TO_DEG below is its inverse, 180 / pi.
	 */
	private static final double DEG_TO_RAD = 0.017453292519943295;

	private static final double RAD_TO_DEG = 57.29577951308232;

	/**
	 * Applies only a single 360 shift, e.g. 190 becomes -170 with shiftNegatives, -10 becomes 350
	 * without, but 600 only becomes 240.
	 */
	public static double normalizeDegrees(double lon, boolean shiftNegatives) {
		return wrapDegrees(lon, shiftNegatives);
	}

	/**
	 * Generates a tile key for a geographic coordinate at a specified zoom level.
	 *
	 * <p>The whole-degree cell index (360 * shifted latitude + shifted longitude) is shifted left
	 * by 4 * scale bits and combined with the interleaved sub-degree indices.</p>
	 *
	 * @param lat   latitude in decimal degrees (-90 to 90)
	 * @param lon   longitude in decimal degrees (-180 to 180)
	 * @param scale zoom level (scale must be &le; 12)
	 *
	 * @return a 64-bit tile key
	 */
	public static long tileKey(double lat, double lon, int scale) {
		if (!assertionsOff)
			assert scale <= 12;
		// Shifting gives non-negative values, with latitude in [0, 180] and longitude in [0, 360],
		// so floor gives whole-degree cell indices.
		final double normLat = lat + 90;
		final double normLon = lon + 180;

		double fractionalLatitude = normLat - Math.floor(normLat);
		double fractionalLongitude = normLon - Math.floor(normLon);
		int latticeY = (int) Math.floor(normLat);
		int latticeX = (int) Math.floor(normLon);
		// Equal to 4^scale - 1, e.g. 63 for scale 3; each axis gets 2 * scale bits.
		final int maxIndexZ = (1 << (scale << 1)) - 1;

		double[] limitsZ = new double[] { 0, maxIndexZ };
		// The fraction times 4^scale lies in [0, 4^scale); the clamp keeps the truncated index
		// within [0, maxIndexZ].
		int indexX = (int) MathUtils.clampToRange(fractionalLongitude * (maxIndexZ + 1), limitsZ);
		int indexY = (int) MathUtils.clampToRange(fractionalLatitude * (maxIndexZ + 1), limitsZ);
		int qCoordsZ [] = new int[] { indexX, indexY };

		long qdX = packCoordinates(qCoordsZ, 64);

		// The cell index is below 2^16, and a shift of 4 * scale bits is at most 48 for scale 12,
		// so the key fits in 64 bits. Example: lat 10.5, lon 20.25, scale 1 gives cell 36200, x 1,
		// y 2, interleaved 9, key 36200 << 4 | 9 = 579209.
		return (long) (360 * latticeY + latticeX) << (scale << 2) | qdX;
	}

	/**
	 * Interleaves two integers in groups of two bits: each step takes the next
	 * two bits of x and of y and places y's pair directly above x's pair.
	 *
	 * @param x integer contributing the lower bit pair of each group
	 * @param y integer contributing the upper bit pair of each group
	 * @param s bit budget; s / 4 groups are interleaved
	 *
	 * @return interleaved code
	 */
	private static long interleave(int x, int y, int s) {
		if (!assertionsOff)
			assert (s % 2 == 0);
		long ww = 0x03;
		long z = 0;
		// With s = 64 this runs 16 times; x's pair k lands at bits 4k..4k+1 and y's pair k at bits
		// 4k+2..4k+3.
		for (int i = 0; i < s / 2; i += 2) {
			z |= ((x & ww) << i);
			z |= ((y & ww) << (i + 2));
			ww <<= 2;
		}
		return z;
	}

	/**
	 * Packs a pair of coordinates using the interleaving scheme.
	 *
	 * @param qc array of exactly 2 coordinates to interleave
	 * @param s  bit budget passed to {@link #interleave}
	 *
	 * @return interleaved code encoding both coordinates
	 */
	private static long packCoordinates(int[] qc, int s) {
		if (!assertionsOff)
			assert qc.length == 2;
		return interleave(qc[0], qc[1], s);
	}

	public static Double bearing(double lat1, double lon1, double lat2, double lon2) {
        final double α1 = lat1 * DEG_TO_RAD;
        final double α2 = lat2 * DEG_TO_RAD;
        final double λ1 = lon1 * DEG_TO_RAD;
        final double λ2 = lon2 * DEG_TO_RAD;
        final double y = sin(λ1 - λ2) * cos(α1);
        final double x = cos(α2) * sin(α1) -
                         sin(α2) * cos(α1) * cos(λ1 - λ2);
        // Returns null when both atan2 arguments are zero, e.g. for identical points, where no
        // direction exists.
        return y == 0 && x == 0 ? null :
        	atan2(y, x) * RAD_TO_DEG;
    }

	/**
	 * Calculates the bearing between two GeoFix points.
	 *
	 * <p>The result is in degrees in the range [-180, 180], or null if it is undefined.</p>
	 *
	 * @param to   the destination geographic location
	 * @param from the starting geographic location
	 * @return the bearing in degrees, or null
	 */
	public static Double bearingBetween(GeoFix to, GeoFix from) {
		return bearing(to.getLatitude(), to.getLongitude(), from.getLatitude(), from.getLongitude());
	}

	/**
	 * Calculates average speed between two GeoFix points over a time duration.
	 *
	 * @param from        the starting GeoFix
	 * @param to          the ending GeoFix
	 * @param durationMs  the time interval in milliseconds
	 *
	 * @return average speed in meters per second (m/s), or null if duration is zero
	 */
	public static Double speed(GeoFix from, GeoFix to, long durationMs) {
		// A zero duration returns null instead of an infinite or NaN speed; a negative duration is
		// not rejected and gives a negative speed.
		double seconds = durationMs / 1000.;
		if (seconds == 0)
			return null;
		double meters = distance(from, to);
		return meters / seconds;
	}

	/**
	 * Normalizes a list of degrees by applying {@link #wrapDegrees}.
	 * If more than half the values are out of the valid range for the shift type,
	 * all values in the list are normalized; otherwise, the list is left unchanged.
	 *
	 * @param list the list of degree values to normalize
	 * @param shiftNegatives if true, shift to (-180, 180]; if false, shift to [0, 360)
	 */
	public static void normalizeAll(List<Double> list, boolean shiftNegatives) {
		int out = 0;
		for (Double d : list) {
			// Elements must be non-null, because unboxing a null throws NullPointerException.
			if (isOutOfRange(d, shiftNegatives)) {
				out++;
			}
		}
		// normalize only if most values are "not correct"
		if (out > list.size() / 2) {
			int i = 0;
			for (Double d : list) {
				d = normalizeDegrees(d, shiftNegatives);
				// set is not a structural change, so replacing elements while iterating leaves the
				// for-each intact; the list must support set.
				list.set(i++, d);
			}
		}
	}

	private static final double EARTH_RADIUS = 6372800;

	/**
	 * Calculate the great-circle distance between two points in latitude and
	 * longitude using the spherical law of cosines.
	 *
	 * @param lat1
	 *            Start point latitude in decimal degrees
	 * @param lon1
	 *            Start point longitude in decimal degrees
	 * @param lat2
	 *            End point latitude in decimal degrees
	 * @param lon2
	 *            End point longitude in decimal degrees
	 * @return Distance in Meters
	 */
	public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
		// check for like coordinates
		if (lat1 == lat2 && lon1 == lon2)
			return 0;
		double phi1 = lat1 * DEG_TO_RAD;
		double lambda1 = lon1 * DEG_TO_RAD;
		double phi2 = lat2 * DEG_TO_RAD;
		double lambda2 = lon2 * DEG_TO_RAD;

		// the cosine is clamped to [-1, 1] to guard acos against rounding errors
		double distance = Math.acos(MathUtils.clamp(sin(phi1) * sin(phi2) + cos(phi1) * cos(phi2) * cos(lambda1 - lambda2),
				-1.0, 1.0)) * EARTH_RADIUS;
		// Never evaluated, because assertionsOff is always true.
		if (!assertionsOff) {
			assert !Double.isInfinite(distance);
			assert !Double.isNaN(distance);
		}
		return distance;
	}

	/**
	 * Calculates the distance between two geo fixes.
	 * @param gf1 the first fix
	 * @param gf2 the second fix
	 * @return distance in meters
	 */
	public static double distance(GeoFix gf1, GeoFix gf2) {
		return haversineDistance(gf1.getLatitude(), gf1.getLongitude(), gf2.getLatitude(), gf2.getLongitude());
	}

	/**
	 * Shifts degrees into range (-180, 180] or [0, 360).
	 * @param deg a degree value as if out of the proper range.
	 * @param shiftNegatives if true, values above 180 are moved down by 360,
	 * otherwise negative values are moved up by 360.
	 * @return the degrees.
	 */
	private static double wrapDegrees(double deg, boolean shiftNegatives) {
		if (shiftNegatives) {
			if (deg > 180)
				deg -= 360.0;
		} else {
			if (deg < 0)
				deg += 360.0;
		}
		return deg;
	}

	private static boolean isOutOfRange(double deg, boolean shiftNegatives) {
		if (shiftNegatives)
		 	return deg < 90 || deg > 270;
		else
		 	return deg < -90 || deg > 90;
	}

}
