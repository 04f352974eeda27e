package app.databinding;

import android.view.View;
import android.widget.EditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.bradania.tn.weather.R;

/** The binding of layout/fragment_alerts: its views by id. */
public abstract class SettingsAlertsBaseBinding extends ViewDataBinding {
  public final SwitchCompat airQualityAlertSwitch;
  public final SwitchCompat tempAlertSwitch;
  public final EditText airQualityThresholdInput;
  public final EditText tempThresholdInput;

  protected SettingsAlertsBaseBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    this.airQualityAlertSwitch = root.findViewById(R.id.air_quality_alert_switch);
    this.tempAlertSwitch = root.findViewById(R.id.temp_alert_switch);
    this.airQualityThresholdInput = root.findViewById(R.id.air_quality_threshold_input);
    this.tempThresholdInput = root.findViewById(R.id.temp_threshold_input);
  }
}
