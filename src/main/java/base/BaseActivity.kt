package base

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonArray
import j9.a_2

/**
 * The screens' base: holds the ViewModel (made by the activity's ViewModel factory, which the
 * DI graph supplies) and hands search results to onLocationsLoaded.
 */
abstract class BaseActivity : AppCompatActivity() {

    val weatherFeature: a_2 by lazy { ViewModelProvider(this).get(a_2::class.java) }

    fun searchModel(): a_2 = weatherFeature

    /** Delivers the ViewModel's search results to this screen while it is started. */
    fun setup(activity: BaseActivity) {
        weatherFeature.places.observe(activity) { result -> onLocationsLoaded(result != null, result) }
    }

    fun injectActivity(activity: BaseActivity) = setup(activity)

    open fun onLocationsLoaded(isOnline: Boolean, result: JsonArray?) {}
}
