/*
 * Converts an Android Location into a LocationFix. Each optional value is copied only when the
 * location reports having it, and accuracy fields only on API level 26 and above. The fix age is
 * turned into a Timestamp relative to the supplied system time. Extras supply a satellite count,
 * AP, cell and LAC counts when an xpsVersion key is present, and a redacted copy of all extras.
 */
package app.platform;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import app.config2.LocationFix;
import app.time.Timestamp;

public class LocationConverter {

    public static Integer getSatelliteCount(Location location) {
        if (!isSatelliteInfoAvailable())
            return null;

        Bundle bundle = location.getExtras();
        if (bundle == null)
            return null;

        // The count may be stored as an Integer or as a numeric string; any other type or an
        // unparsable string gives null.
        Object sats = bundle.get("satellites");
        if (sats instanceof Integer) {
            return (Integer)sats;
        }
        if (sats instanceof String) {
            try {
                return Integer.parseInt((String)sats);
            }
            catch (NumberFormatException e) {
                // not a number, treated as unknown
            }
        }

        return null;
    }

    public static LocationFix toWpsLocation(Location location, Timestamp systemTime) {
        if (location == null)
            return null;

        LocationFix wpsLocation = new LocationFix();

        // A position of exactly 0,0 is treated as unset, and the fix keeps its default
        // coordinates.
        if (location.getLatitude() != 0.0 || location.getLongitude() != 0.0) {
            wpsLocation.setLatitude(location.getLatitude());
            wpsLocation.setLongitude(location.getLongitude());
        }

        if (location.getTime() > 0)
            wpsLocation.setFixTime(location.getTime());

        int sdk = Build.VERSION.SDK_INT;
        // age of the fix in milliseconds
        long fixAge = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos())/1000000;
        // Example: elapsed realtime 10,000,000,000 ns and a fix stamped at 7,500,000,000 ns give
        // (2,500,000,000)/1,000,000 = 2500 ms.
        wpsLocation.setSource(Timestamp.fromAge(fixAge, systemTime));

        if (location.hasAccuracy())
            wpsLocation.setHorizontalAccuracy(Math.round(location.getAccuracy()));

        if (location.hasAltitude())
            wpsLocation.setAltitude(location.getAltitude());

        if (location.hasBearing())
            wpsLocation.setHeading(location.getBearing());

        if (location.hasSpeed())
            wpsLocation.setSpeed(location.getSpeed());

        if (sdk >= 26) {
            if (location.hasVerticalAccuracy())
                wpsLocation.setVerticalAccuracy(location.getVerticalAccuracyMeters());
            if (location.hasSpeedAccuracy())
                wpsLocation.setSpeedAccuracy(location.getSpeedAccuracyMetersPerSecond());
            if (location.hasBearingAccuracy())
                wpsLocation.setHeadingAccuracy(location.getBearingAccuracyDegrees());
        }

        Bundle bundle = location.getExtras();
        if (bundle != null) {
            // Reads the extras again through getSatelliteCount and accepts both Integer and string
            // forms.
            Integer satcount = getSatelliteCount(location);
            if (satcount != null)
                wpsLocation.setSatelliteCount(satcount);

            if (bundle.containsKey("xpsVersion")) {
                // xps location fix

                Integer aps = BundleUtils.getInteger(bundle, "aps");
                Integer cells = BundleUtils.getInteger(bundle, "cells");
                Integer lacs = BundleUtils.getInteger(bundle, "lacs");

                if (aps != null)
                    wpsLocation.setApCount(aps);
                if (cells != null)
                    wpsLocation.setCellCount(cells);
                if (lacs != null)
                    wpsLocation.setLacCount(lacs);
            }

            // Values other than strings, numbers and booleans appear as "[...]".
            wpsLocation.setExtras(BundleUtils.bundleToMap(bundle));
        }

        wpsLocation.setProvider(location.getProvider());

        return wpsLocation;
    }

    public static boolean isNougatOrNewer() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean isAndroidNPlus() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean isSatelliteInfoAvailable() {
        return true;
    }

}
