package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding of layout/fragment_alerts_0 (the layout has no variables). */
public class SettingsAlertsBinding extends SettingsAlertsBaseBinding {
  public SettingsAlertsBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
