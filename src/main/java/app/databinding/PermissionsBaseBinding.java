package app.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** The binding of layout/activity_intro: its views by id. */
public abstract class PermissionsBaseBinding extends ViewDataBinding {

  protected PermissionsBaseBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
