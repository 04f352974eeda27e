/*
 * Runs the alternative main screen built on the Navigation component: a NavHostFragment whose
 * controller is bound to the bottom navigation view. On creation it repeats MainActivity's service
 * setup and starts a one-shot WPS location request, and the result goes to a WpsCallback. An
 * activity result of 1337 reloads weather and sets the consent state to true. Both handled
 * WeatherEvent types only refresh the widget.
 */
package com.bradania.tn.weather.ui.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import com.bradania.tn.weather.R
import com.bradania.tn.weather.di.WeatherApp
import com.bradania.tn.weather.utils.AlarmReceiver
import app.weather.CommonUtils
import app.databinding.NavBaseBinding
import events.WeatherEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.speedcheck.SpeedProbe
import app.config2.StreetAddressLookup
import app.config2.WpsClient
import app.config2.XpsClient

class NewMainActivity : NewMainActivityBase() {
    private lateinit var binding: NavBaseBinding
    private lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_new_main)
        // The cast throws if nav_host_container is missing or is not a NavHostFragment.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_container) as NavHostFragment
        navController = navHostFragment.navController
        // Links menu items to navigation destinations with matching ids, and keeps the checked
        // item in step with the controller.
        NavigationUI.setupWithNavController(binding.navigation, navController)
        setupAppServices()
        initWpsLocation()
    }

    private fun setupAppServices() {
        SpeedProbe.runLaunchTest(this)
        SpeedProbe.setEnabled(this, false)
        // Asks for notification permission on API 33 and later, with the same request code 101 as
        // MainActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }
        AlarmReceiver.scheduleAll(this)
        CommonUtils.updateWidget(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 1337) {
            updateWeather()
            // Sets the value held by WeatherApp's consent state to TRUE after starting the weather
            // reload.
            WeatherApp.getConsentState().value = java.lang.Boolean.TRUE
        }
    }

    private fun updateWeather() {
        // When no coordinates are stored, both arguments become the text "null".
        weatherFeature.updateLocation(CommonUtils.getStoredCoordinates()?.latitude().toString(), CommonUtils.getStoredCoordinates()?.longitude().toString())
    }

    private fun initWpsLocation() {
        // runCatching swallows any exception from creating the client, setting the key or starting
        // the request, and the result is discarded.
        runCatching {
            val client: WpsClient = XpsClient(this)

            client.setKey("YOUR_WPS_API_KEY")

            // Asks for a location without street-address lookup; the outcome is handed to a new
            // WpsCallback.
            client.getLocation(null, StreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, false, WpsCallback())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: WeatherEvent?) {
        // Unlike MainActivity, neither event type reloads weather or touches the UI here.
        if (event != null && event.type == 2) {
            // UPDATE_FROM_API
            CommonUtils.updateWidget(this)
        } else if (event != null && event.type == 0) {
            CommonUtils.updateWidget(this)
        }
    }
}
