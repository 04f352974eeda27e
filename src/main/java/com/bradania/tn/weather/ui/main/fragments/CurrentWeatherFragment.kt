/*
 * Shows the current weather, a three-day outlook and an air-quality badge, all read from
 * AppStateStore. onViewCreated binds the layout, hides the air-quality views, sets viewCreated,
 * stamps the date and time, and then calls updateUI2. updateUI2 always refreshes the badge first.
 * For any event type other than 1, it then picks the forecast entry that covers the present, fills
 * in the current conditions and background, and groups later entries into the next three calendar
 * days. A forecast that is missing or empty opens ErrorActivity and finishes the host activity.
 */
package com.bradania.tn.weather.ui.main.fragments

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import app.databinding.WeatherBaseBinding
import app.weather.AppLogger
import app.weather.CommonUtils
import app.weather.WeatherIconResolver
import events.WeatherEvent
import com.bradania.tn.weather.R
import com.bradania.tn.weather.ui.other.ErrorActivity
import com.squareup.picasso.Picasso
import weather.forecast.ForecastEntry
import state.AppStateStore
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class CurrentWeatherFragment : Fragment(R.layout.fragment_current_weather) {

    /**
     * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException,
     * which is why updateUI2 checks viewCreated first.
     */
    private lateinit var binding: WeatherBaseBinding

    /**
     * Becomes true only after binding has been assigned, so updateUI2 can tell whether the views
     * exist yet.
     */
    private var viewCreated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // bind returns null when the view is not a data-binding layout, and the !! turns that into
        // a NullPointerException.
        binding = DataBindingUtil.bind<WeatherBaseBinding>(view)!!

        // The badge starts hidden, and only updateAirQualityUI reveals it once air-quality data is
        // found, which happens in the updateUI2 call below.
        binding.waqiContainer.visibility = View.GONE
        binding.airQualityHelpButton.visibility = View.GONE
        viewCreated = true

        applyTextShadows()

        // Full weekday name, full month name and an unpadded day of the month, in the app's
        // locale.
        val df = SimpleDateFormat("EEEE, MMMM d", AppStateStore.getLocale())
        val today: Date = Calendar.getInstance().time
        binding.dateText.text = df.format(today)

        // 24-hour clock. Both labels are set only here, so they show the moment the view was
        // created.
        val dfTime = SimpleDateFormat("HH:mm", AppStateStore.getLocale())
        val todayTime: Date = Calendar.getInstance().time
        binding.timeText.text = dfTime.format(todayTime)

        // Renders whatever forecast and air-quality data the store already holds. An event whose
        // type is 1 would only refresh the badge.
        updateUI2(WeatherEvent())

        // One listener is shared by the help button, the value and the title, so tapping any of
        // them opens the same dialog.
        val airQualityClickListener = View.OnClickListener { onAqiClick(this@CurrentWeatherFragment, it) }

        binding.airQualityHelpButton.setOnClickListener(airQualityClickListener)
        binding.airQualityValueText.setOnClickListener(airQualityClickListener)
        binding.airQualityTitleText.setOnClickListener(airQualityClickListener)

        binding.waqiContainer.elevation = 8f
    }

    private fun onAqiClick(frag: CurrentWeatherFragment, v: View) {
        frag.showWaqiInfoDialog()
    }

    /**
     * Draws a black shadow (radius 1.6, offset 1.5 right and 1.3 down) behind every listed label.
     * Labels not in this list get no shadow.
     */
    private fun applyTextShadows() {
        val texts = ArrayList<TextView>()
        texts.add(binding.timeText)
        texts.add(binding.dateText)
        texts.add(binding.temperatureText)
        texts.add(binding.weatherStateText)
        texts.add(binding.windValueText)
        texts.add(binding.windStateText)
        texts.add(binding.weekPeriod1Text)
        texts.add(binding.weekPeriod2Text)
        texts.add(binding.weekPeriod3Text)
        texts.add(binding.tempPeriod1Text)
        texts.add(binding.tempPeriod2Text)
        texts.add(binding.tempPeriod3Text)
        texts.add(binding.cityNameText)
        texts.add(binding.airQualityValueText)
        texts.add(binding.airQualityTitleText)
        texts.add(binding.windTitleText)
        for (textView in texts) {
            textView.setShadowLayer(1.6f, 1.5f, 1.3f, Color.BLACK)
        }
    }

    /**
     * Returns early if the view does not exist yet. An exception anywhere below is logged and
     * leaves the views partly updated rather than crashing.
     */
    fun updateUI2(event: WeatherEvent) {
        AppLogger.logMessage("CurrentWeatherFragment::updateUI(): city -> " + AppStateStore.getCity())
        try {
            if (!viewCreated) {
                AppLogger.logMessage("CurrentWeatherFragment::updateUI(): onViewCreated == false")
                return
            }

            // 1 = only the air quality part needs refreshing
            if (event.type == 1) {
                AppLogger.logMessage("CurrentWeatherFragment::updateUI(): UPDATE_UI_WAQI")
                updateAirQualityUI()
                return
            }

            // The badge is refreshed before the forecast checks, so it updates even when a bad
            // forecast sends the user to the error screen.
            updateAirQualityUI()

            val currentCalendar = Calendar.getInstance()
            val forecastList: List<ForecastEntry>
            try {
                // The !! turns a null anywhere in the chain into an exception, and the catch
                // handles it the same way as a failure in the store call: error screen, then
                // return.
                forecastList = AppStateStore.getForecastResponse()?.data?.list!!
            } catch (ex: Exception) {
                AppLogger.logThrowable(ex)
                AppLogger.recordException(ex)

                val errMsg = getString(R.string.errorMsg_weeklyForecastError)
                showErrorAndFinish(errMsg)
                return
            }

            if (forecastList.isEmpty()) {
                AppLogger.logMessage("@ forecastList == null || forecastList.isEmpty()")
                val errMsg = getString(R.string.errorMsg_weeklyForecastError)
                showErrorAndFinish(errMsg)
                return
            }

            // Entry times must match this UTC pattern with a literal Z. Any other form makes parse
            // throw.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", AppStateStore.getLocale())
            sdf.timeZone = TimeZone.getTimeZone("UTC")

            val currentDate = Date()
            currentCalendar.time = currentDate

            var currentPeriod: ForecastEntry? = null

            // The background is chosen from the first list entry, not from the period picked
            // below.
            loadWeatherImageBackground2()

            // Expects entries in ascending time order. It keeps the last entry at or before now
            // and stops at the first future one. For example, with entries at 10:00, 11:00 and
            // 12:00 and the time now 11:30, it picks 11:00 and stops at 12:00. An entry that fails
            // to parse is logged and skipped.
            for (entry in forecastList) {
                try {
                    val periodDate = sdf.parse(entry.time)
                    if (periodDate.time <= currentDate.time) {
                        currentPeriod = entry
                    } else {
                        break
                    }
                } catch (e: Exception) {
                    AppLogger.logThrowable(e)
                    AppLogger.recordExceptionWithContext(e, context)
                }
            }

            // When the first entry is already in the future, index 0 is the fallback.
            if (currentPeriod == null) {
                AppLogger.logMessage("@ currentPeriod == null")
                currentPeriod = forecastList[0]
            }

            binding.cityNameText.text = AppStateStore.getCity()

            // toInt truncates toward zero, so 7.8 becomes 7 and -2.6 becomes -2.
            val temperatureVal = currentPeriod.details?.weather?.temperature?.value?.toInt()
            val temperatureStr = String.format(resources.getString(R.string.temperature_template), temperatureVal)
            binding.temperatureText.text = temperatureStr

            var weatherState = "-"
            try {
                // If the lookup throws, the label keeps the placeholder "-".
                weatherState = CommonUtils.getYrNoText(context, currentPeriod.details?.symbol?.listenable?.text).toString()
            } catch (e: Exception) {
                AppLogger.logThrowable(e)
                AppLogger.recordExceptionWithContext(e, context)
            }

            binding.weatherStateText.text = weatherState
            // The result is null when the context is gone, when the lookup returns null or when it
            // throws. In any of these cases the symbol is hidden with GONE.
            val drawableId = try {
                context?.let { CommonUtils.getDrawableId(it, currentPeriod.details?.symbol?.listenable?.text) }
            } catch (e: Exception) {
                AppLogger.logThrowable(e)
                AppLogger.recordExceptionWithContext(e, context)
                null
            }

            if (drawableId != null) {
                binding.currentSymbolImage.visibility = View.VISIBLE
                binding.currentSymbolImage.setImageResource(drawableId)
            } else {
                binding.currentSymbolImage.visibility = View.GONE
            }

            binding.windStateText.text = ""
            // With no wind direction, the arrow becomes INVISIBLE, not GONE, so it still takes up
            // its space in the layout.
            currentPeriod.details?.weather?.temperature?.windDirection?.also {
                binding.windArrowImage.visibility = View.VISIBLE
                CommonUtils.setArrowDirection2(binding.windArrowImage, it)
            } ?: run {
                binding.windArrowImage.visibility = View.INVISIBLE
            }

            currentPeriod.details?.weather?.temperature?.windSpeed?.also {
                binding.windValueText.visibility = View.VISIBLE
                val windStrTemplate = getString(R.string.windSpeed_template)
                val windSpeed = String.format(windStrTemplate, it)
                binding.windValueText.text = windSpeed
            } ?: run {
                binding.windValueText.visibility = View.INVISIBLE
            }

            // One list for each of the next three days, in order. forecastPeriods lets the loop
            // below pick a list by its index.
            val forecastList2: MutableList<ForecastEntry> = ArrayList()
            val forecastList3: MutableList<ForecastEntry> = ArrayList()
            val forecastList4: MutableList<ForecastEntry> = ArrayList()
            val forecastPeriods = listOf(forecastList2, forecastList3, forecastList4)

            currentCalendar.time = currentDate
            // Days are compared by day of the month in the device's time zone, even though the
            // timestamps are parsed as UTC.
            val todayCalendarDay = currentCalendar.get(Calendar.DAY_OF_MONTH)

            // Starts at -1 so that the first new day moves the index to 0.
            var periodNum = -1
            var periodCalendarDay = todayCalendarDay
            try {
                for (entry in forecastList) {

                    val periodDate = sdf.parse(entry.time)
                    currentCalendar.time = periodDate
                    val calendarDay = currentCalendar.get(Calendar.DAY_OF_MONTH)

                    // Only future entries on a day other than today are kept. If today is day 4,
                    // entries on day 4 are skipped. Day 5 goes to index 0, day 6 to 1 and day 7 to
                    // 2. The first day 8 entry raises the index to 3, which ends the loop.
                    if (periodDate.time > currentDate.time && todayCalendarDay != calendarDay) {
                        if (periodCalendarDay != calendarDay) {
                            periodCalendarDay = calendarDay
                            periodNum += 1
                            if (periodNum > 2) {
                                break
                            }
                        }

                        AppLogger.logMessage("$periodNum -> ${entry.time}")

                        // Consecutive entries from the same day go into the same list.
                        forecastPeriods[periodNum].add(entry)
                    }
                }
            } catch (e: Exception) {
                // Unlike the loop above, a parse failure here ends the whole grouping and keeps
                // only the entries added so far.
                AppLogger.logThrowable(e)
            }

            // Each list may be empty. The result supplies the icon, the high, the low and the day
            // used below.
            val forecastPeriod1 = CommonUtils.generateShortDayInfo(context, forecastList2)
            val forecastPeriod2 = CommonUtils.generateShortDayInfo(context, forecastList3)
            val forecastPeriod3 = CommonUtils.generateShortDayInfo(context, forecastList4)

            AppLogger.logMessage("=============")
            AppLogger.logMessage(forecastPeriod1.toString())
            AppLogger.logMessage(forecastPeriod2.toString())
            AppLogger.logMessage(forecastPeriod3.toString())

            // Abbreviated weekday name in the app's locale.
            val dayOfWeek = SimpleDateFormat("EEE", AppStateStore.getLocale())

            // A null icon hides the image with GONE.
            forecastPeriod1.icon?.also {
                binding.symbolPeriod1Image.visibility = View.VISIBLE
                binding.symbolPeriod1Image.setImageResource(it)
            } ?: run {
                binding.symbolPeriod1Image.visibility = View.GONE
            }

            // The template takes the high first, then the low.
            var templateH1H2 = String.format(resources.getString(R.string.temperatureShortWeek_template), forecastPeriod1.high, forecastPeriod1.low)
            binding.tempPeriod1Text.text = templateH1H2
            binding.weekPeriod1Text.text = dayOfWeek.format(forecastPeriod1.day)

            forecastPeriod2.icon?.also {
                binding.symbolPeriod2Image.visibility = View.VISIBLE
                binding.symbolPeriod2Image.setImageResource(it)
            } ?: run {
                binding.symbolPeriod2Image.visibility = View.GONE
            }

            // The second and third days repeat the same icon, temperature and weekday steps as the
            // first.
            templateH1H2 = String.format(resources.getString(R.string.temperatureShortWeek_template), forecastPeriod2.high, forecastPeriod2.low)
            binding.tempPeriod2Text.text = templateH1H2
            binding.weekPeriod2Text.text = dayOfWeek.format(forecastPeriod2.day)

            forecastPeriod3.icon?.also {
                binding.symbolPeriod3Image.visibility = View.VISIBLE
                binding.symbolPeriod3Image.setImageResource(it)
            } ?: run {
                binding.symbolPeriod3Image.visibility = View.GONE
            }
            templateH1H2 = String.format(resources.getString(R.string.temperatureShortWeek_template), forecastPeriod3.high, forecastPeriod3.low)
            binding.tempPeriod3Text.text = templateH1H2
            binding.weekPeriod3Text.text = dayOfWeek.format(forecastPeriod3.day)

        } catch (e: Exception) {
            // Catches failures from any step above, including the background and the date
            // formatting.
            AppLogger.logThrowable(e)
            AppLogger.recordExceptionWithContext(e, context)
        }
    }

    /**
     * Takes the first entry's symbol text. "day" or "night" in it decides between day and night
     * images, and otherwise the device's hour decides.
     */
    private fun loadWeatherImageBackground2() {
        AppLogger.logMessage("CurrentWeatherFragment::loadWeatherImageBackground()")

        try {
            val forecastList = AppStateStore.getForecastResponse()
            // An empty list or a null in the chain throws an Exception, which the catch below does
            // not handle. It goes on to updateUI2's catch.
            val forecastEntry = forecastList?.data?.list!![0]

            // A null symbol becomes the string "null", which contains neither word, so the hour
            // decides.
            val weatherSymbol = forecastEntry.details?.symbol?.listenable?.text.toString().lowercase()

            // The "day" check runs first. In the hour fallback, 6..19 is inclusive, so 19:45
            // counts as day and 20:10 as night.
            val isDayTime: Boolean = if (weatherSymbol.contains("day")) {
                true
            } else if (weatherSymbol.contains("night")) {
                false
            } else {
                val hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                hourOfDay in 6..19
            }

            val drawableId = WeatherIconResolver(0, isDayTime).getWeatherIcon(weatherSymbol)

            AppLogger.logMessage("CurrentWeatherFragment::++++WeatherSymbol: $weatherSymbol | isDayTime: $isDayTime | drawable: ${resources.getResourceName(drawableId)}")

            binding.backgroundImage.setImageResource(drawableId)

        } catch (err: Error) {
            System.gc()
            AppLogger.logThrowable(Exception(err))
            Picasso.get().load(R.drawable.background_night_blur).into(binding.backgroundImage)
        }
    }

    /**
     * Shows a dialog built from the dialog_waqi_info layout. setCancelable(true) lets the back
     * button dismiss it.
     */
    private fun showWaqiInfoDialog() {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        // The root is null, so the layout is inflated without a parent and the dialog supplies its
        // container.
        val customView = inflater.inflate(R.layout.dialog_waqi_info, null)
        builder.setView(customView)

        builder.setCancelable(true)

        val dialog: AlertDialog = builder.create()

        dialog.show()
    }

    /**
     * The message is passed under the extra key ERR_MSG. requireActivity throws once the fragment
     * is detached, so finish is wrapped in a try.
     */
    private fun showErrorAndFinish(msg: String) {
        val errIntent = Intent(context, ErrorActivity::class.java)
        errIntent.putExtra("ERR_MSG", msg)
        startActivity(errIntent)
        try {
            requireActivity().finish()
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
        }
    }

    private fun updateAirQualityUI() {
        // When there is no data, the method returns without touching the views, so the badge keeps
        // its current visibility.
        if (!AppStateStore.hasAqiData()) return

        if (AppStateStore.getAqiResponse() == null) return
        val response = AppStateStore.getAqiResponse()!!

        try {
            val aqiData = response.data
            // A null index is thrown into the catch below. The catch hides the value, title and
            // help button but leaves the container as it is.
            val aqi = aqiData?.aqi ?: throw Exception("aqi == null")

            val textColorRes: Int
            val layoutColorRes: Int

            // Branches are checked in order: up to 50, up to 100, up to 150, up to 200, below 300,
            // and everything else. For example, 120 falls in the third branch and gets black text
            // on the unhealthy-for-groups colour. 300 falls through to the last branch.
            when {
                aqi <= 50 -> {
                    textColorRes = android.R.color.white
                    layoutColorRes = R.color.colorWaqiGood
                }

                aqi <= 100 -> {
                    textColorRes = android.R.color.black
                    layoutColorRes = R.color.colorWaqiModerate
                }

                aqi <= 150 -> {
                    textColorRes = android.R.color.black
                    layoutColorRes = R.color.colorWaqiUnhealthyForGroups
                }

                aqi <= 200 -> {
                    textColorRes = android.R.color.white
                    layoutColorRes = R.color.colorWaqiUnhealthy
                }

                aqi < 300 -> {
                    textColorRes = android.R.color.white
                    layoutColorRes = R.color.colorWaqiVeryUnhealthy
                }

                else -> {
                    textColorRes = android.R.color.white
                    layoutColorRes = R.color.colorWaqiHazardous
                }
            }

            // Both colour resources are resolved against the activity, so this throws if the
            // fragment is detached, and the catch then hides the badge views.
            val layoutColor = ContextCompat.getColor(requireActivity(), layoutColorRes)
            val textColor = ContextCompat.getColor(requireActivity(), textColorRes)

            binding.waqiContainer.visibility = View.VISIBLE
            binding.airQualityHelpButton.visibility = View.VISIBLE
            binding.airQualityValueText.visibility = View.VISIBLE
            binding.airQualityTitleText.visibility = View.VISIBLE

            binding.waqiContainer.setBackgroundColor(layoutColor)
            binding.airQualityTitleText.setTextColor(textColor)
            binding.airQualityValueText.setTextColor(textColor)

            // The value is truncated to a whole number and formatted in the app's locale, so 87.9
            // is shown as 87.
            binding.airQualityValueText.text = String.format(AppStateStore.getLocale(), "%d", aqi.toInt())

        } catch (exc: Exception) {
            AppLogger.logThrowable(exc)

            binding.airQualityValueText.visibility = View.GONE
            binding.airQualityTitleText.visibility = View.GONE
            binding.airQualityHelpButton.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Creates the fragment with no arguments, so all its data comes from AppStateStore.
         */
        fun newInstance(): CurrentWeatherFragment = CurrentWeatherFragment()
    }


}
