package app.neighbor;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PingResult;

import org.json.JSONArray;
import org.json.JSONObject;

import app.module.MeasurementSource;
import app.subscription.SubscriptionState;
import app.util.PingUtils;

/**
 * The ping block of the passive settings (isEnablePingModule, pingHost, pingTimeout, pingCount):
 * once per interval it pings the host and writes "ICMPPingBlock" at the top level of the record.
 */
public class CustomerModule implements MeasurementSource {

    private final String host;
    private final Long timeoutMs;
    private final Integer count;
    private Location location = null;
    private Thread pingThread = null;
    private volatile JSONObject result = null;

    public CustomerModule(Context context, String host, Long timeoutMs, Integer count) {
        this.host = host;
        this.timeoutMs = timeoutMs;
        this.count = count;
    }

    @Override
    public void update(Location loc, SubscriptionState... states) {
        if (loc != null)
            location = new Location(loc);

        // One ping run per interval; finish() clears the result for the next one.
        if (host == null || host.isEmpty() || result != null || (pingThread != null && pingThread.isAlive()))
            return;

        pingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int pings = count == null || count < 1 ? 1 : count;
                int timeoutSec = timeoutMs == null ? 1 : (int) Math.max(1, timeoutMs / 1000);
                PingResult ping = PingUtils.pingWithFallback(host, pings, timeoutSec, 1.0);
                try {
                    JSONObject json = new JSONObject();
                    json.put("Host", host);
                    json.put("Count", pings);
                    json.put("Min", ping.min);
                    json.put("Avg", ping.avg);
                    json.put("Max", ping.max);
                    json.put("Mdev", ping.mdev);
                    json.put("Transmitted", ping.packetsTransmitted);
                    json.put("Received", ping.packetsReceived);
                    json.put("Times", new JSONArray(ping.array));
                    result = json;
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        });
        pingThread.start();
    }

    @Override
    public boolean isEnabled() {
        return result != null && location != null;
    }

    @Override
    public void appendTo(JSONObject destination, boolean firstFlag, boolean secondFlag) {
        try {
            if (isEnabled())
                destination.put(getName(), result);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    @Override
    public Object getData(int type) {
        return type == 0 && result != null ? result.toString() : null;
    }

    @Override
    public void finish() {
        result = null;
    }

    @Override
    public void release() {
        if (pingThread != null)
            pingThread.interrupt();
    }

    @Override
    public String getName() {
        return "ICMPPingBlock";
    }

    @Override
    public Location getLocation() {
        return location;
    }
}
