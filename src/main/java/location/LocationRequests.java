/*
 * Static helpers that build a request and a set of sources from XpsConfig values read at call
 * time, so config changes affect only later calls.
 */
package location;

import java.util.EnumSet;

import app.config2.Address3;
import app.config2.XpsConfig;

public abstract class LocationRequests {
    /**
     * Builds a request from current config; instant becomes the period, so 0 is one shot.
     */
    public static LocationRequest2 createRequest(LocationListener2 listener, long instant, Address3 previous) {
        // The timeout always comes from the one-shot setting, whatever the period; previous is
        // passed straight to setRemoteLookup.
        return LocationRequest2.builder()
            .setListener(listener)
            .setPeriod(instant).setTimeout(XpsConfig.getOneShotTimeout())
            .setEmergency(XpsConfig.isEmergencyModeEnabled())
            .setRemoteLookup(previous)
            .setAltitude(XpsConfig.isAltitudeLookupEnabled())
            .setPowerSaving(XpsConfig.isPowerSavingEnabled())
            .build();
    }

    public static EnumSet<SourceType> getEnabledSources() {
        // The set starts empty, so when every source is disabled the result is an empty set, not
        // null.
        EnumSet<SourceType> sources = EnumSet.noneOf(SourceType.class);
        if (XpsConfig.isWifiLocationEnabled()) sources.add(SourceType.WIFI);
        if (XpsConfig.isCellLocationEnabled()) sources.add(SourceType.CELL);
        if (XpsConfig.isGpsLocationEnabled()) sources.add(SourceType.GNSS);
        return sources;
    }
}
