/*
 * Implements LocationCallback with empty location and completion handlers, and onStatus returns
 * WPS_CONTINUE for every status.
 */
package com.bradania.tn.weather.ui.main

import app.config2.ContinueStatus
import app.config2.DetailedLocation
import app.config2.LocationCallback
import app.config2.WpsStatus

class WpsCallback : LocationCallback {
    override fun onLocation(wpsLocation: DetailedLocation) {
    }

    override fun onStatus(wpsReturnCode: WpsStatus): ContinueStatus {
        return ContinueStatus.WPS_CONTINUE
    }

    override fun onComplete() {
    }
}
