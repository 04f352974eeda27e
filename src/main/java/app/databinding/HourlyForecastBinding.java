package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding of layout/fragment_hourly_0 (the layout has no variables). */
public class HourlyForecastBinding extends HourlyForecastBaseBinding {
  public HourlyForecastBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
