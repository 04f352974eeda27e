package app.geo;

import java.util.regex.Pattern;

import app.config2.XpsConfig;
import app.diagnostics.Logger2;

public class SignalUtils
{
    private static final Pattern PATTERN = Pattern.compile("\\[(\\w+),(.+)\\]");
    private static final Logger2 logger = Logger2.create("WPS.Utils.CellTowerUtils");

    /**
     * Valid ASU values 0 to 31 map linearly, so 10 gives -113 + 20 = -93 dBm; 99 falls back to the
     * default quietly, while other values log a warning first.
     */
    public static int asuToDbm2(int asu) {
        if(asu >= 0 && asu <= 31) return -113 + 2 * asu;
        if(asu != 99) logger.warn("asuToDbm() incorrect asu value " + asu);
        return XpsConfig.getDefaultCellRssi();
    }

    public static int clampRssi(int rssi)
    {
        // Integer.MAX_VALUE marks a missing reading and maps to the configured default.
        if(rssi == Integer.MAX_VALUE) return XpsConfig.getDefaultCellRssi();
        return MathUtils.clampOrMin(rssi, -140, -44);
    }

}
