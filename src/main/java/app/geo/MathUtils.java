package app.geo;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class providing mathematical operations on numbers and collections.
 * <p>
 * Provides statistical calculations (mean, median, variance), value clamping,
 * and weighted averaging operations.
 * </p>
 */
public final class MathUtils {
	/**
	 * This is always true, so preconditions such as min <= max are never checked.
	 */
	private static final boolean assertionsOff = true;

	/**
	 * Clamps a value between min and max bounds.
	 * @param value value to clamp
	 * @param min minimum bound
	 * @param max maximum bound
	 * @return clamped value
	 */
	public static double clamp(double value, double min, double max) {
		if (!assertionsOff)
			assert (min <= max);
		// If min > max, the result is always min, e.g. clamp(5, 10, 0) returns 10. A NaN value
		// passes through unchanged.
		double clamped = Math.max(min, Math.min(value, max));
		return clamped;
	}

	/**
	 * Clamps a value using a range array.
	 * @param value value to clamp
	 * @param valueRange array containing [min, max]
	 * @return clamped value
	 */
	public static double clampToRange(double value, double[] valueRange) {
		if (!assertionsOff)
			assert (valueRange.length == 2);
		return clamp(value, valueRange[0], valueRange[1]);
	}

	/**
	 * Calculates the mean of a collection of numbers.
	 * @param s collection of numbers
	 * @return arithmetic mean
	 */
	public static double mean(Collection<? extends Number> s) {
		double sum = sum(s);
		// An empty collection gives 0 / 0, which is NaN, rather than an exception.
		return sum / s.size();
	}

	/**
	 * Calculates the median of a list of numbers.
	 * @param s list of numbers
	 * @return median value
	 */
	public static double median(List<Double> s) {
		final int itemCount = s.size();
		if (!assertionsOff)
			assert (s.size() > 0);
		// Sorts the caller's list in place. An empty list throws IndexOutOfBoundsException at the
		// get below, because (0 - 1) / 2 is 0.
		Collections.sort(s);
		double median = s.get((itemCount - 1) / 2);
		if (itemCount % 2 == 1)
			return median;
		// Even counts average the two middle values, e.g. [4, 1, 3, 2] gives (2 + 3) / 2 = 2.5.
		return MathUtils.average(median, s.get(itemCount / 2));
	}

	public static int ceilLog2(int i)
	{
	    // Returns the smallest k with 2^k >= i, e.g. 5 and 8 both give 3, and 1 gives 0.
	    // Non-positive input gives 0.
	    return i > 0 ? 32 - Integer.numberOfLeadingZeros(i-1) : 0;
	}

	/**
	 * Ceiling division: calculates ⌈x/y⌉ using integer arithmetic.
	 *
	 * Both x and y must be non-negative integers. Returns the smallest integer
	 * that is greater than or equal to x/y.
	 *
	 * Examples:
	 * - ceilDiv(11, 5) = 3 (since ⌈11/5⌉ = ⌈2.2⌉ = 3)
	 * - ceilDiv(12, 4) = 3 (since ⌈12/4⌉ = ⌈3.0⌉ = 3)
	 * - ceilDiv(13, 6) = 3 (since ⌈13/6⌉ = ⌈2.166...⌉ = 3)
	 *
	 * @param x dividend (must be >= 0)
	 * @param y divisor (must be >= 0)
	 * @return ⌈x/y⌉
	 * @throws IllegalArgumentException if x < 0 or y < 0
	 */
	public static int ceilDiv(int x, int y) {
		if (x < 0 || y < 0) {
			throw new IllegalArgumentException("dividend and divisor must each be greater than or equal to zero");
		}
		// y must be positive, since zero passes the check but the division throws
		// ArithmeticException. x + y - 1 must also fit in an int, or the result wraps negative.
		return (x + y - 1) / y;
	}

	public static int clampInt(int value, int min, int max) {
		if (!assertionsOff)
			assert min <= max;
		return Math.max(min, Math.min(value, max));
	}

	public static long clampLong(long value, long min, long max) {
		if (!assertionsOff)
			assert min <= max;
		return Math.max(min, Math.min(value, max));
	}

	/**
	 * Calculates weighted mean: Σ(values * weights) / Σ(weights).
	 * @param valCollection collection of values
	 * @param weightCollection collection of weights (must correspond to values)
	 * @return weighted mean, or null if total weight is zero
	 */
	public static <T extends Number> Double weightedMean(Collection<T> valCollection, Collection<T> weightCollection) {
		// val and weight are a list's pairs
		double sum = 0;
		// Values and weights are consumed pairwise; fewer weights than values throws
		// NoSuchElementException. The denominator sums every weight, including any left unpaired.
		Iterator<T> wit = weightCollection.iterator();
		for (T val : valCollection) {
			if (!assertionsOff)
				assert wit.hasNext();
			sum += val.doubleValue() * wit.next().doubleValue();
	    }
		double w = sum(weightCollection);
		if (w == 0) {
			return null;
		}
	    // Example: values [2, 4] with weights [1, 3] give (2 + 12) / 4 = 3.5.
	    return sum / w;
	}

	/**
	 * Compares two floats for approximate equality within an epsilon tolerance.
	 * @param a first float
	 * @param b second float
	 * @param epsilon maximum difference to consider equal
	 * @return true if values are equal or within epsilon
	 */
	public static boolean approxEquals(final float a, final float b, final float epsilon) {
		// The == check covers equal infinities, where a - b would be NaN. NaN is never
		// approximately equal to anything.
		return (a == b || Math.abs(a - b) < epsilon);
	}

	/**
	 * Calculates variance of a collection using Welford's algorithm.
	 * @param value list of numeric values
	 * @return variance
	 * @throws IllegalArgumentException if list is empty
	 */
	public static double variance(final Collection<? extends Number> value) {
		if (value.isEmpty())
			throw new IllegalArgumentException(
					"collection is empty");
	
		// Welford method
		double mean = 0.0;
		double m2 = 0.0;
		long n = 0;
		for (Number x : value) {
			double d = x.doubleValue();
			n++;
			double delta = d - mean;
			mean = mean + delta / n;
			m2 = m2 + delta * (d - mean);
		}
		// Divides by n, so this is the population variance. Example: [1, 2, 3] leaves m2 = 2 and
		// returns 2 / 3. Welford's update avoids the cancellation of a sum-of-squares formula.
		return m2 / n;
	}

	/**
	 * Calculates the sum of all values in a collection.
	 * @param value collection of numeric values
	 * @return sum of all values
	 */
	public static double sum(final Collection<? extends Number> value) {
		// An empty collection sums to 0; null elements throw NullPointerException.
		double sum = 0;
		for (Number x : value) {
			sum += x.doubleValue();
		}
		return sum;
	}

	public static double average(double t1, double t2) {
		return (t1 + t2) / 2;
	}

	public static float clampFloat(float value, float min, float max) {
		if (!assertionsOff)
			assert (min <= max);
		float clamped = Math.max(min, Math.min(value, max));
		return clamped;
	}

	public static int clampOrMin(int value, int min, int max) {
		if (!assertionsOff)
			assert min <= max; // otherwise, garbage in, garbage out
		// Out-of-range values return min, not the nearer bound, e.g. clampOrMin(15, 0, 10) returns
		// 0.
		if (min <= value && value <= max)
			return value;
		return min;
	}

}
