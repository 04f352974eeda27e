/*
 * Supplies the five ViewPager2 pages: current weather, hourly, week, alerts and settings. All five
 * fragments are created once in init and handed out by createFragment by position. Updates look up
 * each page's fragment through the fragment manager and fall back to the held instance. Weather
 * data and settings changes therefore reach the fragment actually attached, including one restored
 * after recreation.
 */
package app.weather.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.weather.AppLogger
import com.bradania.tn.weather.ui.main.fragments.AlertsFragment
import com.bradania.tn.weather.ui.main.fragments.CurrentWeatherFragment
import com.bradania.tn.weather.ui.main.fragments.HourlyFragment
import com.bradania.tn.weather.ui.main.fragments.SettingsFragment
import com.bradania.tn.weather.ui.main.fragments.WeekFragment
import events.WeatherEvent

class WeatherPagerAdapter(
    fragmentActivity: FragmentActivity
) : FragmentStateAdapter(fragmentActivity) {

    private val fragmentManager = fragmentActivity.supportFragmentManager
    private lateinit var currentWeatherFragment: CurrentWeatherFragment
    private lateinit var hourlyFragment: HourlyFragment
    private lateinit var weekFragment: WeekFragment
    private lateinit var settingsFragment: SettingsFragment
    private lateinit var alertsFragment: AlertsFragment

    init {
        createFragments()
    }

    /**
     * Create fragments on initialization
     */
    private fun createFragments() {
        currentWeatherFragment = CurrentWeatherFragment.newInstance()
        hourlyFragment = HourlyFragment.create()
        weekFragment = WeekFragment.create()
        settingsFragment = SettingsFragment.create()
        alertsFragment = AlertsFragment.create()
    }

    /**
     * FragmentStateAdapter tags each page fragment as f plus its item id, and getItemId returns
     * the position by default, so position 1 looks up f1. A missing fragment, or one of another
     * type, yields held.
     */
    private inline fun <reified T : Fragment> attached(position: Int, held: T): T =
        fragmentManager.findFragmentByTag("f${getItemId(position)}") as? T ?: held

    fun refreshSettings() {
        attached(4, settingsFragment).updateSubtitle()
    }

    /**
     * A null event is ignored, and the alerts and settings pages receive no weather data.
     */
    fun updateWeatherData(event: WeatherEvent?) {
        event?.let {
            attached(0, currentWeatherFragment).updateUI2(it)
            attached(1, hourlyFragment).updateForecast(it)
            attached(2, weekFragment).updateForecast(it)
        }
    }


    /**
     * Return a fragment for the given position
     */
    override fun createFragment(position: Int): Fragment {
        AppLogger.logMessage("!!! ViewPagerAdapter:createFragment(): position -> $position")
        // Positions outside 0 to 4 fall back to the current weather page.
        return when (position) {
            0 -> currentWeatherFragment
            1 -> hourlyFragment
            2 -> weekFragment
            3 -> alertsFragment
            4 -> settingsFragment
            else -> currentWeatherFragment
        }
    }

    override fun getItemCount(): Int = 5
}
