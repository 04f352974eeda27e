/*
 * Defines an abstract set of device facts; each getter returns one value about the hardware, the
 * OS or an installed package. getInstance hands out a new object on every call. With no stored
 * instance it returns a new AndroidDeviceInfo, and otherwise a copy of the stored one.
 */
package device;

import app.context.Context2;

public abstract class DeviceInfo {
    private static DeviceInfo instance;

    public static DeviceInfo getInstance() {
        DeviceInfo deviceInfo = instance;
        if (deviceInfo == null) {
            return new AndroidDeviceInfo();
        }
        return deviceInfo.copy();
    }

    public abstract String getAndroidId(Context2 context2);

    public abstract String getBoard();

    public abstract String getBrand();

    public abstract String getDevice();

    public abstract String getGnssHardware(Context2 context2);

    public abstract String getHardware();

    public abstract String getManufacturer();

    public abstract String getModel();

    public abstract String getOsVersion();

    public abstract String getPlatform();

    public abstract String getProduct();

    public abstract String getSerialNumber();

    public abstract Integer getSdkInt();

    public abstract String getVersionName(Context2 context2, String str);

    /**
     * Lets getInstance return a separate object instead of the stored one.
     */
    protected abstract DeviceInfo copy();
}
