package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.bradania.tn.weather.R;

/** The binding of layout/fragment_settings: its views by id. */
public abstract class SettingsBaseBinding extends ViewDataBinding {
  public final TextView cityValueText;
  public final Button changeCityButton;
  public final CheckBox locationSharingCheckBox;
  public final CheckBox backgroundTestingCheckBox;
  public final TextView privacyLinkText;
  public final Button sendLogsButton;

  protected SettingsBaseBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    this.cityValueText = root.findViewById(R.id.city_value_text);
    this.changeCityButton = root.findViewById(R.id.change_city_button);
    this.locationSharingCheckBox = root.findViewById(R.id.location_sharing_check_box);
    this.backgroundTestingCheckBox = root.findViewById(R.id.background_testing_check_box);
    this.privacyLinkText = root.findViewById(R.id.privacy_link_text);
    this.sendLogsButton = root.findViewById(R.id.send_logs_button);
  }
}
