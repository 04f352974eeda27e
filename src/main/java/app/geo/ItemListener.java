package app.geo;

/**
 * Listener notified when an item is ready.
 *
 * <p>Example usage:</p>
 * <pre>
 *   ItemListener listener = new ItemListener() {
 *       public void onItemReady(Listenable item) {
 *           // Custom logic when item is ready
 *       }
 *   };
 * </pre>
 */
public interface ItemListener {
	/**
	 * Receives the item that became ready, so one listener can serve several items.
	 */
	void onItemReady(Listenable item);
}
