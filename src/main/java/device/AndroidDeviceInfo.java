/*
 * Implements DeviceInfo for Android, reading board, brand, model and similar values from Build
 * constants. Values that need a context come from platform services. Every context-taking method
 * casts its Context2 to AndroidFactory to reach the Android Context, so a Context2 of another kind
 * throws ClassCastException. Data that is missing or unusable is returned as null rather than
 * thrown. copy returns a fresh instance, and clone returns that copy.
 */
package device;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import app.context.AndroidFactory;
import app.context.Context2;

public class AndroidDeviceInfo extends DeviceInfo {
    /**
     * Flags 0 asks only for basic package fields. An unknown package name yields null, which
     * getVersionName passes on.
     */
    private static PackageInfo getPackageInfo(Context2 context2, String str) {
        try {
            return ((AndroidFactory) context2).getContext().getPackageManager().getPackageInfo(str, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getAndroidId(Context2 context2) {
        String string = Settings.Secure.getString(((AndroidFactory) context2).getContext().getContentResolver(), "android_id");
        // too short ids and the id shared by many devices are not usable
        if (string == null || string.length() < 10 || string.equals("9774d56d682e549c")) {
            return null;
        }
        return string;
    }

    @Override
    public String getVersionName(Context2 context2, String str) {
        PackageInfo packageInfo = getPackageInfo(context2, str);
        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        return null;
    }

    @Override
    protected DeviceInfo copy() {
        return new AndroidDeviceInfo();
    }

    @Override
    protected Object clone() {
        return copy();
    }

    @Override
    public String getBoard() {
        return Build.BOARD;
    }

    @Override
    public String getGnssHardware(Context2 context2) {
        // getGnssHardwareModelName and getGnssYearOfHardware exist only from API 28, so earlier
        // releases get null.
        if (Build.VERSION.SDK_INT < 28) {
            return null;
        }
        // getSystemService may return null, which is checked below.
        LocationManager locationManager = (LocationManager) ((AndroidFactory) context2).getContext().getSystemService("location");
        if (locationManager == null) {
            return null;
        }
        // Joins the model name and year with a space. A null model name is concatenated as the
        // word null.
        return locationManager.getGnssHardwareModelName() + " " + locationManager.getGnssYearOfHardware();
    }

    @Override
    public String getBrand() {
        return Build.BRAND;
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getDevice() {
        return Build.DEVICE;
    }

    @Override
    public String getHardware() {
        return Build.HARDWARE;
    }

    @Override
    public String getOsVersion() {
        // String.valueOf turns a null release into the text "null" instead of returning null.
        return String.valueOf(Build.VERSION.RELEASE);
    }

    @Override
    public Integer getSdkInt() {
        return Integer.valueOf(Build.VERSION.SDK_INT);
    }

    @Override
    public String getProduct() {
        return Build.PRODUCT;
    }

    @Override
    public String getPlatform() {
        return "android";
    }

    @Override
    public String getSerialNumber() {
        // This implementation reports no serial number.
        return null;
    }
}
