/*
 * Turns the stored forecast periods into one row per day, with the lowest and highest temperature
 * and the most frequent daytime condition. Periods are walked in order, and temperatures and
 * condition counts build up until the day of month changes. At that point the finished day is
 * summarised and the counters are reset, and the last day is added after the loop. As in the other
 * list fragments, calls made before onViewCreated are ignored. Failures here are only logged and
 * reported.
 */
package com.bradania.tn.weather.ui.main.fragments

import android.os.Bundle
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.bradania.tn.weather.R
import app.databinding.WeekForecastBaseBinding
import weatherdata.DayForecast
import events.WeatherEvent
import state.AppStateStore
import app.weather.ui.WeeklyForecastAdapter
import app.weather.AppLogger
import app.weather.CommonUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.TimeZone
import java.util.TreeSet

class WeekFragment : Fragment(R.layout.fragment_week) {

  private var adapter: WeeklyForecastAdapter? = null
  private lateinit var binding: WeekForecastBaseBinding
  private var viewCreated: Boolean = false

  /**
   * The viewCreated guard keeps calls made before onViewCreated away from the lateinit binding.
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
      // A missing forecast or period list throws through the !!, and the catch below then leaves
      // the list as it was.
      AppStateStore.getForecast()?.data?.periods!!.also { periods ->
        val adapterList = mutableListOf<DayForecast>()
        val locale = AppStateStore.getLocale()
        // The 'Z' is quoted, so it is matched as literal text; the formatter's time zone is set
        // to UTC so the time is read as UTC.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", locale)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        // -1 never matches a day of month; it is replaced by the first period's day whenever
        // periods exist.
        var currentDay = -1
        var lastDay: Date = Date()
        val temperatures: MutableSet<Int> = TreeSet()
        val conditions: MutableMap<String, Int> = HashMap()
        val calendar = Calendar.getInstance()
        // Adds the cached day: its lowest and highest temperature and its most frequent daytime condition.
        fun addDaySummary() {
          // The first entry is always taken because condition is null, and a later entry replaces
          // it only with a strictly higher count; for rain=2 then cloudy=3 the result is cloudy.
          // With equal counts, whichever entry the HashMap yields first wins.
          var condition: String? = null
          var count = 1
          for ((key, value) in conditions)
            if (condition == null || value > count) {
              condition = key
              count = value
            }
          // The TreeSet is sorted and holds no duplicates, so temperatures 12, 15, 12 give {12,
          // 15}, with 12 as the minimum and 15 as the maximum.
          adapterList.add(DayForecast(temperatures.first(), temperatures.last(), lastDay, CommonUtils.getDrawableId(requireContext(), condition)))
        }
        // Seeding currentDay with the first period's day stops the first loop pass from being
        // taken as a day change.
        if (periods.isNotEmpty()) {
          lastDay = dateFormat.parse(periods[0].time)!!
          calendar.time = lastDay
          currentDay = calendar.get(Calendar.DAY_OF_MONTH)
        }
        for (period in periods) {
          val date = dateFormat.parse(period.time)!!
          calendar.time = date
          // The calendar uses the device's default time zone, so days split at local midnight even
          // though times are parsed as UTC. In UTC+2, for example, 22:00Z already belongs to the
          // next day.
          val day = calendar.get(Calendar.DAY_OF_MONTH)
          if (day != currentDay) {
            // switched day - summarize already cached day
            addDaySummary()
            AppLogger.logMessage("WeekFragment::updateUI():: FINAL -> ${lastDay.date} | ${temperatures.first()}#${temperatures.last()}")

            // reset
            temperatures.clear()
            conditions.clear()
            currentDay = day
          }

          period.details?.weather?.temperature.also { e ->
            e?.value?.let { temperature ->  temperatures.add(temperature.toInt()) }
          }
          AppLogger.logMessage("WeekFragment::updateUI():: ${period.time} | ${period.details?.weather?.temperature?.value?.toInt()}")

          // Only periods from 07:00 to 17:00 local time, both included, count toward the day's
          // condition.
          calendar.get(Calendar.HOUR_OF_DAY).also { hour ->
            if (hour in 7..17) {
              CommonUtils.getPeriodDescription(period).toString().also {descr ->
                conditions[descr] = (conditions[descr] ?: 0) + 1
              }
            }
          }
          // lastDay still holds the previous day's last period when a day change triggers
          // addDaySummary, so each row is dated within its own day.
          lastDay = date
        }
        // The last day has no following day change, so it is added here; with no periods the
        // adapter gets an empty list.
        if (temperatures.isNotEmpty()) addDaySummary()
        adapter = WeeklyForecastAdapter(requireContext(), adapterList)
      }

      binding.weekForecastList.layoutManager = LinearLayoutManager(context)
      binding.weekForecastList.adapter = adapter
    } catch (e: Exception) {
      AppLogger.logThrowable(e)
      AppLogger.recordException(e)
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    binding = DataBindingUtil.bind(view)!!
    viewCreated = true
    updateForecast(WeatherEvent())
  }

  companion object {
    fun create() = WeekFragment()
  }
}
