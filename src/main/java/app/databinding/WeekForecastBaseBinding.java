package app.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.bradania.tn.weather.R;

/** The binding of layout/fragment_week: its views by id. */
public abstract class WeekForecastBaseBinding extends ViewDataBinding {
  public final RecyclerView weekForecastList;

  protected WeekForecastBaseBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    this.weekForecastList = root.findViewById(R.id.week_forecast_list);
  }
}
