package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding of layout/fragment_week_0 (the layout has no variables). */
public class WeekForecastBinding extends WeekForecastBaseBinding {
  public WeekForecastBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
