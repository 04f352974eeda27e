// Stand-in for the data-binding runtime (not served here): only the members the app calls.
package androidx.databinding;

/** Marker of the binding adapters' component; the app uses none. */
public interface DataBindingComponent {
}
