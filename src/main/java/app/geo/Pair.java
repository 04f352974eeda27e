package app.geo;

/**
 * A simple immutable pair of two values.
 *
 * @param <T> the type of the first element
 * @param <U> the type of the second element
 */
public class Pair<T, U> {
	/**
	 * The fields are final, but the referenced objects are stored as given and may still change.
	 */
	public final T first;
	public final U second;

	public Pair(T first, U second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * Factory method to create a Pair.
	 *
	 * @param <T> the type of the first element
	 * @param <U> the type of the second element
	 * @param first the first element
	 * @param second the second element
	 * @return a new Pair containing the two elements
	 */
	public static <T, U> Pair<T, U> of(T first, U second) {
		return new Pair<T, U>(first, second);
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Any Pair, including a subclass or one with other type arguments, is equal when both
		// elements are equal; nulls compare equal to nulls.
		if (!(o instanceof Pair))
			return false;
		Pair other = (Pair) o;
		return (first != null ? first.equals(other.first) : other.first == null)
				&& (second != null ? second.equals(other.second) : other.second == null);
	}

	@Override
	public int hashCode() {
		int result = 17;
		// Null elements contribute 0, so (null, null) hashes to 17 * 37 * 37 = 23273, which is
		// consistent with equals.
		result = 37 * result + ((first == null) ? 0 : first.hashCode());
		result = 37 * result + ((second == null) ? 0 : second.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Null elements print as "null", e.g. "(a,null)".
		return "(" + first + "," + second + ")";
	}

}
