package app.geo;

/**
 * Generic predicate function interface for testing properties of objects.
 * <p>
 * It is used by collection utilities to filter elements based on custom criteria.
 * </p>
 *
 * <p>Example usage:</p>
 * <pre>
 *   Predicate<String> nonEmpty = new Predicate<String>() {
 *       public boolean test(String s) {
 *           return s != null && !s.isEmpty();
 *       }
 *   };
 * </pre>
 *
 * @param <T> the type of object being tested
 */
public interface Predicate<T> {
	/**
	 * Return true to keep the item; FilteredIterable skips every item for which this returns
	 * false.
	 */
	boolean test(T item);
}
