/*
 * Stores the barometric bias, its upload thresholds and the last upload time as preferences under
 * "baro:". Reads and writes pair up field by field. The bias time is stored as an absolute
 * millisecond value and turned back into an age on load.
 */
package app.baro;

import app.context.Context2;
import app.prefs.Preferences;
import app.time.Timestamp;

class BiasStore {
    private final Preferences prefs;

    BiasStore(Context2 context) {
        prefs = Preferences.create(context);
        prefs.open("baro:");
    }

    long getLastUploadTime() {
        Long time = prefs.getLong("lastUploadTime");
        // 0 when no upload has been recorded, which makes the next elapsed-time check pass at
        // once.
        return (time != null) ? time : 0;
    }

    /**
     * An absent stored field ends in a NullPointerException that is turned into null, meaning no
     * bias is saved. Example: time stored as 8000 and now 15000 gives a bias 7000 ms old.
     */
    BaroBias loadBias(long now) {
        try {
            return new BaroBias(prefs.getDouble("bias"),
                                prefs.getDouble("unc"),
                                prefs.getDouble("uncRate"),
                                prefs.getString("ext"),
                                Timestamp.ago(now - prefs.getLong("time")),
                                prefs.getLong("generation"),
                                loadConfig());
        } catch (NullPointerException e) {
            return null;
        }
    }

    void saveBias(BaroBias bias, long now) {
        prefs.putDouble("bias", bias.bias);
        prefs.putDouble("unc", bias.uncertainty);
        prefs.putDouble("uncRate", bias.uncertaintyRate);
        prefs.putString("ext", bias.extra);
        // Converts the bias age to an absolute time. Example: now 10000 and elapsed 2000 stores
        // 8000.
        prefs.putLong("time", now - bias.time.elapsedMillis());
        prefs.putLong("generation", bias.generation);
        saveConfig(bias.config);
    }

    public void saveConfig(UploadThreshold config) {
        prefs.putLong("interval", config.interval);
        prefs.putLong("minInterval", config.minInterval);
        prefs.putDouble("distance", config.distance);
        prefs.putDouble("minDistance", config.minDistance);
    }

    public UploadThreshold loadConfig() {
        try {
            return new UploadThreshold(prefs.getLong("interval"), prefs.getLong("minInterval"),
                                       prefs.getDouble("distance"), prefs.getDouble("minDistance"));
        } catch (NullPointerException e) {
            // Defaults used until the server sends thresholds: 5 s interval, 5 s minimum, 0 m
            // distances.
            return new UploadThreshold(5, 5, 0.0, 0.0);
        }
    }

    void saveUploadTime(long time) {
        prefs.putLong("lastUploadTime", time);
    }
}
