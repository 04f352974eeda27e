package com.bradania.tn.weather.services

/**
 * Supplies the fixed coordinate text used when the IP lookup gives no location.
 */
class DefaultCoordinateSupplier : () -> String {
    override fun invoke(): String {
        return "0.0000"
    }
}
