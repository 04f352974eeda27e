package app.neighbor;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

import org.json.JSONObject;

import app.subscription.SubscriptionState;

/**
 * Wi-Fi around the device on each tick: how many access points the last scan saw, the strongest
 * of them and the RSSI of the connected one, as min/avg/max.
 */
public class WifiScanModule extends SubscriptionModule {

    public WifiScanModule(Context context) {
        super(context, "WifiScan");
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws Exception {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm == null || !wm.isWifiEnabled()) return;

        List<ScanResult> results;
        try {
            results = wm.getScanResults();
        } catch (SecurityException e) {
            // without location permission no scan results are given
            results = null;
        }
        if (results != null) {
            accumulate(values, "WifiAps", results.size());
            int best = Integer.MIN_VALUE;
            for (ScanResult result : results) {
                best = Math.max(best, result.level);
            }
            if (!results.isEmpty())
                accumulate(values, "WifiBestRssi", best);
        }

        WifiInfo info = wm.getConnectionInfo();
        if (info != null && info.getNetworkId() != -1)
            accumulate(values, "WifiRssi", info.getRssi());
    }

    @Override
    protected void complete(JSONObject values) throws Exception {
        average(values, "WifiAps");
        average(values, "WifiBestRssi");
        average(values, "WifiRssi");
    }
}
