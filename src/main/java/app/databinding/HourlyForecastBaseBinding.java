package app.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.bradania.tn.weather.R;

/** The binding of layout/fragment_hourly: its views by id. */
public abstract class HourlyForecastBaseBinding extends ViewDataBinding {
  public final RecyclerView hourlyForecastList;

  protected HourlyForecastBaseBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    this.hourlyForecastList = root.findViewById(R.id.hourly_forecast_list);
  }
}
