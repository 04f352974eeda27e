package com.bradania.tn.weather.di

import app.di.BaseApplication
import app.weather.AppLogger
import app.weather.SingleEventLiveData
import app.prefs.Prefs
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.EnumMap

class WeatherApp: BaseApplication() {

    override fun onCreate() {
        super.onCreate()

        // Stored preferences are loaded before Firebase and the logger are set up.
        Prefs.get(applicationContext).load()
        FirebaseApp.initializeApp(this)
        AppLogger.initLogFile(this)

        // Every analytics consent type is granted
        EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus>(FirebaseAnalytics.ConsentType::class.java).apply {
            this[FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE] = FirebaseAnalytics.ConsentStatus.GRANTED
            this[FirebaseAnalytics.ConsentType.AD_STORAGE] = FirebaseAnalytics.ConsentStatus.GRANTED
            this[FirebaseAnalytics.ConsentType.AD_USER_DATA] = FirebaseAnalytics.ConsentStatus.GRANTED
            this[FirebaseAnalytics.ConsentType.AD_PERSONALIZATION] = FirebaseAnalytics.ConsentStatus.GRANTED
        }.let {
            // All four consent types go to analytics as granted on every app start; nothing
            // here reads a stored user choice first.
            FirebaseAnalytics.getInstance(this).setConsent(it)
        }
    }

    companion object {
        /**
         * Shared by the whole process through the companion object.
         */
        private val consentState = SingleEventLiveData<Boolean>()
        fun getConsentState() = consentState
    }
}
