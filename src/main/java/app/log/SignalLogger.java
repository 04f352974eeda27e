package app.log;

import android.telephony.SignalStrength;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Summary of the signal readings reported during one probe run: how many, and the lowest, highest
 * and mean level (0-4) and dBm of the serving cell.
 */
public class SignalLogger {

    private int count;
    private int minLevel = Integer.MAX_VALUE;
    private int maxLevel = Integer.MIN_VALUE;
    private long levelSum;
    private int dbmCount;
    private int minDbm = Integer.MAX_VALUE;
    private int maxDbm = Integer.MIN_VALUE;
    private long dbmSum;

    public synchronized void log(SignalStrength signalStrength) {
        if (signalStrength == null) return;
        int level = signalStrength.getLevel();
        count++;
        levelSum += level;
        minLevel = Math.min(minLevel, level);
        maxLevel = Math.max(maxLevel, level);
        if (!signalStrength.getCellSignalStrengths().isEmpty()) {
            int dbm = signalStrength.getCellSignalStrengths().get(0).getDbm();
            if (dbm != Integer.MAX_VALUE) {
                dbmCount++;
                dbmSum += dbm;
                minDbm = Math.min(minDbm, dbm);
                maxDbm = Math.max(maxDbm, dbm);
            }
        }
    }

    /** {"Count":n} plus the level and dBm figures once there are readings. */
    public synchronized JSONObject getSummary() throws JSONException {
        JSONObject summary = new JSONObject();
        summary.put("Count", count);
        if (count > 0) {
            summary.put("LevelMin", minLevel);
            summary.put("LevelMax", maxLevel);
            summary.put("LevelAvg", (double) levelSum / count);
        }
        if (dbmCount > 0) {
            summary.put("DbmMin", minDbm);
            summary.put("DbmMax", maxDbm);
            summary.put("DbmAvg", (double) dbmSum / dbmCount);
        }
        return summary;
    }
}
