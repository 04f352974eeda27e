package app.geo;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Internal helper that filters an iterable using a predicate.
 *
 * @param <T> the element type
 */
class FilteredIterable<T> implements Iterable<T> {
	private final Iterable<T> source;
	private final Predicate<? super T> predicate;

	/**
	 * Constructs a FilteredIterable with the given source and predicate.
	 *
	 * @param source the source iterable to filter
	 * @param predicate the predicate to test elements
	 */
	FilteredIterable(Iterable<T> source, Predicate<? super T> predicate) {
		this.source = source;
		this.predicate = predicate;
	}

	/**
	 * Returns an iterator over the elements in this iterable which match the predicate.
	 *
	 * @return a filtered iterator
	 */
	@Override
	public Iterator<T> iterator() {
		// Each call wraps a fresh source iterator, so separate iterations do not share match
		// state.
		return new FilteredIterator(source.iterator(), predicate);
	}

	/**
	 * Iterator that filters elements from a source iterator based on a predicate.
	 * Elements are only returned if they pass the predicate test.
	 */
	protected final class FilteredIterator implements Iterator<T> {
		private final Iterator<T> source;
		private final Predicate<? super T> predicate;

		/**
		 * When true, current holds an element that passed the predicate and has not yet been
		 * returned by next.
		 */
		private boolean matched;
		private T current;

		public FilteredIterator(Iterator<T> source, Predicate<? super T> predicate) {
			this.source = source;
			this.predicate = predicate;
			this.matched = false;
		}

		/**
		 * Returns true if there are more matching elements.
		 * Advances the source iterator until a match is found.
		 *
		 * @return true if a matching element is available
		 */
		public boolean hasNext() {
			// if already matched, simply return the flag.
			while (!matched && source.hasNext()) {
				// Only reached while no match is pending, so repeated hasNext calls never skip a
				// pending element.
				current = this.source.next();
				if (predicate.test(current)) {
					matched = true;
					return true;
				}
			}
			// either already matched or the source is exhausted
			return matched;
		}

		/**
		 * Returns the next matching element from the filtered collection.
		 *
		 * @return the next matching element
		 * @throws NoSuchElementException if no more matching elements are available
		 */
		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			T result = current;
			// release reference
			current = null;
			// Clearing the flag makes the next hasNext call advance the source again.
			matched = false;
			return result;
		}

		/**
		 * Removal is not supported because hasNext may already have moved the source past the
		 * element that next returned.
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
