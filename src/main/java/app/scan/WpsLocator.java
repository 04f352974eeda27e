/*
 * Computes a Wi-Fi positioning fix, through calculateLocation, from a scan of APs whose
 * coordinates are already known; calculateLocation calls the other methods in a fixed order. The
 * scan list is changed in place: APs with near-identical MACs that sit close together are merged
 * into one sample, a center is chosen, and APs outside a radius that widens in rings around that
 * center are dropped. The center is a fresh user, history or network fix, or else the median of
 * the APs. The remaining APs are averaged with per-AP weights into a latitude and longitude.
 * Accuracy is then derived from the APs, speed and heading from the track cache, and altitude from
 * the previous fix. An outlier filter can still reject the result, and each failure returns an
 * error status with a null location.
 */
package app.scan;

import build.BuildConfig;
import app.config2.DetailedLocation;
import app.config2.GeoFix;
import app.config2.LocationFix;
import app.config2.WpsStatus;
import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.diagnostics.TelemetryDispatcher;
import app.geo.CollectionUtils;
import app.geo.GeoMath;
import app.geo.MathUtils;
import app.geo.Pair;
import app.location.export.LocationJsonMapper;
import app.outlier.OutlierFilter;
import app.time.Durations;
import app.time.Timestamp;
import app.wifi.MacAddress2;
import app.wifi.ScanEntry;
import routing.cache.TrackCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WpsLocator {
	private static final boolean assertionsOff = true;

	/**
	 * Samples with at least this RSSI value are the only ones allowed to lower minDistance in
	 * computeAccuracy.
	 */
	private static final int minVisibleCount = XpsConfig.getMinGoodCfn();
	/**
	 * Starting floor for maxChannel in computeAccuracy, so a scan of low channels still adds at
	 * least this much to the accuracy estimate.
	 */
	private static final int baseCount = XpsConfig.getMinExtentHpe();

	private static final double logMinSignal = Math.log10(18.0D);
	private static final double logMaxSignal = Math.log10(49.0D);
	/**
	 * Maps a count to a weight factor on a log scale between 18 and 49, with 0.005 at or below 18
	 * and 1.0 from 49 up. For example, 30 gives (1.477 - 1.255) / 0.435 * 0.995 + 0.005, which is
	 * about 0.51.
	 */
	private static double normalizeCount(int count) {
		if (count < 49) {
			if (count > 18) {
				double logReported = Math.log10(count);
				return (logReported - logMinSignal) / (logMaxSignal - logMinSignal) * 0.995D + 0.005D;
			} else    // count <= 18
				return 0.005D;
		} else    // count >= 49
			return 1.0D;
	}

	/**
	 * Maximum age in milliseconds for a history or last-known fix to be used as a cluster center;
	 * selectCluster doubles it for scans of one or two APs.
	 */
	private final long maxHistoryAge = XpsConfig.getMaxElapsedTime();
	private final int minNap = XpsConfig.getWpsMinNAP();
	/**
	 * Maximum age of the last known fix, measured from the scan time, for its altitude to be
	 * copied onto the new fix.
	 */
	private final long injectedLocationMaxAge = XpsConfig.getAltitudeReuseThreshold();

	/**
	 * Added to the sample lookup window used for speed and heading, so that history samples older
	 * than maxCount seconds can still be found.
	 */
	private final long sampleAgeOffset = XpsConfig.getMaxGapTime();

	// AP's with nearly identical MACs within this range (in meters) are collapsed into one virtual AP
	private final double clusterDistance = XpsConfig.getMaxVirtualApDistance();
	/**
	 * When false, calculateLocation skips mergeVirtualAps and each BSSID stays a separate sample.
	 */
	private final boolean virtualApCollapsingEnabled = XpsConfig.isVirtualApCollapsingEnabled();

	private final int modeOne = 1;
	private final int modeTwo = 2;
	private final int modeThree = 3;   // dynamic switch between the two above based on stationary state

	/**
	 * One of modeOne, modeTwo or modeThree; resolveWeightingMode turns modeThree into one of the
	 * other two for each call.
	 */
	private final int weightingMode;
	private final double reverseWeightingFactor;
	/**
	 * Floor for RSSI in modeTwo weighting and the starting value of maxRssi in buildLocation, so
	 * maxRssi is never below it.
	 */
	private final int baseRssi;

	/**
	 * Gives one AP's weight for the weighted mean in buildLocation; any mode other than one, two
	 * or three throws.
	 */
	private double apWeight(ApSample ap, int maxRssi, boolean isStationary) {
		final double distance = ap.getDistance();
		switch (resolveWeightingMode(isStationary)) {
			case modeOne:
				// Mode one grows exponentially with strength scaled by distance, then shrinks by
				// normalizeCount of the sample's RSSI value.
				double result = Math.pow(10, ap.getStrength() / 10.0D * distance);
				return result * normalizeCount(ap.getRssi());
			case modeTwo:
				double dieTwo = reverseWeightingFactor - 1.0D;
				// Mode two places the AP's strength, floored at baseRssi, on a 0..1 scale from
				// maxRssi down to baseRssi and maps that to 1..reverseWeightingFactor. For
				// example, with baseRssi -100, maxRssi -50, strength -75 and factor 3, this gives
				// 25/50*2+1 = 2.
				double dieOne = Math.abs((double) Math.max(baseRssi, ap.getStrength()) - maxRssi) / Math.abs(baseRssi - maxRssi) * dieTwo + 1.0D;
				// The strongest AP gets 1, and an AP at or below baseRssi gets 1/factor², so the
				// weight falls with the square of the scaled gap.
				double pulse = 1.0D / (dieOne * dieOne);
				return pulse / distance;
			default:
				throw new IllegalArgumentException("Invalid ApWeightingFuncRev");
		}
	}

	/**
	 * Debug logging is checked before formatting in most places, so that building log arguments is
	 * skipped when debug output is off.
	 */
	private final Logger2 logger = Logger2.create("WPS.API.WPSAlgorithm");

	/**
	 * Holds state across calls to calculateLocation, so one WpsLocator should serve one stream of
	 * fixes.
	 */
	private final OutlierFilter outlierFilter = new OutlierFilter();

	/**
	 * Gives the stationary state that turns off heading estimation when the device is not known to
	 * be moving.
	 */
	private final StationaryDetector context;
	/**
	 * Source of past fixes: secondary entries serve as centers and speed and heading samples, and
	 * the primary latest entry is the heading fallback.
	 */
	private final TrackCache locationHistory;

	public WpsLocator(StationaryDetector context, TrackCache locationHistory) {
		weightingMode = XpsConfig.getApWeightingFuncRev();
		reverseWeightingFactor = XpsConfig.getApWeightingFactor();
		baseRssi = XpsConfig.getMinApRssi();
		this.context = context;
		this.locationHistory = locationHistory;
	}

	/**
	 * A rough distance in degrees, the sum of the absolute latitude and longitude differences,
	 * used only by removeFarAps.
	 */
	private static double manhattanDistance(GeoFix a, GeoFix b) {
		return Math.abs(a.getLatitude() - b.getLatitude()) + Math.abs(a.getLongitude() - b.getLongitude());
	}

	/**
	 * Estimates horizontal error from an empirical formula whose terms depend on the AP count,
	 * then clamps it to the configured HPE range and rounds it to an integer.
	 */
	private int computeAccuracy(List<ApSample> aps, LocationFix location) {
		if (!assertionsOff && aps.isEmpty())
			throw new AssertionError();

		double apsSpread = 0.0D;
		int maxStrength = -255;
		int maxChannel = baseCount;
		// Only samples closer than 0.5 can lower this value, so cfcExp is at most 10^(1/3*3) = 10.
		double minDistance = 0.5D;
		for (ApSample sample : aps) {
			if (sample.getStrength() > maxStrength)
				maxStrength = sample.getStrength();
			if (sample.getDistance() < minDistance && sample.getRssi() >= minVisibleCount)
				minDistance = sample.getDistance();
			if (sample.getChannel() > maxChannel)
				maxChannel = sample.getChannel();
			// The offsets are in degrees, so apsSpread is a sum of squared degree offsets from the
			// computed fix.
			final double latDist = sample.getLatitude() - location.getLatitude();
			final double longDist = sample.getLongitude() - location.getLongitude();
			apsSpread += Math.pow(latDist, 2) + Math.pow(longDist, 2);
		}
		double oldHpe;
		// Stronger signals give a smaller value; for example, a best strength of -60 gives 10^3 =
		// 1000, which adds 0.67 in the branch for more than two APs.
		final double propagationDistance = Math.pow(10, -maxStrength / 20.0D);    // [0 ; +inf]
		// For example, a minDistance of 0.5 gives 10^1 = 10, and 1/6 gives 1.
		final double cfcExp = Math.pow(10.0D, (minDistance - 1.0D/6) * 3.0D);
		final double n = aps.size();

		final boolean isDebugEnabled = BuildConfig.DEBUG && this.logger.isDebugEnabled();
		if (isDebugEnabled)
			logger.debug("N=%.0f, propagationDistance=%f, cfcExp=%f", n, propagationDistance, cfcExp);

		if (n > 2) {
			// This RMS spread in degrees is multiplied by 30035 below, which turns it into a term
			// on the scale of meters for the formula.
			apsSpread = Math.sqrt(apsSpread / n);
			if (isDebugEnabled)
				logger.debug("AP spread sigma: %f", apsSpread);
			oldHpe = propagationDistance * 0.00067D
					+ -5.0D
					+ cfcExp * 3.63D
					+ maxChannel * 0.0064D
					+ apsSpread * 30035.0D;
		} else if (n == 2) {
			// With exactly two APs, their distance apart replaces the spread term.
			double distance = GeoMath.distance(aps.get(0), aps.get(1));
			if (isDebugEnabled)
				logger.debug("2-AP cluster distance: %.1fm", distance);
			oldHpe = propagationDistance * 0.00034D
					+ -2.3D
					+ cfcExp * 4.3D
					+ distance * 0.234D;
		} else {    // n = 1
			// One AP, or an empty list, takes this branch with a fixed base of 8.2 and no spread
			// term.
			oldHpe = 8.2D
					+ 0.00034D * propagationDistance
					+ cfcExp * 4.3D
					+ maxChannel * 0.035D;
		}
		return (int) Math.round(MathUtils.clamp(oldHpe, XpsConfig.getMinHPE(), XpsConfig.getMaxHPE()));
	}

	/**
	 * Mode three picks mode two when stationary and mode one when moving; other configured values
	 * pass through unchanged.
	 */
	private int resolveWeightingMode(boolean isStationary) {
		if (weightingMode != modeThree)
			return weightingMode;
		return isStationary ? modeTwo : modeOne;
	}

	/**
	 * Returns a heading in degrees, not an altitude: it uses bearings from the new fix to recent
	 * history fixes when moving, and otherwise the latest primary fix's heading, or null.
	 */
	private Double estimateAltitude(LocationFix location) {
		if (!assertionsOff && location == null)
			throw new AssertionError();
		if (!assertionsOff && location.getApCount() <= 0)
			throw new AssertionError();

		// heading for WPS location is derived from a set of GPS locations received within a certain time range
		final int minCount = XpsConfig.getMinBearingSamples();
		final int maxCount = XpsConfig.getMaxBearingSamples();
		// The oldest collected sample must be at least this many milliseconds old; for example, a
		// minCount of 3 needs 2000 ms.
		final long maxOffset = (minCount - 1) * 1000;
		final long minOffset = sampleAgeOffset + maxCount * 1000;
		List<LocationFix> neighbours = new ArrayList<>(maxCount);
		// neighbours starts empty here, so all collected entries are history fixes.
		if (!collectSamples(minCount, maxCount, maxOffset, minOffset, location.getSource(), neighbours))
			return null;

		boolean notMoving = true;
		// Counts as moving only when the detector has a stationary state and reports not
		// stationary; unknown state is treated as not moving.
		if (context.isStationaryAvailable() && !context.isStationary())
			notMoving = false;
		boolean hasUnusableSample = false;
		// Only the first minCount samples are checked; an invalid or exact fix among them sends
		// the method to the fallback heading.
		for (int i = 0; i < minCount; i++) {
			LocationFix loc = neighbours.get(i);
			if (!loc.isValidFix() || loc.isExact()) {
				hasUnusableSample = true;
				break;
			}
		}
		if (!notMoving && !hasUnusableSample) {    // moving
			List<Double> bearings = new ArrayList<>(neighbours.size());
			for (int i = 0; i < neighbours.size(); i++) {
				final LocationFix gps = neighbours.get(i);
				final Double bearing = GeoMath.bearingBetween(location, gps);
				if (bearing != null)
					bearings.add(bearing);
			}
			if (bearings.isEmpty())
				return null;
			// Bearings are normalized as a set before conversion, so that the median below is
			// taken over comparable values.
			GeoMath.normalizeAll(bearings, false);
			// convert to radians
			for (int i = 0; i < bearings.size(); i++)
				bearings.set(i, bearings.get(i) * 0.017453292519943295D);
			final double v = MathUtils.variance(bearings);
			final int i;
			// Higher variance in radians keeps fewer of the first bearings for the median: above
			// 2.8 only 2 are kept, and at or below 2.3 up to 21.
			if (v > 2.8D)
				i = 2;
			else if (v > 2.5D)
				i = 3;
			else if (v > 2.3D)
				i = 5;
			else
				i = 21;
			double degrees = MathUtils.median(bearings.subList(0, Math.min(i, bearings.size()))) * 57.29577951308232D;
			return GeoMath.normalizeDegrees(degrees, false);
		}

		// Fallback when not moving or a sample is unusable: reuse the heading of the latest
		// primary fix if it has one.
		DetailedLocation latest = locationHistory.primaryLatest();
		return latest != null && latest.hasHeading() ? latest.getHeading() : null;
	}

	/**
	 * Returns the previous fix's altitude only if that fix has one and is no older than
	 * injectedLocationMaxAge at the scan time; otherwise null.
	 */
	private Double reuseAltitude(LocationFix gpsLocation, Timestamp wpsTime) {
		if (gpsLocation == null || !gpsLocation.hasAltitude())
			return null;

		long locationAge = gpsLocation.getSource().ageMillisFrom(wpsTime);
		if (locationAge > injectedLocationMaxAge) {
			if (logger.isDebugEnabled())
				logger.debug("last injected location is too old (%s) to reuse altitude", Durations.format(locationAge));
			return null;
		}

		if (logger.isDebugEnabled())
			logger.debug("reusing altitude from the injected location (%s)", Durations.format(locationAge));
		return gpsLocation.getAltitude();
	}

	private static Double estimateSpeed(LocationFix first, LocationFix second) {
		// The interval passed is the negated age of the first fix measured from the second;
		// GeoMath.speed may return null, and callers handle that.
		return GeoMath.speed(first, second, -first.getSource().ageMillisFrom(second.getSource()));
	}

	/**
	 * Collects BSSIDs in scan order; these are the keys passed to the outlier filter.
	 */
	private static Collection<MacAddress2> collectApKeys(List<ApSample> aps) {
		Collection<MacAddress2> keys = new ArrayList<>(aps.size());
		for (ApSample ap : aps)
			keys.add(ap.getBssid());
		return keys;
	}

	/**
	 * Builds a fix at the weighted mean of AP coordinates, with weights from apWeight, and sets
	 * the AP count and source timestamp.
	 */
	private LocationFix buildLocation(List<ApSample> aps, boolean isStationary) {
		if (!assertionsOff && aps.isEmpty())
			throw new AssertionError();

		// maxRssi starts at baseRssi, so the mode-two scale never has a maximum below its floor.
		int maxRssi = baseRssi;
		for (ApSample ap : aps)
			if (ap.getStrength() > maxRssi)
				maxRssi = ap.getStrength();

		List<Double> latitudes = new ArrayList<>();
		List<Double> longitudes = new ArrayList<>();
		List<Double> weights = new ArrayList<>();
		for (ApSample ap : aps) {
			latitudes.add(ap.getLatitude());
			longitudes.add(ap.getLongitude());
			weights.add(apWeight(ap, maxRssi, isStationary));
		}

		if (BuildConfig.DEBUG && logger.isDebugEnabled()) {
			logger.debug("maxRssi: %d", maxRssi);
			logger.debug("final aps for positioning:");
			for (int i = 0; i < aps.size(); i++) {
				logger.debug("W=%f for %s", weights.get(i), aps.get(i));
			}
		}

		LocationFix wps = new LocationFix();
		wps.setLatitude(MathUtils.weightedMean(latitudes, weights));
		wps.setLongitude(MathUtils.weightedMean(longitudes, weights));
		wps.setApCount(aps.size());
		// The source time is the timestamp of the smallest AP sample in ApSample's own ordering.
		wps.setSource(CollectionUtils.min(aps).getTimestamp());
		return wps;
	}

	/**
	 * Returns the fix only when it is non-null, reports isLowQuality, and is no older than
	 * ageThreshold milliseconds at the given time; otherwise null.
	 */
	private static LocationFix freshLocation(LocationFix location, long ageThreshold, Timestamp timestamp) {
		if (location == null || !location.isLowQuality() || location.getSource().ageMillisFrom(timestamp) > ageThreshold)
			return null;
		return location;
	}

	/**
	 * Chooses a center and filters the scan list in place around it. A null result with APs still
	 * in the list means the caller uses them unfiltered; an emptied list means no location.
	 */
	private LocationFix selectCluster(LocationFix lastKnown, List<ApSample> aps, Timestamp wpsTime, boolean isOneShot) {
		if (aps.isEmpty()) {
			logger.debug("no APs to cluster");
			return null;
		}
		final LocationFix historyLocation = locationHistory.secondaryLatest();
		LocationFix startPoint = pickCenter(historyLocation, lastKnown, maxHistoryAge, wpsTime);
		if (startPoint == null) {
			final int originalCount = aps.size();
			// With three or more APs and no fresh center, drop isolated APs first and take the
			// median of the rest as the center.
			if (originalCount >= 3) {
				removeFarAps(aps, 0.05D);
				final int currentCount = aps.size();
				if (!assertionsOff && currentCount == 1)
					throw new AssertionError();
				if (logger.isDebugEnabled() && currentCount < originalCount)
					logger.debug("filtered %d of %d aps by rough distance", originalCount - currentCount, originalCount);
				// One AP can be left here, and it stays in the list; the caller then decides
				// through its minimum-count check.
				if (currentCount <= 1) {
					logger.debug("no cluster found (3 aps or more all far apart)");
					return null;
				}

				// the center is the median of the remaining AP's, ignoring weak ones if at least 3 strong ones remain
				List<ApSample> strongSignalAps = new ArrayList<>();
				// The RSSI value must exceed 18, the same point below which normalizeCount gives
				// its minimum weight.
				for (ApSample ap : aps)
					if (ap.getRssi() > 18)
						strongSignalAps.add(ap);
				if (strongSignalAps.size() < 3)
					strongSignalAps = aps;

				logger.debug("considering %d aps for median", strongSignalAps.size());
				List<Double> latitudes = new ArrayList<>();
				List<Double> longitudes = new ArrayList<>();
				for (ApSample ap : strongSignalAps) {
					latitudes.add(ap.getLatitude());
					longitudes.add(ap.getLongitude());
				}
				startPoint = new LocationFix();
				startPoint.setLatitude(MathUtils.median(latitudes));
				startPoint.setLongitude(MathUtils.median(longitudes));
				// The median center is stamped with the scan time, so filterByAdaptiveDistance
				// adds no extra radius for its age.
				startPoint.setSource(wpsTime);
				logger.debug("using median in a cluster: %s", startPoint);
			} else if (originalCount == 2) {
				final double filterRadius;
				if (isOneShot)
					filterRadius = XpsConfig.getOneShotApFilterRadius();
				else
					filterRadius = XpsConfig.getTrackingApFilterRadius();
				final double apDistance = GeoMath.distance(aps.get(0), aps.get(1));
				// Two APs within four filter radii of each other are kept as a cluster without any
				// center or filtering.
				if (apDistance < filterRadius * 4) {
					logger.debug("found a 2-ap cluster");
					return null;
				}

				// Two far-apart APs get a second try with twice the history age allowed, since no
				// median can settle which AP is right.
				startPoint = pickCenter(historyLocation, lastKnown, maxHistoryAge * 2, wpsTime);
				if (startPoint == null) {
					logger.debug("no cluster found (2 aps far apart, no history)");
					// Clearing the list makes calculateLocation return an error instead of
					// averaging two distant APs.
					aps.clear();
					return null;
				} else {
					logger.debug("using history in a 2-ap cluster");
				}
			} else {    // original count == 1
				// A single AP also gets the doubled age; without a center it is kept as is.
				startPoint = pickCenter(historyLocation, lastKnown, maxHistoryAge * 2, wpsTime);
				if (startPoint == null) {
					logger.debug("found a single ap cluster");
					return null;
				}
				logger.debug("using history in a 1-ap cluster");
			}
		}

		// Every branch that finds a center reaches this call, which replaces the list with APs
		// within the adaptive radius.
		filterByAdaptiveDistance(startPoint, wpsTime, aps, isOneShot);
		return startPoint;
	}

	/**
	 * Order of preference: a fresh user-provided last fix, then fresh local history, then a fresh
	 * last fix from the network provider.
	 */
	private LocationFix pickCenter(LocationFix historyLocation, LocationFix lastKnown, long ageThreshold, Timestamp wpsTime) {
		historyLocation = freshLocation(historyLocation, ageThreshold, wpsTime);
		lastKnown = freshLocation(lastKnown, ageThreshold, wpsTime);
		if (lastKnown != null && lastKnown.isUserProvider()) {
			logger.debug("using location injected by user as center");
			return lastKnown;
		} else if (historyLocation != null) {
			logger.debug("using local history as center");
			return historyLocation;
		} else if (lastKnown != null && lastKnown.isSkyhookNetworkProvider()) {
			logger.debug("using remote as center");
			return lastKnown;
		}
		return null;
	}

	/**
	 * Relabels every entry of fromGroup as toGroup, which merges two groups in mergeVirtualAps.
	 */
	private static void replaceGroup(int fromGroup, int toGroup, int[] groups) {
		for (int i = 0; i < groups.length; i++)
			if (groups[i] == fromGroup)
				groups[i] = toGroup;
	}

	/**
	 * Removes each point whose Manhattan distance to every other remaining point is at or above
	 * the threshold, in degrees.
	 */
	private static void removeFarAps(List<? extends GeoFix> aps, double distanceThreshold) {
		for (int i = 0; i < aps.size(); i++) {
			final GeoFix current = aps.get(i);
			boolean allTooFar = true;
			for (int j = 0; j < aps.size(); j++) {
				if (i == j)
					continue;
				if (manhattanDistance(current, aps.get(j)) < distanceThreshold) {
					allTooFar = false;
					break;
				}
			}
			// The index steps back after a removal so the element shifted into slot i is checked
			// next; later points are compared against the shorter list.
			if (allTooFar)
				aps.remove(i--);
		}
	}

	/**
	 * Removes all AP's that are not within certain range of given location.
	 *
	 * @param location       the center
	 * @param scanTime       time of the Wifi scan
	 * @param aps            the list of located AP's
	 * @param isOneShotFetch flag indicating if this call is a part of one-shot operation (then AP filter uses
	 *                       oneShotApFilterRadius) or not (then tracking AP filter radius is used instead)
	 */
	private void filterByAdaptiveDistance(LocationFix location, Timestamp scanTime, List<ApSample> aps, boolean isOneShotFetch) {
		final List<ApSample> validAps = new ArrayList<>();
		final int apSize = aps.size();
		final boolean isDebugEnabled = BuildConfig.DEBUG && logger.isDebugEnabled();

		// Distances are computed once from the original list, so the passes below index into
		// arrays that stay the same.
		final double distance[] = new double[apSize];
		for (int i = 0; i < apSize; i++) {
			distance[i] = GeoMath.distance(location, aps.get(i));
			if (isDebugEnabled)
				logger.debug("distance to %s: %.1fm", aps.get(i).getBssid(), distance[i]);
		}

		// the minimum number of AP's before an attempt to re-relax AP distance filter is stopped
		final int napMin = XpsConfig.getAdaptiveDistanceMinNAP();

		final long historyAge = location.getSource().ageMillisFrom(scanTime);
		// The radius grows with the center's age at scan time, giving an old center more slack.
		final double additionalRadius = historyAge / 1000.0D * XpsConfig.getApFilterDistancePerSecond();
		double radius = isOneShotFetch ? XpsConfig.getOneShotApFilterRadius() : XpsConfig.getTrackingApFilterRadius();
		// Starting at -1 lets the first ring include APs at distance zero.
		double lastStep = -1;

		// at most 3 passes, each doubling the radius and adding the AP's of the new ring
		for (int i = 0; i < 3; i++) {
			// Each pass takes the half-open ring from lastStep to currentStep. For example, with a
			// radius of 100 and 20 extra, the rings are [-1,120), [120,220) and [220,420).
			final double currentStep = radius + additionalRadius;
			if (isDebugEnabled)
				logger.debug("adaptive distance filtering pass #1: %.1fm", currentStep);
			for (int j = 0; j < apSize; j++)
				if (distance[j] >= lastStep && distance[j] < currentStep)
					validAps.add(aps.get(j));
			if (isDebugEnabled)
				logger.debug("filtered %d aps", aps.size() - validAps.size());
			// Stops widening once at least napMin APs are kept or every AP is included; after
			// three passes, farther APs are dropped.
			if (validAps.size() >= napMin || validAps.size() == apSize)
				break;
			radius = radius * 2;
			lastStep = currentStep;
		}

		// Sorting by BSSID leaves the output order set by BSSID rather than by distance ring.
		Collections.sort(validAps, ScanEntry.BSSID_ORDER);

		if (logger.isDebugEnabled()) {
			if (validAps.isEmpty())
				logger.debug("no cluster found");
			else if (validAps.size() < aps.size())
				logger.debug("filtered %d of %d aps by adaptive distance using %s as center", aps.size() - validAps.size(), aps.size(), location);
			else
				logger.debug("no aps were filtered by adaptive distance");
		}

		// The caller's list is replaced in place, so later steps see only the filtered APs.
		aps.clear();
		aps.addAll(validAps);
	}

	/**
	 * groupIds[k] holds the lowest index in AP k's group, or -1. Each non-head member is folded
	 * into its head sample, and every entry marked -1 is then removed.
	 */
	private void collapseVirtualAps(int[] groupIds, List<ApSample> aps) {
		if (!assertionsOff && groupIds.length != aps.size())
			throw new AssertionError();

		// Walking from the end means the first member reached for a group gathers all its members
		// at once, and marks them -1 so they are skipped later.
		for (int i = groupIds.length - 1; i >= 0; i--) {
			final int targetId = groupIds[i];
			// Group heads (id equal to their own index) and already-merged entries are skipped;
			// only members of another head start a merge.
			if (targetId == -1 || targetId == i)
				continue;
			final ApSample ap = aps.get(targetId);
			int sumRssi = ap.getRssi();
			int maxFrequency = ap.getChannel();
			double minDistance = ap.getDistance();
			// Coordinates are averaged using the RSSI values as weights, so stronger entries pull
			// the merged position toward them.
			double sumWeightedLatitude = ap.getLatitude() * sumRssi;
			double sumWeightedLongitude = ap.getLongitude() * sumRssi;
			int sumStrength = ap.getStrength();
			int countAps = 1;
			// Members of the group can only lie between the head and i, since heads are the lowest
			// index in their group.
			for (int j = i; j > targetId; j--) {
				if (groupIds[j] != targetId)
					continue;
				groupIds[j] = -1;
				final ApSample inferiorAp = aps.get(j);
				final int apRssi = inferiorAp.getRssi();
				sumRssi += apRssi;
				minDistance = Math.min(minDistance, inferiorAp.getDistance());
				maxFrequency = Math.max(maxFrequency, inferiorAp.getChannel());
				sumWeightedLatitude += inferiorAp.getLatitude() * apRssi;
				sumWeightedLongitude += inferiorAp.getLongitude() * apRssi;
				sumStrength += inferiorAp.getStrength();
				countAps += 1;
				if (logger.isDebugEnabled())
					logger.debug("collapsing virtual AP %s into group %s", inferiorAp.getBssid(), ap.getBssid());
			}
			// Guards the division against a zero RSSI total.
			if (sumRssi != 0) {
				sumWeightedLatitude /= sumRssi;
				sumWeightedLongitude /= sumRssi;
			}
			// Integer division, so the average strength is truncated toward zero; for example, -61
			// and -64 give -62.
			int averageStrength = sumStrength / countAps;
			ap.setLatitude(sumWeightedLatitude);
			ap.setLongitude(sumWeightedLongitude);
			ap.setRssi(sumRssi);
			ap.setDistance(minDistance);
			ap.setChannel(maxFrequency);
			ap.setStrength(averageStrength);
		}

		// Entries marked -1 are removed through the iterator, which keeps index aligned with the
		// original groupIds positions.
		Iterator<ApSample> iterator = aps.iterator();
		int index = 0;
		while (iterator.hasNext()) {
			iterator.next();
			if (groupIds[index] == -1)
				iterator.remove();
			index++;
		}
	}

	/**
	 * @param minCount     minimum number of samples
	 * @param maxCount     maximum number of samples
	 * @param maxOffset    minimum age the last collected sample must have
	 * @param minOffset    time range in which samples are looked up
	 * @param currentTime  the point in time used as the basis for subtraction
	 * @param outNeighbors list of samples
	 * @return true on success
	 */
	private boolean collectSamples(int minCount, int maxCount, long maxOffset, long minOffset, Timestamp currentTime, List<LocationFix> outNeighbors) {
		if (!assertionsOff && outNeighbors.size() >= maxCount)
			throw new AssertionError();

		// Entries already in outNeighbors count toward maxCount, so a pre-added fix takes one
		// slot.
		final Iterable<LocationFix> locations = locationHistory.secondaryRange(currentTime, minOffset);
		for (LocationFix location : locations) {
			if (outNeighbors.size() == maxCount)
				break;
			outNeighbors.add(location);
		}

		if (outNeighbors.size() < minCount) {
			if (logger.isDebugEnabled())
				logger.debug("not enough samples (%d vs %d)", outNeighbors.size(), minCount);
			return false;
		}

		// The last collected entry must be at least maxOffset milliseconds old at currentTime, so
		// the samples cover enough time.
		long offset = outNeighbors.get(outNeighbors.size() - 1).getSource().ageMillisFrom(currentTime);
		if (offset < maxOffset) {
			if (logger.isDebugEnabled())
				logger.debug("the age of samples is too small (%d vs %d)", offset, maxOffset);
			return false;
		}
		return true;
	}

	/**
	 * Returns a speed estimate, not a spread: speeds between consecutive samples starting from the
	 * new fix, capped and then scaled by the normalization factor, or null without enough samples.
	 */
	private Double estimateSpread(LocationFix location) {
		if (!assertionsOff && location == null)
			throw new AssertionError();
		if (!assertionsOff && location.getApCount() <= 0)
			throw new AssertionError();

		// velocity for WPS location is taken from a set of GPS locations received within a certain time range
		final int minCount = XpsConfig.getMinVelocitySamples();
		final int maxCount = XpsConfig.getMaxVelocitySamples();
		final long maxOffset = (minCount - 1) * 1000;
		final long minOffset = sampleAgeOffset + maxCount * 1000;
		List<LocationFix> neighbours = new ArrayList<>(maxCount);
		// The new fix is the first neighbour, so the first pairwise speed runs from it to the
		// newest history sample.
		neighbours.add(location);
		if (!collectSamples(minCount, maxCount, maxOffset, minOffset, location.getSource(), neighbours))
			return null;    // the samples do not satisfy the parameters

		final List<Double> movementSpeeds = new ArrayList<>(neighbours.size());
		final double maxSpeed = XpsConfig.getMaxVelocity();
		// collect speeds between individual GPS locations
		for (int i = 0; i < neighbours.size() - 1; i++) {
			// Each pairwise speed is capped at maxSpeed before entering the median, which limits
			// the effect of a jump between two fixes.
			final Double speed = estimateSpeed(neighbours.get(i), neighbours.get(i + 1));
			if (speed != null)
				movementSpeeds.add(CollectionUtils.minNatural(speed, maxSpeed));
		}

		if (movementSpeeds.isEmpty())
			return null;

		// calculate the average between the median speed between collected locations and
		// the average speed computed from a single interval between the first and the last location
		// this is to smooth out the effect of one spurious location spiking the speed
		double velocity = MathUtils.average(MathUtils.median(movementSpeeds),
				estimateSpeed(neighbours.get(0), neighbours.get(neighbours.size() - 1)));
		// The blended speed is divided by the normalization factor and capped once more at
		// maxSpeed.
		double apFactor = velocity / XpsConfig.getVelocityNormalizationFactor();
		return Math.min(apFactor, maxSpeed);
	}

	/**
	 * Labels APs as one group when their MACs differ in at most one hex digit and they lie closer
	 * than clusterDistance, then collapses each group into one sample.
	 */
	private void mergeVirtualAps(List<ApSample> aps) {
		int[] groups = new int[aps.size()];
		Arrays.fill(groups, -1);
		for (int i = 0; i < aps.size(); i++) {
			final ApSample main = aps.get(i);
			// An AP not yet joined to an earlier group becomes its own group, with its index as
			// the label.
			if (groups[i] < 0)
				groups[i] = i;
			for (int j = i + 1; j < aps.size(); j++) {
				final ApSample other = aps.get(j);
				if (macsDiffer(main.getBssid().getValue(), other.getBssid().getValue()))
					continue;
				final double apDistance = GeoMath.distance(main, other);
				if (apDistance >= clusterDistance)
					continue;
				final int mainGroup = groups[i];
				final int otherGroup = groups[j];
				// APs already in the same group need no relabeling.
				if (mainGroup == otherGroup)
					continue;
				// An ungrouped AP joins main's group; if both are grouped, the higher label is
				// replaced by the lower everywhere, so each group keeps its lowest index as label.
				if (otherGroup < 0) {
					groups[j] = mainGroup;
				} else
					replaceGroup(Math.max(mainGroup, otherGroup), Math.min(groups[i], groups[j]), groups);
			}
		}

		// collapseVirtualAps depends on the lowest-index labels made here.
		collapseVirtualAps(groups, aps);
	}

	/**
	 * Runs the whole pipeline on the scan list, changing it in place. The order matters: the fix
	 * must exist before accuracy, and its AP count must be set before speed and heading.
	 */
	public Pair<WpsStatus, LocationFix> calculateLocation(LocationFix lastKnown, List<ApSample> scan, Timestamp scanTime,
	                                                      boolean isOneShot, boolean skipMinimumThreshold, boolean isStationary) {
		if (virtualApCollapsingEnabled)
			mergeVirtualAps(scan);

		if (scan.isEmpty()) {
			logger.debug("no located aps to calculate location");
			return Pair.of(WpsStatus.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
		}

		// Despite the variable name, this is the chosen center, or null when no center was used.
		DetailedLocation historyLocation = selectCluster(lastKnown, scan, scanTime, isOneShot);

		// Clustering may clear the list, for example with two distant APs and no fresh center.
		if (scan.isEmpty()) {
			logger.debug("all aps removed during clustering");
			return Pair.of(WpsStatus.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
		}

		// skipMinimumThreshold lets a caller accept fewer than minNap APs.
		if (!skipMinimumThreshold) {
			if (scan.size() < minNap) {
				if (logger.isDebugEnabled())
					logger.debug("too few located aps (%d out of needed %d)", scan.size(), minNap);
				return Pair.of(WpsStatus.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
			}
		} else {
			logger.debug("low NAP location is allowed (corroborated)");
		}

		LocationFix wpsFix = buildLocation(scan, isStationary);
		if (!assertionsOff && wpsFix == null)
			throw new AssertionError();
		if (!assertionsOff && wpsFix.getApCount() <= 0)
			throw new AssertionError();

		wpsFix.setProvider("skyhook_wps");
		// Accuracy is measured against the AP list left after clustering and filtering, with the
		// fix's own coordinates as reference.
		wpsFix.setHorizontalAccuracy(computeAccuracy(scan, wpsFix));
		final Double movementSpeed = estimateSpread(wpsFix);
		if (movementSpeed != null)
			wpsFix.setSpeed(movementSpeed);
		// estimateAltitude returns a heading, which is why it is stored with setHeading.
		final Double heading = estimateAltitude(wpsFix);
		if (heading != null)
			wpsFix.setHeading(heading);
		final Double altitude = reuseAltitude(lastKnown, scanTime);
		if (altitude != null)
			wpsFix.setAltitude(altitude);

		// Only a center that carries a cell count passes it on; with no center this is skipped.
		if (historyLocation != null && historyLocation.hasCellCount())
			wpsFix.setCellCount(historyLocation.getCellCount());

		if (TelemetryDispatcher.isEnabled()) {
			TelemetryDispatcher.dispatch(LocationJsonMapper.locationEvent(wpsFix, "skyhook_local_raw"));
		}
		if (logger.isDebugEnabled())
			logger.debug("raw WPS location: " + wpsFix);

		// The filter is given the fix and its AP BSSIDs; a rejected fix gives an error status even
		// though a location was computed.
		if (!outlierFilter.filter(wpsFix, collectApKeys(scan))) {
			logger.warn("not returning WPS location because it is an outlier");
			return Pair.of(WpsStatus.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
		}

		return Pair.of(WpsStatus.WPS_OK, wpsFix);
	}

	public void logConfig() {
		if (logger.isDebugEnabled()) {
			logger.debug("WPS: VirtualApCollapsingEnabled=%s", virtualApCollapsingEnabled);
			logger.debug("WPS: OneShotApFilterRadius=%.1f", XpsConfig.getOneShotApFilterRadius());
			logger.debug("WPS: TrackingApFilterRadius=%.1f", XpsConfig.getTrackingApFilterRadius());
			logger.debug("WPS: AdaptiveDistanceMinNAP=%d", XpsConfig.getAdaptiveDistanceMinNAP());
			logger.debug("WPS: WpsMinNAP=%d", minNap);
		}
	}

	/**
	 * Compares the 16 hex digits of two 64-bit MAC values and returns true once a second differing
	 * digit is found. For example, values differing only in their lowest digit return false, so
	 * mergeVirtualAps treats them as one family.
	 */
	private static boolean macsDiffer(long mac1, long mac2) {
		int maxDiffs = 1;
		boolean result = false;
		// Shifting the mask left by 4 each step moves it past the top digit to zero after 16
		// steps, which ends the loop.
		for (long mask = 0xFL; mask != 0; mask <<= 4)
			if (((mac1 ^ mac2) & mask) != 0)
				if (--maxDiffs < 0) {
					result = true;
					break;
				}
		return result;
	}
}
