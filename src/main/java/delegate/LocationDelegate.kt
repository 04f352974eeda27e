package delegate

import android.location.Location

/** Receives the outcome of a location request: the location, or an error message (may be null). */
interface LocationDelegate {
    fun onLocation(location: Location)
    fun onError(message: String?)
}
