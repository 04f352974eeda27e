/*
 * Snapshots telephony and Wi-Fi ranging properties into ordered maps, each wrapped by timedEntry
 * as a "time" stamp plus one named section. Getter results pass through toMap, so any null value
 * is left out rather than stored as null.
 */
package app.diagnostics;

import java.util.Map;

import app.wifi.RangingController;
import telephony.CountryResolver;

public abstract class ConnectivityInfo extends MapHelpers {

    /**
     * Nested inside the wifiInfo section under "rangingInfo" rather than timed on its own.
     */
    private static Map<String, ?> rangingInfo(RangingController controller) {
        return toMap(
                entry("burstSizeSupported", controller.isAvailable()),
                entry("defaultBurstSize", controller.getDefaultBurstSize()),
                entry("minBurstSize", controller.getMinBurstSize()),
                entry("maxBurstSize", controller.getMaxBurstSize()));
    }

    /**
     * Each getter is called once, in listed order, and that key order is kept because toMap builds
     * a LinkedHashMap.
     */
    public static Map<String, ?> telephonyInfo(CountryResolver resolver) {
        return timedEntry("telephonyInfo", toMap(
                entry("operator", resolver.getOperator()),
                entry("mcc", resolver.getMcc()),
                entry("mnc", resolver.getMnc()),
                entry("phoneType", resolver.getPhoneType()),
                entry("networkType", resolver.getNetworkType()),
                entry("networkCountry", resolver.getNetworkCountry()),
                entry("simCountry", resolver.getSimCountry()),
                entry("roaming", resolver.isRoaming())));
    }

    public static Map<String, ?> wifiInfo(RangingController controller) {
        return timedEntry("wifiInfo", toMap(
                entry("enabled", controller.isEnabled()),
                entry("connected", controller.isSupported()),
                entry("scanThrottleEnabled", controller.isPaused()),
                entry("rangingSupported", controller.supportsMode(null)),
                entry("rangingInfo", rangingInfo(controller))));
    }
}
