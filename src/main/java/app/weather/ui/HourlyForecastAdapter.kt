/*
 * Binds hourly forecast entries to RecyclerView rows. Each row shows the time, temperature, wind
 * speed with a direction arrow, a text description and an optional icon. Entries are filtered once
 * at construction by CommonUtils.filterValidPeriods. Each bind parses the entry's ISO timestamp
 * into one shared Calendar and formats the day and time from it. It then parses the previous
 * entry's timestamp into that same Calendar to decide whether the day header is shown. The parser,
 * formatters, Calendar and last parsed date are adapter fields, reused across binds rather than
 * created per row.
 */
package app.weather.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.weather.AppLogger
import app.weather.CommonUtils
import state.AppStateStore
import com.bradania.tn.weather.R
import weather.forecast.ForecastEntry
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * An adapter for the hourly forecast list
 */
class HourlyForecastAdapter(
    private val context: Context,
    list: List<ForecastEntry>
) : RecyclerView.Adapter<HourlyForecastAdapter.HourlyViewHolder>() {

    /**
     * Entries displayed in the list, one per row.
     */
    private val items: List<ForecastEntry> = CommonUtils.filterValidPeriods(list.toMutableList())

    /**
     * Timestamps end in a literal Z, so the parser is pinned to UTC; without this zone the text
     * would be read as device-local time.
     */
    private val isoParser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", AppStateStore.locale).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    /**
     * The output formats keep the default zone, so a parsed UTC instant is shown in the device's
     * local time.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", AppStateStore.locale)
    private val dayFormat = SimpleDateFormat("EEEE dd MMMM yyyy", AppStateStore.locale)
    private val calendar = Calendar.getInstance()
    /**
     * Holds the last successfully parsed timestamp and is not cleared between binds, so a row
     * whose time fails to parse reuses the previously parsed value.
     */
    private var currentDate: Date? = null
    private var previousDay: Int = 0

    /**
     * ViewHolder for each item in the list.
     * It holds references to all Views and provides a convenient access to them.
     */
    inner class HourlyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dateView: TextView = itemView.findViewById(R.id.textView_date)
        val timePeriodView: TextView = itemView.findViewById(R.id.textView_timePeriod)
        val tempView: TextView = itemView.findViewById(R.id.textView_temp)
        val weatherStateView: TextView = itemView.findViewById(R.id.textView_weatherState)
        val windSpeedView: TextView = itemView.findViewById(R.id.textView_windSpeedVal)
        val iconView: ImageView = itemView.findViewById(R.id.imageView_weatherIcon)
        val arrowView: ImageView = itemView.findViewById(R.id.imageView_windArrow)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): HourlyViewHolder {
        // Inflate a layout (item_hourly_forecast_list.xml) into a view object
        val inflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.item_hourly_forecast_list, parent, false)

        return HourlyViewHolder(view)
    }


    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(
        holder: HourlyViewHolder,
        position: Int
    ) {
        if (items.isEmpty()) return

        val entry = items[position]

        try {
            currentDate = isoParser.parse(entry.time)
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
        }

        // Moves the shared Calendar to this entry; the day text, day number and time below all
        // read from it before it is reused for the previous entry.
        currentDate?.let { calendar.timeInMillis = it.time }

        val dateText = dayFormat.format(calendar.time)
        holder.dateView.text = dateText

        // Get date
        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)

        // Extract time
        val timeText = try {
            timeFormat.format(calendar.time)
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            ""
        }
        holder.timePeriodView.text = timeText

        // Get previous date for comparison
        previousDay = -1
        // For row 0, previousDay stays -1, which never equals a day of month (1 to 31), so the
        // first row always shows its date. Otherwise the previous entry's timestamp overwrites
        // this entry's time in the Calendar, which is why currentDay and timeText were taken
        // first.
        if (position != 0) {
            val prevItem = items[position - 1]
            try {
                calendar.time = isoParser.parse(prevItem.time)!!
            } catch (e: Exception) {
                AppLogger.logThrowable(e)
            }
            previousDay = calendar.get(Calendar.DAY_OF_MONTH)
        }

        // Hide date if same as previous
        if (currentDay != previousDay) {
            holder.dateView.visibility = View.VISIBLE
        } else {
            holder.dateView.visibility = View.GONE
        }

        // Set temperature
        holder.tempView.text = String.format(context.getString(R.string.temperature_template), entry.details?.weather?.temperature?.value?.toInt())

        // Arrow direction
        if (entry.details?.weather?.temperature?.windDirection != null) {
            // Show arrow
            holder.arrowView.visibility = View.VISIBLE
            // The null check above makes these non-null assertions hold. A missing direction
            // leaves the arrow INVISIBLE rather than GONE, so the row keeps its layout.
            CommonUtils.setArrowDirection2(holder.arrowView, entry.details!!.weather!!.temperature!!.windDirection!!)
        } else {
            // Hide arrow
            holder.arrowView.visibility = View.INVISIBLE
        }

        // Set wind speed
        holder.windSpeedView.text = String.format(context.getString(R.string.windSpeed_template), entry.details?.weather?.temperature?.windSpeed)

        // Periods descriptions
        val periods = CommonUtils.getPeriodDescription(entry)
        // The same period description drives both this text and the icon lookup below.
        val yrNo = CommonUtils.getYrNoText(context, periods)
        holder.weatherStateView.text = yrNo

        // Weather icons (optional)
        val iconResId = CommonUtils.getDrawableId(context, periods)
        // A null resource id hides the icon with GONE. Rows are recycled, so VISIBLE must be set
        // again whenever an icon exists.
        if (iconResId != null) {
            holder.iconView.visibility = View.VISIBLE
            holder.iconView.setImageResource(iconResId)
        } else {
            holder.iconView.visibility = View.GONE
        }
    }
}
