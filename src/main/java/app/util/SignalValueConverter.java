/*
 * Validates GSM signal fields against fixed inclusive bounds, returning the value or null, and
 * converts an ASU reading to dBm after checking it.
 */
package app.util;

public class SignalValueConverter {

    public static Integer gsmAsuToDbm(int asuLevel) {
        if (validateGsmAsu(asuLevel) == null) {
            // Validate SignalStrength value range for 2G (GSM). Ignore errored values
            return null;
        }
        // Valid ASU 0..31 maps to -113..-51 in steps of 2, the same span validateGsmDbm accepts;
        // for example, 10 gives -93.
        return -113 + 2 * asuLevel;
    }

    public static Integer validateGsmAsu(int asu) {
        return asu >= 0 && asu <= 31 ? asu : null;
    }

    public static Integer validateBitErrorRate(int ber) {
        return ber >= 0 && ber <= 7 ? ber : null;
    }

    public static Integer validateGsmDbm(int dbm) {
        return dbm >= -113 && dbm <= -51 ? dbm : null;
    }

    public static Integer validateLevel0To4(int level) {
        return level >= 0 && level <= 4 ? level : null;
    }

    public static Integer validateArfcn(int arfcn) {
        return arfcn >= 0 && arfcn <= 219 ? arfcn : null;
    }
}
