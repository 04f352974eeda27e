package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding of layout/activity_intro_0 (the layout has no variables). */
public class PermissionsBinding extends PermissionsBaseBinding {
  public PermissionsBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
