package permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The SDK's runtime-permission gates and its server endpoints. The servers' base URL is read
 * from the system property "bradania.sdk.server" (a run or test points it at this machine); the
 * default is a placeholder host.
 */
public class PermissionChecker {

    /** 130: roaming is not checked. */
    public static int status;

    /** 128: passive rows are uploaded one by one. */
    public static int requiredState;

    private static PermissionChecker instance;

    private final Context context;

    private PermissionChecker(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PermissionChecker getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionChecker(context);
        }
        return instance;
    }

    public static PermissionChecker from(Context context) {
        return getInstance(context);
    }

    /** The free SDK build matches the "<FREE>" app id; this build is not the free one. */
    public static boolean isFree() {
        return false;
    }

    public static boolean isFreeAppIdAllowed() {
        return isFree();
    }

    public String getServerUrl() {
        return serverUrl();
    }

    public static String serverUrl() {
        String url = System.getProperty("bradania.sdk.server", "https://sdk.bradania.example");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public String getBaseUrl() {
        return getServerUrl();
    }

    public String getLogCUrl() {
        return getServerUrl();
    }

    public String getConfigUrl() {
        return getServerUrl() + "/config";
    }

    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Location (fine or coarse), what the app asks for; the telephony readers cope without phone state. */
    public boolean hasRequiredPermissions() {
        return granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public boolean hasPermissions() {
        return hasRequiredPermissions();
    }

    public boolean hasJobPermission() {
        return hasRequiredPermissions();
    }

    public boolean hasPassivePermission() {
        return hasRequiredPermissions();
    }

    public boolean hasLogPermission() {
        return hasRequiredPermissions();
    }

    /** Location while in the background: before Android 10 the foreground grant covers it. */
    public boolean hasBackgroundPermission() {
        return hasRequiredPermissions()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    }

    public boolean isBackgroundAllowed() {
        return hasBackgroundPermission();
    }

    public boolean isAlarmPermitted() {
        return true;
    }

    public boolean isLogCAllowed() {
        return true;
    }

    public boolean isAutoPositionAllowed() {
        return true;
    }

    public boolean isLowBandwidthOnly() {
        return false;
    }

    public boolean isWifiOnly() {
        return false;
    }

    public boolean isWifiOnlyTests() {
        return isWifiOnly();
    }

    public boolean isOutdoorDetectionEnabled() {
        return false;
    }
}
