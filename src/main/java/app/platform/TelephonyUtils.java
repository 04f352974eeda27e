/*
 * Telephony helpers. They ask for a cell-location update, turn on telephony location updates
 * through reflection when the permission is held, and sort network type constants into GPRS/EDGE,
 * UMTS/HSPA and LTE groups. Failures are logged and never thrown.
 */
package app.platform;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import app.diagnostics.Logger2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TelephonyUtils
{
    private final static Logger2 logger = Logger2.create("WPS.SPI.TelephonyUtils");

    public static void requestCellLocationUpdate() {
        try {
            CellLocation.requestLocationUpdate();
        }
        catch (NullPointerException e) {
            // A NullPointerException is caught on its own and logged as a warning, since the
            // message ties it to a missing SIM or cell radio.
            logger.warn("caught NPE in requestLocationUpdate - SIM card missing or no cell radio", e);
        }
        catch (Throwable e) {
            logger.error("couldn't request location update", e);
        }
    }

    public static void enableLocationUpdates(Context context, TelephonyManager telephonyManager) {
        // The reflective call is attempted only when this process or its caller holds the
        // permission.
        if (context.checkCallingOrSelfPermission("android.permission.CONTROL_LOCATION_UPDATES") == PackageManager.PERMISSION_GRANTED) {
            try {
                // Found by name at runtime; a missing method ends in the Throwable branch and is
                // only logged.
                Method enableLocationUpdates = telephonyManager.getClass().getMethod("enableLocationUpdates");
                if (!enableLocationUpdates.isAccessible())
                    enableLocationUpdates.setAccessible(true);
                enableLocationUpdates.invoke(telephonyManager);
                logger.debug("location updates enabled");
            }
            catch (InvocationTargetException e) {
                // Unwraps the exception so the log shows what the invoked method itself threw.
                logger.debug("couldn't enable location updates", e.getTargetException());
            }
            catch (Throwable e) {
                logger.debug("couldn't enable location updates", e);
            }
        }
        else {
            logger.debug("not allowed to enable/disable location updates");
        }
    }

    public static boolean isGprsOrEdge(int networkType) {
        // Only EDGE and GPRS count; every other type, unknown ones included, gives false.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return true;
        }
        return false;
    }

    public static boolean isUmtsOrHspa(int networkType) {
        switch (networkType) {
            // UMTS, HSDPA, HSUPA, HSPA and HSPA+ give true; every other type gives false.
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return true;
        }
        return false;
    }

    public static boolean isLte(int networkType) {
        if (TelephonyManager.NETWORK_TYPE_LTE == networkType)
            return true;

        return false;
    }

}
