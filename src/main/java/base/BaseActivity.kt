package base

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.google.gson.JsonArray
import j9.WeatherViewModel

/**
 * The screens' base: holds the ViewModel (made by the activity's ViewModel factory, which the
 * DI graph supplies) and hands search results to onLocationsLoaded.
 */
abstract class BaseActivity : AppCompatActivity() {

    val weatherFeature: WeatherViewModel by lazy { ViewModelProvider(this).get(WeatherViewModel::class.java) }

    fun searchModel(): WeatherViewModel = weatherFeature

    /** The extras the DI bases hand to the ViewModels' saved state. */
    fun getCreationExtras(): CreationExtras = defaultViewModelCreationExtras

    /** Delivers the ViewModel's search results to this screen while it is started. */
    fun setup(activity: BaseActivity) {
        weatherFeature.places.observe(activity) { result -> onLocationsLoaded(result != null, result) }
    }

    fun injectActivity(activity: BaseActivity) = setup(activity)

    open fun onLocationsLoaded(isOnline: Boolean, result: JsonArray?) {}
}
