package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding of layout/fragment_current_weather_0 (the layout has no variables). */
public class WeatherBinding extends WeatherBaseBinding {
  public WeatherBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
