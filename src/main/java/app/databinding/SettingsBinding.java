package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding of layout/fragment_settings_0 (the layout has no variables). */
public class SettingsBinding extends SettingsBaseBinding {
  public SettingsBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
