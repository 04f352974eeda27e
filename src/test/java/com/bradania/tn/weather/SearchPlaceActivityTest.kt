package com.bradania.tn.weather

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bradania.tn.weather.ui.search.SearchPlaceActivity
import com.orhanobut.hawk.Hawk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import state.AppStateStore
import stubs.server.LocalServer

/** City search: the local server's places answer the forward geocoding. */
@RunWith(RobolectricTestRunner::class)
class SearchPlaceActivityTest {
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = WeatherTestSupport.startServer()
        WeatherTestSupport.freshState(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun open(): SearchPlaceActivity = Robolectric.buildActivity(SearchPlaceActivity::class.java).setup().get()

    @Test
    fun search_listsTheMatchingPlaces_andPickingOneReturnsIt() {
        val activity = open()
        val input = activity.findViewById<EditText>(R.id.search_view)

        input.setText("Atlantis")
        WeatherTestSupport.waitFor { activity.searchModel().places.value != null }
        assertEquals(0, activity.adapter!!.itemCount)

        input.setText("Sou")
        WeatherTestSupport.waitFor { activity.adapter!!.itemCount > 0 }
        assertEquals(1, activity.adapter!!.itemCount)
        val list = activity.findViewById<RecyclerView>(R.id.search_recycler)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Sousse, Sousse, Tunisia", row.findViewById<TextView>(R.id.tv_cityname).text.toString())

        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1337, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertEquals("35.8256", AppStateStore.latitude)
        assertEquals("10.636", AppStateStore.longitude)
        assertEquals("Sousse", AppStateStore.cityName)
        assertEquals(listOf("35.8256", "10.636", "Sousse"), Hawk.get<List<String>>("IS_MANUAL_LOCATION"))
    }

    @Test
    fun search_oneLetterAsksNothing_andBackReturns1338() {
        val activity = open()
        activity.findViewById<EditText>(R.id.search_view).setText("S")
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertNull(activity.searchModel().places.value)
        assertEquals(0, activity.adapter!!.itemCount)

        activity.findViewById<View>(R.id.back_button).performClick()
        assertEquals(1338, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
