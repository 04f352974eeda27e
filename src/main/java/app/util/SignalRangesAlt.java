/*
 * Static range checks that return the argument or null, plus decodeRsrq, which accepts only
 * indexes 0..96 before shifting them.
 */
package app.util;

public class SignalRangesAlt {

    public static Integer decodeRsrq(int rsrq) {
        if (validateRsrqIndexAlt2(rsrq) == null) return null;
        // Maps 0..96 onto -115..-19, so 40 gives -75.
        return rsrq - 115;
    }

    public static Integer validateRsrqIndexAlt2(int rsrqIndex) {
        return rsrqIndex >= 0 && rsrqIndex <= 96 ? rsrqIndex : null;
    }

    public static Integer validateRsrpAlt(int rsrp) {
        return rsrp >= -120 && rsrp <= -24 ? rsrp : null;
    }

    public static Integer validateLevel0To4Alt2(int level) {
        return level >= 0 && level <= 4 ? level : null;
    }
}
