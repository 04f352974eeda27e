/*
 * Two inclusive range checks that return the value unchanged, or null when it falls outside.
 */
package app.util;

public class SignalRangesLite {

    public static Integer validateRsrpLite(int rsrp) {
        return rsrp >= -120 && rsrp <= -24 ? rsrp : null;
    }

    public static Integer validateLevel0To4Lite(int level) {
        return level >= 0 && level <= 4 ? level : null;
    }
}
