/*
 * Fetches a device location through the fused location provider and hands it, or an error, to a
 * LocationDelegate. start runs checkLocationSettings, which builds the client, picks accuracy and
 * interval from whether AppStateStore holds a stored mode, installs the callback, checks Play
 * services, sends an asynchronous settings check and then requests updates right away. The
 * settings result comes back later in resolveLocationSettings, which may ask an Activity to
 * resolve disabled location settings. fusedClient, locationRequest and locationCallback are
 * lateinit and set only in checkLocationSettings, so requestLocationUpdates must not run before
 * it.
 */
package com.bradania.tn.weather.services

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.bradania.tn.weather.R
import app.weather.AppLogger
import delegate.LocationDelegate
import state.AppStateStore
import java.util.concurrent.TimeUnit

class FusedLocationController(private val context: Context, private var locationDelegate: LocationDelegate) {

    private val tag = "FusedLocationController"

    private lateinit var fusedClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private lateinit var locationRequest: LocationRequest
    private var activity: Activity? = null

    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates() {
        // Either fine or coarse permission is enough; with neither, the delegate gets
        // onError(null) rather than a message.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Results are delivered on the main looper, so the callback runs on the UI thread.
            fusedClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        } else
            locationDelegate.onError(null)
    }

    private fun checkLocationSettings() {
        fusedClient = LocationServices.getFusedLocationProviderClient(context)

        val googleApiClient = GoogleApiClient.Builder(context)
            .addApi(LocationServices.API)
            .build()

        googleApiClient.connect()
        locationRequest = LocationRequest.create()

        // No stored mode means high accuracy every 2000 ms; otherwise balanced power with a 300000
        // ms interval and a 120000 ms fastest interval.
        if (AppStateStore.getStoredMode() == null) {
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            locationRequest.interval = 2000
            locationRequest.fastestInterval = 2000
        } else {
            locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            locationRequest.interval = TimeUnit.MINUTES.toMillis(5)
            locationRequest.fastestInterval = TimeUnit.MINUTES.toMillis(2)
        }

        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        builder.setAlwaysShow(true)

        // Delivers each received location and stops further updates
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                for (location in locationResult.locations) {
                    location?.let {
                        AppLogger.logMessage("$tag: Got Location => $it")
                        locationDelegate.onLocation(it)
                        // Updates are removed after the first non-null location, but the loop
                        // still runs over the rest of the batch, so a batch of three non-null
                        // locations calls onLocation three times.
                        fusedClient.removeLocationUpdates(locationCallback)
                    }
                }
            }
        }

        // The check runs after the callback is built but before anything is requested, and the API
        // client is disconnected before returning so its connection is not left open.
        if (!isPlayServicesAvailable()) {
            locationDelegate.onError(context.getString(R.string.play_services_missing_error))
            googleApiClient.disconnect()
            return
        }

        // The settings check is asynchronous; requestLocationUpdates on the next lines does not
        // wait for it, so updates can start before any settings resolution happens.
        val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback {
            googleApiClient.disconnect()
            resolveLocationSettings(it.status)
        }
        requestLocationUpdates()
    }

    private fun resolveLocationSettings(it: Status) {
        // The parameter is already a Status, so this reads the same status back.
        val status = it.status

        // Only RESOLUTION_REQUIRED is handled; success and every other code fall through with no
        // action.
        when (status.statusCode) {
            CommonStatusCodes.RESOLUTION_REQUIRED ->
                try {
                    // With neither permission granted, the method returns without telling the
                    // delegate anything.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        return

                    // Throwing here sends the missing-Activity case through the same catch, so the
                    // delegate gets the enable-location error.
                    if (activity == null) {
                        throw IntentSender.SendIntentException("Activity is NULL")
                    }

                    status.startResolutionForResult(activity!!, 105)
                } catch (e: IntentSender.SendIntentException) {
                    locationDelegate.onError(context.getString(R.string.enable_location_service_error))
                    AppLogger.logMessage("$tag::PendingIntent unable to execute request.")
                }
        }
    }

    /**
     * Only SUCCESS counts; states such as an update being required are treated the same as Play
     * services being absent.
     */
    private fun isPlayServicesAvailable(): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(context)
        return result == ConnectionResult.SUCCESS
    }

    /**
     * Each call builds a new client, request, callback and API connection; repeated calls are not
     * guarded.
     */
    fun start() {
        checkLocationSettings()
    }
}
