package com.bradania.tn.weather

import android.app.Application
import android.app.Service
import android.os.Looper
import com.bradania.tn.weather.services.WeatherWidgetService
import com.bradania.tn.weather.services.WeatherWidgetServiceFieldInjector
import com.bradania.tn.weather.services.WeatherWidgetServiceInjector
import com.bradania.tn.weather.services.WidgetRefreshBroadcaster
import com.bradania.tn.weather.services.WidgetRefreshBroadcasterFieldInjector
import com.bradania.tn.weather.services.WidgetRefreshInjector
import com.orhanobut.hawk.Hawk
import dagger.hilt.android.components.ServiceComponent
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import j9.a_2
import network.HttpClientFactory
import network.RestSourceFactory
import network.WeatherApiFactory
import org.robolectric.Shadows.shadowOf
import state.AppStateStore
import stubs.server.LocalServer
import weather.repository.WeatherRepository
import java.util.Locale

/** The local server, fresh app state, and waiting for background work in Robolectric tests. */
object WeatherTestSupport {
    const val TUNIS_LAT = "36.8065"
    const val TUNIS_LON = "10.1815"

    /** Starts the stand-in server on a free port and points the app's HTTP client at it. */
    fun startServer(): LocalServer = LocalServer.start(0).also {
        System.setProperty("weather.server", it.baseUrl())
    }

    fun freshState(app: Application) {
        Hawk.init(app).build()
        Hawk.deleteAll()
        AppStateStore.latitude = null
        AppStateStore.longitude = null
        AppStateStore.cityName = null
        AppStateStore.forecastResponse = null
        AppStateStore.aqiResponse = null
        AppStateStore.locale = Locale.US
    }

    fun repository() = WeatherRepository(WeatherApiFactory.create(RestSourceFactory.create(HttpClientFactory.create())))

    /** Fetches the weather of a place into AppStateStore through the screens' ViewModel. */
    fun loadWeather(city: String, lat: String, lon: String) {
        AppStateStore.cityName = city
        a_2(repository()).updateLocation(lat, lon)
        waitFor { Hawk.contains("APP_STATE_SERIALIZED") }
    }

    /** Runs the main looper until the condition holds (background threads keep going meanwhile). */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * The test's Application: stands for the DI graph where the service and the refresh receiver take
 * their dependencies (the graph itself comes with the app start).
 */
class WeatherTestApp : Application(), GeneratedComponentManager<Any> {
    private val component = Component()

    override fun generatedComponent(): Any = component

    class Component : GeneratedComponent, ServiceComponentManager.ServiceComponentBuilderEntryPoint, WidgetRefreshInjector {
        override fun serviceComponentBuilder(): ServiceComponentBuilder = object : ServiceComponentBuilder {
            override fun service(service: Service): ServiceComponentBuilder = this
            override fun build(): ServiceComponent = ServiceInjector()
        }

        override fun injectWidgetRefreshBroadcaster(widgetRefreshBroadcaster: WidgetRefreshBroadcaster) =
            WidgetRefreshBroadcasterFieldInjector.setBroadcasterDependency(widgetRefreshBroadcaster, WeatherTestSupport.repository())
    }

    class ServiceInjector : ServiceComponent, WeatherWidgetServiceInjector {
        override fun injectWeatherWidgetService(weatherWidgetService: WeatherWidgetService) =
            WeatherWidgetServiceFieldInjector.setWeatherWidgetDependency(
                weatherWidgetService,
                WeatherApiFactory.create(RestSourceFactory.create(HttpClientFactory.create()))
            )
    }
}
