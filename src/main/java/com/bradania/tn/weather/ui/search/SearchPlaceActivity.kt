/*
 * Lets the user search places by text and pick one as the manual location. Typing is debounced by
 * a Timer before runSearch passes the text to searchModel(). Results come in through
 * onLocationsLoaded and replace the adapter's list. A click writes the coordinates and name to
 * AppStateStore and to Hawk under IS_MANUAL_LOCATION, then finishes with result code 1337; Back
 * finishes with 1338. onCreate binds the layout before initListeners and initRecycler2 run, since
 * both use binding.
 */
package com.bradania.tn.weather.ui.search

import app.weather.ui.SearchResultsAdapter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.orhanobut.hawk.Hawk
import com.bradania.tn.weather.R
import app.databinding.SearchBaseBinding
import state.AppStateStore
import app.weather.AppLogger
import utils.hideKeyboard
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class SearchPlaceActivity : SearchPlaceActivityBase() {

	private lateinit var binding: SearchBaseBinding
	/**
	 * Null until initRecycler2 runs, and onLocationsLoaded skips results while it is null; it can
	 * only be set from inside this class.
	 */
	var adapter: SearchResultsAdapter? = null
		private set


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = DataBindingUtil.setContentView(this, R.layout.activity_search_place)
		overridePendingTransition(R.anim.opening_anim, R.anim.closing_anim)
		setup(this)
		initListeners()
		initRecycler2()
	}

	override fun onBackPressed() {
		// Result code 1338 marks leaving without a pick, distinct from the 1337 set after a
		// selection.
		setResult(1338, null)
		finish()
		overridePendingTransition(R.anim.opening_anim, R.anim.closing_anim)
	}

	private fun initRecycler2() {
		adapter =
			SearchResultsAdapter(
				this,
				ArrayList()
			) { clickedItem: JsonObject ->
				AppLogger.logMessage("SearchPlaceActivity::initRecycler():clickedItem(): BEFORE -> ${AppStateStore.describe()}")

				binding.progressIndicator.visibility = View.VISIBLE
				// "center" holds [longitude, latitude]
				val coords = clickedItem["center"].asJsonArray
				// Index 1 is latitude and index 0 is longitude; e.g. center [13.4, 52.5] stores
				// lat "52.5" and lon "13.4" as Double.toString strings.
				val latNum = coords[1].asDouble
				val lonNum = coords[0].asDouble
				val latValue = latNum
				val lonValue = lonNum
				val lat = latValue.toString()
				val lon = lonValue.toString()
				AppStateStore.setLatitude(lat)
				AppStateStore.setLongitude(lon)
				AppStateStore.setPlaceName(clickedItem["text"].asString)
				Hawk.put(
					"IS_MANUAL_LOCATION",
					listOf(lat, lon, clickedItem["text"].asString)
				)
				AppLogger.logMessage("SearchPlaceActivity::initRecycler():clickedItem(): AFTER -> ${AppStateStore.describe()}")
				runOnUiThread {
					hideKeyboard(this, binding.searchView)
					setResult(1337, null)
					finish()
				}
			}
		binding.searchRecycler.adapter = adapter
		val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
		binding.searchRecycler.layoutManager = layoutManager
		val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
		// A missing divider drawable makes the !! throw; the exception is logged and the
		// decoration keeps its default drawable.
		try {
			val verticalDrawable: Drawable = ContextCompat.getDrawable(this, R.drawable.search_divider)!!
			dividerItemDecoration.setDrawable(verticalDrawable)
		} catch (e: Exception) {
			AppLogger.logThrowable(e)
			AppLogger.recordException(e)
		}
		binding.searchRecycler.addItemDecoration(dividerItemDecoration)
	}

	private fun initListeners() {
		binding.backButton.setOnClickListener { onBackPressed() }
		binding.searchView.addTextChangedListener(object : TextWatcher {
			private var timer = Timer()
			private val delay = 500L

			override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

			override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

			override fun afterTextChanged(editable: Editable?) {
				val searchText = editable.toString()
				// Blank input clears results at once, while a single non-blank character neither
				// clears nor searches, so old results stay. Two or more trimmed characters restart
				// the 500 ms delay, so typing "Rome" quickly fires only one search, for the full
				// text.
				if (searchText.trim().length == 0) {
					adapter?.clearItems()
				} else if (searchText.trim().length >= 2) {
					// A cancelled Timer cannot take new tasks, so a fresh one is created after
					// each cancel.
					timer.cancel()
					timer = Timer()
					timer.schedule(object : TimerTask() {
						override fun run() {
							// Runs on the Timer's background thread, not the UI thread.
							runSearch(searchText)
						}
					}, delay)
				}
			}
		})
		binding.searchView.requestFocus()
	}


	private fun runSearch(searchText: String) {
		searchModel().search(searchText)
	}

	override fun onLocationsLoaded(isOnline: Boolean, result: JsonArray?) {
		// Offline or null results are ignored, leaving the current list on screen.
		if (isOnline && result != null) {
			if (adapter != null) {
				val theList: MutableList<JsonObject> = ArrayList()
				for (i in 0 until result.size()) {
					theList.add(result[i].asJsonObject)
				}
				adapter?.replaceItems(theList)
			}
		}
	}

	companion object
}
