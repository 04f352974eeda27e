/*
 * Asks PackageManager about this app's own manifest: its PackageInfo, and whether a named receiver
 * or service is declared.
 */
package app.platform;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class PackageQueries {

    public static PackageInfo getPackageInfo2(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        }
        catch (PackageManager.NameNotFoundException e) {
            // Null when the package cannot be found, which both lookups below treat as "not
            // declared".
            return null;
        }
    }

    public static boolean hasReceiver(Context context, String className) {
        PackageInfo packageInfo = getPackageInfo2(context, PackageManager.GET_RECEIVERS);
        if (packageInfo != null && packageInfo.receivers != null) {
            // Names are compared with equals, so className must match the name PackageManager
            // reports exactly.
            for (ActivityInfo info : packageInfo.receivers)
                if (info.name.equals(className))
                    return true;
        }
        return false;
    }

    public static boolean hasService(Context context, String className) {
        PackageInfo packageInfo = getPackageInfo2(context, PackageManager.GET_SERVICES);
        if (packageInfo != null && packageInfo.services != null) {
            for (ServiceInfo info : packageInfo.services)
                if (info.name.equals(className))
                    return true;
        }
        return false;
    }

}
