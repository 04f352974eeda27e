package app.prefs

import android.content.Context
import com.orhanobut.hawk.Hawk

/** The app's key-value store: Hawk. */
object Prefs {
    /** Prefs.get(context).load() builds Hawk once. */
    fun get(context: Context): Loader = Loader(context.applicationContext)

    fun <T> get(key: String, defaultValue: T): T = Hawk.get(key, defaultValue)

    fun <T> put(key: String, value: T): Boolean = Hawk.put(key, value)

    class Loader(private val context: Context) {
        fun load() {
            if (!Hawk.isBuilt()) Hawk.init(context).build()
        }
    }
}
