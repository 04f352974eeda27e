/*
 * Static range checks that return the argument inside fixed inclusive bounds and null otherwise.
 * decodeSignalValueAlt applies the 0..97 check, then the same conversion as
 * SignalDecoder.decodeSignalValue.
 */
package app.util;

public class SignalDecoderAlt {

    public static Integer decodeSignalValueAlt(int signalValue) {
        if (validateRsrqIndexAlt(signalValue) == null) return null;
        // Example: index 10 gives (-133 + -130) / 2, which integer division truncates to -131.
        return ((signalValue - 143) + (signalValue - 140)) / 2;
    }

    public static Integer validateRsrqIndexAlt(int rsrqIndex) {
        return rsrqIndex >= 0 && rsrqIndex <= 97 ? rsrqIndex : null;
    }

    public static Integer validateRscpAlt(int rscp) {
        return rscp >= -140 && rscp <= -44 ? rscp : null;
    }

    public static Integer validateEcNoAlt(int ecNo) {
        return ecNo >= -20 && ecNo <= -3 ? ecNo : null;
    }

    public static Integer validateRssnr(int rssnr) {
        return rssnr >= -23 && rssnr <= 23 ? rssnr : null;
    }

    public static Integer validateRscpStrict(int rscp) {
        return rscp >= -140 && rscp <= -44 ? rscp : null;
    }

    public static Integer validateEcNoStrict(int ecNo) {
        return ecNo >= -20 && ecNo <= -3 ? ecNo : null;
    }

    /**
     * Accepts -23..40, wider than the -23..23 of validateRssnr.
     */
    public static Integer validateSnrRange(int snr) {
        return snr >= -23 && snr <= 40 ? snr : null;
    }

    public static Integer validateLevel0To4Wide(int level) {
        return level >= 0 && level <= 4 ? level : null;
    }

}
