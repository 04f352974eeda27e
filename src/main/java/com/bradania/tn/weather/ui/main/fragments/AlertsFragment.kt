/*
 * Lets the user turn air-quality and temperature alerts on or off and set a threshold for each,
 * keeping all four values in Hawk. When the view is created it fills the inputs and switches from
 * stored values or defaults, and only then attaches the switch listeners. Switch changes are saved
 * at once, while thresholds are saved only in onPause. If AppStateStore reports the feature
 * disabled, the air-quality alert is stored as off and its controls are hidden.
 */
package com.bradania.tn.weather.ui.main.fragments

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.orhanobut.hawk.Hawk
import com.bradania.tn.weather.R
import app.databinding.SettingsAlertsBaseBinding
import state.AppStateStore

class AlertsFragment : Fragment(R.layout.fragment_alerts) {

    private lateinit var binding: SettingsAlertsBaseBinding

    /**
     * Each switch writes its new state under its own key as soon as it is toggled, so switches
     * need no save in onPause.
     */
    private fun setupListeners() {
        binding.airQualityAlertSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onAirQualityToggled(buttonView, isChecked)
        }

        binding.tempAlertSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onTemperatureToggled(buttonView, isChecked)
        }
    }

    private fun onAirQualityToggled(buttonView: CompoundButton, isChecked: Boolean) {
        Hawk.put("AIR_QUALITY_ALERT", isChecked)
    }

    private fun onTemperatureToggled(buttonView: CompoundButton, isChecked: Boolean) {
        Hawk.put("TEMPERATURE_ALERT", isChecked)
    }

    /**
     * Thresholds are saved only when the field holds a valid whole number, so clearing a field keeps
     * the last stored value.
     */
    override fun onPause() {
        super.onPause()
        val airQualityValue = binding.airQualityThresholdInput.text.toString()
        val tempValue = binding.tempThresholdInput.text.toString()

        // Input such as "12.5" or "abc" gives null and is skipped, while "160" is stored as 160.
        airQualityValue.toIntOrNull()?.let {
            Hawk.put("AIR_QUALITY_ALERT_THRESHOLD", it)
        }
        tempValue.toIntOrNull()?.let {
            Hawk.put("TEMPERATURE_ALERT_THRESHOLD", it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // bind attaches to the layout inflated by the Fragment constructor; the !! throws if that
        // layout has no data binding.
        binding = DataBindingUtil.bind(view)!!

        // Stored values for our alert thresholds, with defaults
        Hawk.get("AIR_QUALITY_ALERT_THRESHOLD", 151)?.let { aqiValue ->
            binding.airQualityThresholdInput.setText(aqiValue.toString())
        }
        Hawk.get("TEMPERATURE_ALERT_THRESHOLD", 40)?.let { temperatureValue ->
            binding.tempThresholdInput.setText(temperatureValue.toString())
        }

        // Are the two switches for our alerts activated?
        val isAirQualityAlertEnabled = Hawk.get("AIR_QUALITY_ALERT", true)
        val isTemperatureAlertEnabled = Hawk.get("TEMPERATURE_ALERT", true)
        binding.airQualityAlertSwitch.isChecked = isAirQualityAlertEnabled
        binding.tempAlertSwitch.isChecked = isTemperatureAlertEnabled

        // The switch was already set from the stored flag, but it is hidden along with its input,
        // and the stored flag is forced to false.
        if (!AppStateStore.isFeatureEnabled()) {
            Hawk.put("AIR_QUALITY_ALERT", false)
            binding.airQualityAlertSwitch.visibility = View.GONE
            binding.airQualityThresholdInput.visibility = View.GONE
        }
        // Listeners are attached after the restore above, so setting isChecked from storage does
        // not trigger a write back to Hawk.
        setupListeners()
    }

    companion object {
        fun create() = AlertsFragment()
    }
}
