package app.weather.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import state.AppStateStore
import com.bradania.tn.weather.R
import java.text.SimpleDateFormat
import weatherdata.DayForecast

/**
 * An adapter for the weekly forecast list
 */
class WeeklyForecastAdapter(
    private val context: Context,
    list: List<DayForecast>
) : RecyclerView.Adapter<WeeklyForecastAdapter.WeeklyViewHolder>() {

    /**
     * Days displayed in the list: all but the first, and only those with an icon.
     */
    private val days: List<DayForecast> = list.filterIndexed { index, _ -> index != 0 }.filter {
        // The first day is dropped, and so are days without an icon. Positions therefore do not
        // match indexes in the input list: with input [d0, d1 (no icon), d2], days is [d2].
        it.iconRes != null
    }


    /**
     * ViewHolder for each item in the list.
     * It holds references to all Views and provides a convenient access to them.
     */
    inner class WeeklyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dateView: TextView = itemView.findViewById(R.id.textView_date)
        val tempView: TextView = itemView.findViewById(R.id.textView_temp)
        val iconView: ImageView = itemView.findViewById(R.id.imageView_weatherIcon)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): WeeklyViewHolder {
        // Inflate a layout (item_weekly_forecast_list.xml) into a view object
        val inflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.item_weekly_forecast_list, parent, false)

        return WeeklyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return days.size
    }

    /**
     * These formats read AppStateStore.locale once, when the adapter is built. Later locale
     * changes need a new adapter.
     */
    private val dayNameFormat = SimpleDateFormat("EEEE", AppStateStore.locale)
    private val dateFormat = SimpleDateFormat("dd MMMM", AppStateStore.locale)

    override fun onBindViewHolder(
        holder: WeeklyViewHolder,
        position: Int
    ) {
        if (days.isEmpty()) return

        val day = days[position]

        val date = day.date

        // trimIndent strips the shared indentation, leaving two lines such as "Monday" and "05
        // March".
        val text = """
            ${dayNameFormat.format(date)}
            ${dateFormat.format(date)}
        """.trimIndent()

        holder.dateView.text = text

        // The template receives high first, then low.
        holder.tempView.text = String.format(context.getString(R.string.temperatureShortWeek_template), day.high, day.low)

        // Weather icons (optional)
        val iconResId = day.iconRes
        if (iconResId != null) {
            holder.iconView.visibility = View.VISIBLE
            holder.iconView.setImageResource(iconResId)
        } else {
            holder.iconView.visibility = View.GONE
        }
    }
}
