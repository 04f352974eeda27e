/*
 * Holds a barometric bias estimate: the value, its uncertainty and uncertainty rate, an opaque
 * extra string with its parsed JSON form, the time it was produced, a change counter and the
 * upload thresholds that came with it. All fields except generation are final. withTime makes a
 * re-dated copy, and getTimestamp exposes the time through Timed so the bias can be aged like
 * other timed data.
 */
package app.baro;

import app.time.Durations;
import app.time.Timed;
import app.time.Timestamp;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BaroBias implements Timed {
    public final double bias;
    public final double uncertainty;
    public final double uncertaintyRate;
    public final String extra; // extra JSON blob
    public final JSONObject json; // extra in JSON format, null if it does not parse

    public final Timestamp time;
    /**
     * Not final, because BaroCalibration.updateBias sets it on an incoming bias before saving it.
     */
    public long generation; // count of bias changes

    public final UploadThreshold config; // additional upload control info

    public BaroBias(double bias, double uncertainty, double uncertaintyRate, String extra,
                    Timestamp time, long generation, UploadThreshold config) {
        this.bias = bias;
        this.uncertainty = uncertainty;
        this.uncertaintyRate = uncertaintyRate;
        this.extra = extra;
        this.json = parseJson(extra);
        this.time = time;
        this.generation = generation;
        this.config = config;
    }

    /**
     * A malformed extra string yields null here, so building a bias never fails because of it.
     */
    private static JSONObject parseJson(String extra) {
        try {
            return new JSONObject(extra);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Copies every field, including the current generation, and changes only the time.
     */
    public BaroBias withTime(Timestamp time) {
        return new BaroBias(bias, uncertainty, uncertaintyRate, extra, time, generation, config);
    }

    @Override
    public Timestamp getTimestamp() {
        return time;
    }

    @Override
    public String toString() {
        // Shows age relative to now instead of an absolute time, or null when there is no time.
        // The uncertainty rate gets 12 decimals because it is a per-time rate that can be very
        // small.
        return String.format(Locale.ROOT, "[bias: %f, unc: %f, uncRate: %.12f, ext: %s, " +
                             "age: %s, gen: %d, cfg: %s]", bias, uncertainty, uncertaintyRate,
                             extra, (time != null) ? Durations.format(time.elapsedMillis()) : null,
                             generation, config);
    }
}
