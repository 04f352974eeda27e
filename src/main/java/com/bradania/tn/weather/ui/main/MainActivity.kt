/*
 * Runs the main weather screen: a ViewPager2 of five pages kept in step with a bottom navigation
 * bar, plus the refresh, progress and one-time prompt logic around it. Weather reloads are started
 * by a swipe, by an activity result of 1337, or by a type 2 WeatherEvent, and each goes through
 * updateWeather. Results come back as EventBus events, which feed the pager adapter and widget and
 * then post ProgressBarEvent(false) to hide the overlay. The binding, pagerAdapter and
 * weatherUpdated flag are shared by all handlers. EventBus delivery only happens between onStart
 * and onStop.
 */
package com.bradania.tn.weather.ui.main

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.jakewharton.processphoenix.ProcessPhoenix
import com.bradania.tn.weather.R
import com.bradania.tn.weather.utils.AlarmReceiver
import app.weather.AppLogger
import app.weather.CommonUtils
import app.databinding.MainBaseBinding
import events.ProgressBarEvent
import events.WeatherEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import app.weather.ui.WeatherPagerAdapter
import app.speedcheck.SpeedProbe
import state.AppStateStore
import app.prefs.Prefs
import java.util.Locale

class MainActivity : MainActivityBase(), BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Created in onCreate; callers use ?. so a result or event arriving before creation is skipped
     * instead of throwing.
     */
    private var pagerAdapter: WeatherPagerAdapter? = null
    /**
     * Assigned by DataBindingUtil in onCreate; every view helper reads it, so none may run before
     * that or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: MainBaseBinding
    /**
     * Set to true by a swipe refresh; the type 2 WeatherEvent handler calls updateWeather only
     * while it is false.
     */
    private var weatherUpdated = false

    companion object

    /**
     * Hides both the full-screen background and the main bar, the same pair that showProgressBar
     * reveals.
     */
    private fun hideProgressBar() {
        binding.backgroundProgress.visibility = View.GONE
        binding.mainProgressBar.visibility = View.GONE
    }

    private fun setupSwipeRefresh() {
        binding.swipeRefresher.setOnRefreshListener {
            refreshOnSwipe()
        }
    }

    /**
     * runOnUiThread runs the block at once when already on the main thread and posts it otherwise.
     */
    private fun refreshOnSwipe() {
        runOnUiThread {
            onSwipeRefreshComplete()
        }
    }

    /**
     * Stops the swipe spinner before showing the smaller progress indicator, so only one loading
     * cue stays visible while the new fetch runs.
     */
    private fun onSwipeRefreshComplete() {
        binding.swipeRefresher.isRefreshing = false
        setProgressVisible(true)
        weatherUpdated = true
        updateWeather()
    }

    /**
     * The flag defaults to true, so the check runs from the first launch until one fetch succeeds;
     * the listener is tied to this activity, so it is dropped if the activity stops first.
     */
    private fun checkIs5gPhone() {
        val logFlag = Prefs.get("IS_LOG_5G_CONVERSION", true)
        if (logFlag) {
            val rc = FirebaseRemoteConfig.getInstance()
            rc.fetchAndActivate().addOnCompleteListener(this) { task -> detect5gDevice(task) }
        }
    }

    /**
     * Compares the upper-cased device model with each entry of the JSON array in the
     * "listOf5gDevices" remote value and logs the event at most once, stopping at the first match.
     * For example, a model "abc-1" and an entry "ABC-1" both become "ABC-1" and match. A failed
     * fetch or unparsable JSON leaves the flag set, so the check is retried on a later launch.
     */
    private fun detect5gDevice(task: Task<Boolean>) {
        try {
            if (task.isSuccessful) {
                // Locale.US keeps upper-casing independent of the device language, for example the
                // Turkish dotted and dotless i.
                val deviceModel = Build.MODEL.uppercase(Locale.US)
                val arr: String = FirebaseRemoteConfig.getInstance().getString("listOf5gDevices")
                val list5gDevices = JSONArray(arr)
                for (i in 0 until list5gDevices.length()) {
                    val itemModel: String = list5gDevices.getString(i).uppercase(Locale.US)
                    if (deviceModel.contentEquals(itemModel)) {
                        CommonUtils.logEvent2(this, "install_on_5g_phone")
                        break
                    }
                }
                // Cleared even when no model matched, because a successful fetch already answered
                // the question for this device.
                Prefs.put("IS_LOG_5G_CONVERSION", false)
            }
        } catch (throwable: Exception) {
            AppLogger.logThrowable(throwable)
            AppLogger.recordExceptionWithContext(throwable, this)
        }
    }

    /**
     * Public and thread-agnostic: work is moved to the UI thread before any view is touched.
     */
    fun setProgressVisible(visible: Boolean) {
        runOnUiThread {
            applyProgressVisibility(visible)
        }
    }

    private fun applyProgressVisibility(visible: Boolean) {
        // Clears any running view animation so the new visibility shows at once.
        binding.progressIndicator.clearAnimation()
        binding.progressIndicator.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun showProgressBar() {
        binding.backgroundProgress.visibility = View.VISIBLE
        binding.mainProgressBar.visibility = View.VISIBLE
    }

    private fun updateWeather() {
        AppLogger.logMessage("MainActivity::updateWeather()")
        // If no coordinates are stored, the safe call yields null and toString() turns it into the
        // text "null" for both arguments.
        weatherFeature.updateLocation(CommonUtils.getStoredCoordinates()?.latitude().toString(), CommonUtils.getStoredCoordinates()?.longitude().toString())
    }

    private fun scheduleAlarms() {
        AlarmReceiver.scheduleAll(this)
        // Refreshes the widget right after the alarms are scheduled, so it does not wait for the
        // first alarm.
        CommonUtils.updateWidget(this)
    }

    /**
     * Uses two preferences: a permanent opt-out flag and a due time in milliseconds, where 0 means
     * not yet set. On first launch at time T the due time becomes T + 86,400,000 (24 × 60 × 60 ×
     * 1000). A launch at T plus 1 hour returns early, and a launch at T plus 25 hours shows the
     * dialog.
     */
    private fun showAppRateDialog() {
        if (Prefs.get("APP_RATE_DIALOG_DONT_SHOW_ANYMORE", false)) {
            AppLogger.logMessage("showAppRateDialog(): DONT_SHOW_ANYMORE == true")
            return
        }
        val whenToShowTimestamp = Prefs.get<Long>("APP_RATE_DIALOG_TIMESTAMP", 0L)
        if (whenToShowTimestamp != 0L) {
            val currentTimeMillis = System.currentTimeMillis()
            if (currentTimeMillis < whenToShowTimestamp) {
                AppLogger.logMessage("showAppRateDialog(): currentTimeMillis() < whenToShowTimestamp")
                return
            }
            // Not cancelable, so the user must press one of the three buttons, and each handler
            // records the choice in Prefs.
            AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_rate_dialog_title))
                    .setMessage(getString(R.string.app_rate_dialog_message))
                    .setCancelable(false)
                    .setPositiveButton(R.string.app_rate_dialog_yes) { _: DialogInterface?, _: Int -> onRateYesClicked() }
                    .setNeutralButton(R.string.app_rate_dialog_later) { dialog: DialogInterface, _: Int -> onRateLaterClicked(dialog) }
                    .setNegativeButton(R.string.app_rate_dialog_no) { dialog: DialogInterface, _: Int -> onRateNoClicked(dialog) }
                    .show()
        } else {
            // First launch: show the dialog one day from now
            Prefs.put("APP_RATE_DIALOG_TIMESTAMP", System.currentTimeMillis() + 86400000L)
            AppLogger.logMessage("showAppRateDialog(): First launch. Set when to show dialog (timestamp)")
        }
    }

    /**
     * Opts out for good, then tries the store app's market URI and falls back to the web page when
     * no app handles that scheme.
     */
    private fun onRateYesClicked() {
        Prefs.put("APP_RATE_DIALOG_DONT_SHOW_ANYMORE", true)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.packageName)))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.packageName)))
        }
    }

    /**
     * Moves the due time to one day after this click, not after the first launch.
     */
    private fun onRateLaterClicked(dialog: DialogInterface) {
        Prefs.put("APP_RATE_DIALOG_TIMESTAMP", System.currentTimeMillis() + 86400000L)
        dialog.dismiss()
    }

    private fun onRateNoClicked(dialog: DialogInterface) {
        Prefs.put("APP_RATE_DIALOG_DONT_SHOW_ANYMORE", true)
        dialog.dismiss()
    }

    /**
     * Maps the five menu ids to pager positions 0 to 4. An unknown id returns false, so the bar
     * does not mark it selected.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.navigation_mainScreen -> {
                binding.viewPager.currentItem = 0
                return true
            }
            R.id.navigation_hourByHour -> {
                binding.viewPager.currentItem = 1
                return true
            }
            R.id.navigation_weekForecast -> {
                binding.viewPager.currentItem = 2
                return true
            }
            R.id.navigation_alerts -> {
                binding.viewPager.currentItem = 3
                return true
            }
            R.id.navigation_settings -> {
                binding.viewPager.currentItem = 4
                return true
            }
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads weather with the full overlay and asks the pager adapter to refresh its settings
        // page.
        if (resultCode == 1337) {
            AppLogger.logMessage("MainActivity::onActivityResult():CITY_SELECTED_RESULT")
            showProgressBar()
            updateWeather()
            pagerAdapter?.refreshSettings()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val data = intent
        // When the intent carries this extra, ProcessPhoenix restarts the whole app process, which
        // happens before super.onCreate.
        val recreated = data.getBooleanExtra("activity_locale_changed", false)
        if (recreated) {
            ProcessPhoenix.triggerRebirth(this)
        }
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)
        SpeedProbe.runLaunchTest(this)
        SpeedProbe.setEnabled(this, false)
        // POST_NOTIFICATIONS is a runtime permission only from API 33. The request uses code 101,
        // and no result handler for it is present here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
                }
            }
        injectActivity(this)
        scheduleAlarms()
        setupSwipeRefresh()
        CommonUtils.logEvent2(this, "WApp_main_activity_on_create")

        // Setup ViewPager
        pagerAdapter = WeatherPagerAdapter(this)
        binding.viewPager.adapter = pagerAdapter
        // ViewPager2 keeps up to this many pages on each side of the current page, so all five
        // pages stay created while switching.
        binding.viewPager.offscreenPageLimit = 5

        // Handles the pager-to-bar direction, so swiping checks the matching menu item;
        // onNavigationItemSelected handles the bar-to-pager direction.
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                AppLogger.logMessage("MainActivity::onPageSelected: position -> $position")
                when (position) {
                    0 -> binding.navigationBar.menu.findItem(R.id.navigation_mainScreen).isChecked = true
                    1 -> binding.navigationBar.menu.findItem(R.id.navigation_hourByHour).isChecked = true
                    2 -> binding.navigationBar.menu.findItem(R.id.navigation_weekForecast).isChecked = true
                    3 -> binding.navigationBar.menu.findItem(R.id.navigation_alerts).isChecked = true
                    4 -> binding.navigationBar.menu.findItem(R.id.navigation_settings).isChecked = true
                }
            }
        })

        // Setup bottom navigation
        binding.navigationBar.setOnNavigationItemSelectedListener(this)
        // Runs after the listener is set, so selecting the item also moves the pager to page 0.
        binding.navigationBar.selectedItemId = R.id.navigation_mainScreen
        showAppRateDialog()
        checkIs5gPhone()
    }

    override fun onDestroy() {
        // Stores AppStateStore in Prefs when the activity is destroyed.
        Prefs.put("APP_STATE_SERIALIZED", AppStateStore)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: WeatherEvent?) {
        // Type 2 may start another location update and refreshes the widget, while type 0 hands
        // the event data to the pager. Every event, including null, ends by posting
        // ProgressBarEvent(false).
        if (event != null && event.type == 2) {
            AppLogger.logMessage("MainActivity::onMessageEvent():UPDATE_FROM_API - Reloading WidgetDATA")
            if (!weatherUpdated) {
                updateWeather()
                weatherUpdated = false
            }
            CommonUtils.updateWidget(this)
        } else if (event != null && event.type == 0) {
            pagerAdapter?.updateWeatherData(event)
            CommonUtils.updateWidget(this)
        }
        AppLogger.logMessage("MainActivity::onMessageEvent():UpdateUIEvent")
        EventBus.getDefault().post(ProgressBarEvent(false))
    }

    override fun onStart() {
        super.onStart()
        // EventBus throws when a subscriber registers twice, so the check guards against that.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        // Unregistering in onStop stops delivery to a stopped activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ProgressBarEvent) {
        AppLogger.logMessage("MainActivity::onMessageEvent():MainProgressBarEvent: isShow -> " + event.isShow())
        // Driven by events such as the one this activity posts after each WeatherEvent.
        if (event.isShow()) {
            showProgressBar()
        } else {
            hideProgressBar()
        }
    }
}
