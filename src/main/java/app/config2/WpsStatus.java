package app.config2;

/**
 * Only error values may go to handleResult, which throws RuntimeException for WPS_OK.
 * checkAuthorized reports WPS_ERROR_UNAUTHORIZED through the callback when no API key is set.
 */
public enum WpsStatus
{
    /**
     * Location determination was successful.
     *
     */
    WPS_OK,

    /**
     * User has not turned on WiFi from their mobile device's settings.
     *
     */
    WPS_ERROR_WIFI_NOT_AVAILABLE,

    /**
     * User does not have any known WiFi access points in range.
     *
     */
    WPS_ERROR_NO_WIFI_IN_RANGE,

    /**
     * No valid API key has been set.
     *
     */
    WPS_ERROR_UNAUTHORIZED,

    /**
     * The location service is currently unavailable.
     *
     */
    WPS_ERROR_SERVER_UNAVAILABLE,

    /**
     * Location cannot be determined.
     *
     */
    WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED,

    /**
     * Geofence error.
     *
     */
    WPS_GEOFENCE_ERROR,

    /**
     * Client is not tuned.
     *
     */
    WPS_ERROR_NOT_TUNED,

    /**
     * User has not yet enabled location sharing on their mobile device.
     *
     */
    WPS_ERROR_LOCATION_SETTING_DISABLED,

    /**
     * Service has expired.
     *
     */
    WPS_ERROR_SERVICE_EXPIRED,

    /**
     * Device does not support location services.
     */
    WPS_ERROR_NOT_SUPPORTED,

    /**
     * Unknown error encountered.
     *
     */
    WPS_ERROR
}
