/*
 * Static range checks for signal readings, each returning its argument when it lies within fixed
 * inclusive bounds and null otherwise. decodeSignalValue applies the 0..97 check first, then
 * converts the index.
 */
package app.util;

public class SignalDecoder {

    public static Integer decodeSignalValue(int signalValue) {
        if (validateRsrqIndex(signalValue) == null) return null;
        // Integer division truncates toward zero: index 50 gives (-93 + -90) / 2 = -91, index 0
        // gives -141, and index 97 gives -44.
        return ((signalValue - 143) + (signalValue - 140)) / 2;
    }

    public static Integer validateRsrqIndex(int rsrqIndex) {
        return rsrqIndex >= 0 && rsrqIndex <= 97 ? rsrqIndex : null;
    }

    public static Integer validateRscp(int rscp) {
        return rscp >= -140 && rscp <= -44 ? rscp : null;
    }

    public static Integer validateEcNo(int ecNo) {
        return ecNo >= -20 && ecNo <= -3 ? ecNo : null;
    }

    public static Integer validateRssi(int rssi) {
        return rssi >= -113 && rssi <= -51 ? rssi : null;
    }

    public static Integer validateSnr(int snrDb) {
        return snrDb >= -10 && snrDb <= 40 ? snrDb : null;
    }

    public static Integer validateLevel0To15(int level) {
        return level >= 0 && level <= 15 ? level : null;
    }

    public static Integer validateLevel0To4Alt(int level) {
        return level >= 0 && level <= 4 ? level : null;
    }

    public static Integer validateArfcnWide(int arfcn) {
        return arfcn >= 0 && arfcn <= 1282 ? arfcn : null;
    }

}
