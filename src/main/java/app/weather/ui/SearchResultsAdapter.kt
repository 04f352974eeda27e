/*
 * Shows place search results as a RecyclerView list of names and reports a tapped place to the
 * callback given at construction. Each result is a Gson JsonObject, aliased here as Listenable.
 * The adapter changes the caller's ArrayList directly: replaceItems and clearItems empty it,
 * refill it when needed and redraw the whole list.
 */
package app.weather.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject as Listenable
import com.bradania.tn.weather.R
import java.util.ArrayList

class SearchResultsAdapter(
    private val context: Context,
    private val places: ArrayList<Listenable>,
    private val onItemClickListener: (Listenable) -> Unit
) : RecyclerView.Adapter<SearchResultsAdapter.SearchViewHolder>() {

    /**
     * ViewHolder for each item in the list.
     * It holds references to all Views and provides a convenient access to them.
     */
    inner class SearchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cityNameView: TextView = itemView.findViewById(R.id.tv_cityname)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SearchViewHolder {
        // Inflate a layout (layout_item_search.xml) into a view object
        val inflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.layout_item_search, parent, false)

        return SearchViewHolder(view)
    }

    /**
     * Suppresses the lint warning for a full refresh, since the whole contents are swapped and
     * every row must be rebound.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun replaceItems(newList: MutableList<Listenable>) {
        places.clear()
        places.addAll(newList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return places.size
    }

    fun clearItems() {
        places.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(
        holder: SearchViewHolder,
        position: Int
    ) {
        val place = places[position]

        // An object without a place_name field shows N/A instead of failing on the missing field.
        if (place.has("place_name")) {
            holder.cityNameView.text = place.get("place_name").asString
        } else {
            holder.cityNameView.text = "N/A"
        }

        // A new listener is set on every bind, so a recycled row reports its current place and not
        // one bound earlier.
        holder.itemView.setOnClickListener {
            onItemClickListener(place)
        }

    }

}
