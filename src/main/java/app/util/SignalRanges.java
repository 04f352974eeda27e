/*
 * Static checks that return the given value when it lies within fixed inclusive bounds, and null
 * otherwise.
 */
package app.util;

public class SignalRanges {

    /**
     * Both bounds, -120 and -24, are accepted.
     */
    public static Integer validateRsrp(int rsrp) {
        return rsrp >= -120 && rsrp <= -24 ? rsrp : null;
    }

    public static Integer validateLevel0To4(int level) {
        return level >= 0 && level <= 4 ? level : null;
    }

    public static Integer validateRsrq(int rsrq) {
        return rsrq >= -20 && rsrq <= -3 ? rsrq : null;
    }

    public static Integer validateLevel0To8(int level) {
        return level >= 0 && level <= 8 ? level : null;
    }
}
