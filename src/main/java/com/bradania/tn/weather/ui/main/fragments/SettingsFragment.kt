/*
 * Builds the settings screen: the current city, the location-sharing and background-testing
 * checkboxes, a privacy link and a research link embedded in the checkbox text. Checkbox states
 * come from Hawk, defaulting to true, and every change is saved back and passed on to SpeedProbe.
 * The change-city button opens place search for a result. The city text is refreshed by
 * updateSubtitle and whenever the consent state emits a value.
 */
package com.bradania.tn.weather.ui.main.fragments

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CompoundButton
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.orhanobut.hawk.Hawk
import com.bradania.tn.weather.R
import com.bradania.tn.weather.di.WeatherApp
import com.bradania.tn.weather.ui.search.SearchPlaceActivity
import app.databinding.SettingsBaseBinding
import app.speedcheck.SpeedProbe
import state.AppStateStore
import app.weather.AppLogger
import app.weather.CommonUtils

class SettingsFragment : Fragment(R.layout.fragment_settings) {

    private lateinit var binding: SettingsBaseBinding
    /**
     * Attached to the background-testing checkbox text through CommonUtils.setClickableSpans, so
     * tapping that part of the text opens the research link in a viewer.
     */
    private val researchLinkSpan = object : ClickableSpan() {
        override fun onClick(view: View) {
            val httpIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.research_studies_link)))
            startActivity(httpIntent)
        }
    }

    /**
     * Saves the choice before passing it to SpeedProbe; context is the nullable fragment context.
     */
    private fun onLocationSharingChanged(buttonView: CompoundButton, isChecked: Boolean) {
        Hawk.put("LOCATION_SHARING", isChecked)
        SpeedProbe.setTrackingEnabled(context, isChecked)
    }

    private fun onBackgroundTestingChanged(buttonView: CompoundButton, isChecked: Boolean) {
        Hawk.put("BACKGROUND_TESTING", isChecked)
        SpeedProbe.setDataCollection(context, isChecked)
    }

    /**
     * Public, but it reads the lateinit binding, so it may only be called after onViewCreated has
     * run.
     */
    fun updateSubtitle() = binding.run {
        cityValueText.text = AppStateStore.getCityName()
    }

    private fun onPlaceSearchClick(view: View) {
        val intent = Intent(context, SearchPlaceActivity::class.java)
        // The chosen place comes back to this fragment tagged with request code 1337.
        startActivityForResult(intent, 1337)
    }

    private fun onPrivacyClick(view: View) {
        val httpIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_link)))
        startActivity(httpIntent)
    }

    private fun onFeedbackClick(view: View) {
        AppLogger.showLogFilePicker(requireActivity())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = DataBindingUtil.bind(view)!!
        binding.sendLogsButton.visibility = View.GONE

        binding.cityValueText.text = AppStateStore.getCityName()
        CommonUtils.setClickableSpans(
            binding.backgroundTestingCheckBox,
            arrayOf<ClickableSpan>(researchLinkSpan)
        )

        binding.locationSharingCheckBox.isChecked = Hawk.get("LOCATION_SHARING", true)
        binding.backgroundTestingCheckBox.isChecked = Hawk.get("BACKGROUND_TESTING", true)

        // Listeners are attached after the restore so that setting isChecked from storage does not
        // call SpeedProbe again.
        binding.locationSharingCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            onLocationSharingChanged(buttonView, isChecked)
        }

        binding.backgroundTestingCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            onBackgroundTestingChanged(buttonView, isChecked)
        }

        binding.changeCityButton.setOnClickListener { clickedView -> onPlaceSearchClick(clickedView) }
        // The OR adds the underline while keeping the paint flags the view already has.
        binding.privacyLinkText.paintFlags = Paint.UNDERLINE_TEXT_FLAG or binding.privacyLinkText.paintFlags
        binding.privacyLinkText.setOnClickListener { clickedView -> onPrivacyClick(clickedView) }

        binding.sendLogsButton.setOnClickListener { clickedView -> onFeedbackClick(clickedView) }

        // Tied to viewLifecycleOwner, so the observer stops when the view is destroyed and never
        // touches a stale binding.
        WeatherApp.getConsentState().observe(viewLifecycleOwner) {
            binding.cityValueText.text = AppStateStore.getCityName()
        }
    }

    companion object {
        fun create() = SettingsFragment()
    }
}
