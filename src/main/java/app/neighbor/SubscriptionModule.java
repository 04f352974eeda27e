package app.neighbor;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;

import java.util.HashMap;

import org.json.JSONObject;

import app.module.MeasurementSource;
import app.subscription.SubscriptionState;
import app.util.LocationUtils;

/**
 * The frame the passive sources share with CoverageModule: every update is sampled on the
 * module's own HandlerThread, values are kept per subscription id until finish() and written under
 * "subId_<id>".
 */
public abstract class SubscriptionModule implements MeasurementSource {

    protected final Context context;
    private final String name;
    private HandlerThread handlerThread;
    private Location location = null;
    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;
    private final HashMap<Integer, JSONObject> valuesBySubId = new HashMap<>();

    protected SubscriptionModule(Context context, String name) {
        this.context = context.getApplicationContext();
        this.name = name;
        finish();
    }

    /**
     * Adds one tick of one subscription to its values. Runs on the module's thread.
     */
    protected abstract void sample(SubscriptionState state, JSONObject values) throws Exception;

    /**
     * Completes the values before they are written, e.g. averages from sums. Nothing by default.
     */
    protected void complete(JSONObject values) throws Exception {
    }

    @Override
    public void update(Location loc, final SubscriptionState... states) {
        if (states == null) {
            EDebug.l("@ " + name + "::update(): states == null");
            return;
        }

        // A null location keeps the last known one.
        if (loc != null)
            location = new Location(loc);

        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread(name);
            handlerThread.start();
        }

        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (startTimestamp == -1)
                    startTimestamp = System.currentTimeMillis();

                for (SubscriptionState s : states) {
                    if (s == null) continue;
                    try {
                        synchronized (valuesBySubId) {
                            JSONObject values = valuesBySubId.get(s.subscriptionId);
                            if (values == null) {
                                values = new JSONObject();
                                valuesBySubId.put(s.subscriptionId, values);
                            }
                            sample(s, values);
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            }
        });
    }

    @Override
    public boolean isEnabled() {
        boolean infoPresent = false;
        synchronized (valuesBySubId) {
            for (JSONObject values : valuesBySubId.values()) {
                if (values.length() > 0) {
                    infoPresent = true;
                    break;
                }
            }
        }
        return infoPresent && location != null;
    }

    @Override
    public void appendTo(JSONObject dst, boolean addLocation, boolean addTimes) {
        if (!isEnabled()) {
            EDebug.l(name + "::appendTo: INVALID result");
            return;
        }

        finishTimestamp = System.currentTimeMillis();

        try {
            JSONObject all = new JSONObject(toJsonString());
            for (java.util.Iterator<String> keys = all.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Merges into an object that other sources may already have written.
                if (!dst.has(key))
                    dst.put(key, new JSONObject());
                JSONObject json = (JSONObject) dst.get(key);
                JSONObject values = all.getJSONObject(key);
                for (java.util.Iterator<String> names = values.keys(); names.hasNext(); ) {
                    String valueName = names.next();
                    json.put(valueName, values.get(valueName));
                }
                if (addTimes) {
                    json.put("StartTimestamp", startTimestamp);
                    json.put("FinishTimestamp", finishTimestamp);
                }
                if (addLocation) {
                    json.put("Location", LocationUtils.convertLocationToJson(location));
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        startTimestamp = -1;
        finishTimestamp = -1;
    }

    /**
     * 0: JSON string keyed by "subId_<id>"; any other type gives null.
     */
    @Override
    public Object getData(int type) {
        return type == 0 ? toJsonString() : null;
    }

    private String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            synchronized (valuesBySubId) {
                for (Integer subId : valuesBySubId.keySet()) {
                    JSONObject values = new JSONObject(valuesBySubId.get(subId).toString());
                    complete(values);
                    json.put("subId_" + subId, values);
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
        return json.toString();
    }

    @Override
    public void finish() {
        startTimestamp = -1;
        finishTimestamp = -1;
        synchronized (valuesBySubId) {
            valuesBySubId.clear();
        }
    }

    @Override
    public void release() {
        if (handlerThread != null)
            handlerThread.quit();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The TelephonyManager of one subscription (before N the default one), or null without
     * telephony.
     */
    protected TelephonyManager telephony(SubscriptionState state) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return tm;
        return tm.createForSubscriptionId(state.subscriptionId);
    }

    /**
     * Adds one to a counter value.
     */
    protected static void count(JSONObject values, String key) throws Exception {
        values.put(key, values.optInt(key, 0) + 1);
    }

    /**
     * Keeps count, sum, min and max of a sampled value under key + "Count"/"Sum"/"Min"/"Max";
     * complete turns the sum into key + "Avg" through average().
     */
    protected static void accumulate(JSONObject values, String key, int value) throws Exception {
        values.put(key + "Min", Math.min(values.optInt(key + "Min", Integer.MAX_VALUE), value));
        values.put(key + "Max", Math.max(values.optInt(key + "Max", Integer.MIN_VALUE), value));
        values.put(key + "Sum", values.optLong(key + "Sum", 0) + value);
        values.put(key + "Count", values.optInt(key + "Count", 0) + 1);
    }

    protected static void average(JSONObject values, String key) throws Exception {
        if (!values.has(key + "Count")) return;
        long sum = values.getLong(key + "Sum");
        values.remove(key + "Sum");
        values.put(key + "Avg", Math.round(sum / (double) values.getInt(key + "Count")));
    }
}
