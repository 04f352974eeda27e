/*
 * Shows the stored forecast periods in a vertical list, rebuilding the adapter each time
 * updateForecast receives an event. A call made before the view exists is ignored, and
 * onViewCreated triggers the first render. If building the list fails, the error is logged and
 * reported, an error screen is opened with a message, and the host activity is finished.
 */
package com.bradania.tn.weather.ui.main.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.bradania.tn.weather.R
import com.bradania.tn.weather.ui.other.ErrorActivity
import app.databinding.HourlyForecastBaseBinding
import events.WeatherEvent
import state.AppStateStore
import app.weather.ui.HourlyForecastAdapter
import app.weather.AppLogger

class HourlyFragment : Fragment(R.layout.fragment_hourly) {

    private var adapter: HourlyForecastAdapter? = null
    private lateinit var binding: HourlyForecastBaseBinding
    private var viewCreated: Boolean = false

    /**
     * Called from outside the fragment; the viewCreated flag guards against using the lateinit
     * binding before onViewCreated has set it.
     */
    fun updateForecast(event: WeatherEvent) {
        if (!viewCreated) {
            return
        }
        // Events of type 1 leave the list as it is
        if (event.type == 1) {
            return
        }
        try {
            // With no forecast or no periods the adapter becomes null, which empties the list
            // instead of leaving old rows.
            adapter = AppStateStore.getForecast()?.data?.periods?.let { list ->
                HourlyForecastAdapter(requireContext(), list)
            }
            binding.hourlyForecastList.layoutManager = LinearLayoutManager(context)
            binding.hourlyForecastList.adapter = adapter
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            AppLogger.recordException(e)
            startActivity(Intent(context, ErrorActivity::class.java).apply {
                putExtra("ERR_MSG", getString(R.string.errorMsg_weeklyForecastError))
            })
            // Nested try because requireActivity throws if the fragment is no longer attached, and
            // that case should only be logged.
            try {
                requireActivity().finish()
            } catch (ex: Exception) {
                AppLogger.logThrowable(ex)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = DataBindingUtil.bind(view)!!
        viewCreated = true
        // Renders whatever forecast is already stored; as with any event, nothing happens if this
        // event's type is 1.
        updateForecast(WeatherEvent())
    }

    companion object {
        fun create() = HourlyFragment()
    }
}
