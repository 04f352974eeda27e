// Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime, not served here):
// only the members the app's binding classes and screens call.
package androidx.databinding;

import android.view.View;

/** The base of the generated binding classes: holds the root view of the bound layout. */
public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
