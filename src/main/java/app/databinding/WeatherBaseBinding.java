package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.bradania.tn.weather.R;

/** The binding of layout/fragment_current_weather: its views by id. */
public abstract class WeatherBaseBinding extends ViewDataBinding {
  public final LinearLayout waqiContainer;
  public final TextView airQualityHelpButton;
  public final TextView airQualityTitleText;
  public final TextView airQualityValueText;
  public final TextView dateText;
  public final TextView timeText;
  public final TextView temperatureText;
  public final TextView weatherStateText;
  public final TextView windValueText;
  public final TextView windStateText;
  public final TextView windTitleText;
  public final ImageView windArrowImage;
  public final TextView cityNameText;
  public final ImageView currentSymbolImage;
  public final ImageView backgroundImage;
  public final TextView weekPeriod1Text;
  public final TextView weekPeriod2Text;
  public final TextView weekPeriod3Text;
  public final TextView tempPeriod1Text;
  public final TextView tempPeriod2Text;
  public final TextView tempPeriod3Text;
  public final ImageView symbolPeriod1Image;
  public final ImageView symbolPeriod2Image;
  public final ImageView symbolPeriod3Image;

  protected WeatherBaseBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    this.waqiContainer = root.findViewById(R.id.waqi_container);
    this.airQualityHelpButton = root.findViewById(R.id.air_quality_help_button);
    this.airQualityTitleText = root.findViewById(R.id.air_quality_title_text);
    this.airQualityValueText = root.findViewById(R.id.air_quality_value_text);
    this.dateText = root.findViewById(R.id.date_text);
    this.timeText = root.findViewById(R.id.time_text);
    this.temperatureText = root.findViewById(R.id.temperature_text);
    this.weatherStateText = root.findViewById(R.id.weather_state_text);
    this.windValueText = root.findViewById(R.id.wind_value_text);
    this.windStateText = root.findViewById(R.id.wind_state_text);
    this.windTitleText = root.findViewById(R.id.wind_title_text);
    this.windArrowImage = root.findViewById(R.id.wind_arrow_image);
    this.cityNameText = root.findViewById(R.id.city_name_text);
    this.currentSymbolImage = root.findViewById(R.id.current_symbol_image);
    this.backgroundImage = root.findViewById(R.id.background_image);
    this.weekPeriod1Text = root.findViewById(R.id.week_period1_text);
    this.weekPeriod2Text = root.findViewById(R.id.week_period2_text);
    this.weekPeriod3Text = root.findViewById(R.id.week_period3_text);
    this.tempPeriod1Text = root.findViewById(R.id.temp_period1_text);
    this.tempPeriod2Text = root.findViewById(R.id.temp_period2_text);
    this.tempPeriod3Text = root.findViewById(R.id.temp_period3_text);
    this.symbolPeriod1Image = root.findViewById(R.id.symbol_period1_image);
    this.symbolPeriod2Image = root.findViewById(R.id.symbol_period2_image);
    this.symbolPeriod3Image = root.findViewById(R.id.symbol_period3_image);
  }
}
