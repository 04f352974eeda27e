/*
 * Static Wi-Fi helpers that map a scan result's channel-width code to megahertz, strip SSID
 * quotes, and read the DHCP gateway as dotted IPv4 text. UpnpGatewayFinder uses getGatewayIp to
 * pick the router on the current network.
 */
package app.location;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.bradania.android.sdk.Public.EDebug;

import java.util.Locale;

public class WifiUtils {

    /**
     * Indexed by ScanResult width codes 0 to 4; code 4 (80+80 MHz) is reported as 160.
     */
    private static final int[] channelWidths = {20, 40, 80, 160, 160};

    public static int getChannelWidthMhz(ScanResult result) {
        // Negative or unknown codes fall back to index 0, which is 20 MHz.
        int pos = result.channelWidth < 0 ||
                result.channelWidth > channelWidths.length - 1 ?
                0 : result.channelWidth;
        return channelWidths[pos];
    }

    public static String stripQuotes(String str) {
        // Removes at most one quote at each end, so a quoted SSID loses its surrounding quotes
        // while any inner quotes stay.
        return str.replaceAll("^\"|\"$", "");
    }

    public static String getGatewayIp(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo d = wifiManager.getDhcpInfo();
            return formatIPv4(d.gateway);
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    private static String formatIPv4(int ip) {
        String ipString = String.format(Locale.US,
                "%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));
        return ipString;
    }

    public static int getFrequency(ScanResult result) {
        return result.frequency;
    }

}
