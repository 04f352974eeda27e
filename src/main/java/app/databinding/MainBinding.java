package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding of layout/activity_main_0 (the layout has no variables). */
public class MainBinding extends MainBaseBinding {
  public MainBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
