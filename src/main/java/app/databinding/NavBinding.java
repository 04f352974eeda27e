package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding of layout/activity_new_main_0 (the layout has no variables). */
public class NavBinding extends NavBaseBinding {
  public NavBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
