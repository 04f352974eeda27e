/*
 * Final static facade whose every method forwards its arguments unchanged to the same-named static
 * method of RttBurstSetter and returns that result. It adds no logic of its own. What the int and
 * long min, max and clamp calls and the IntSequence and Encoder factories compute, including any
 * argument checks, is decided entirely in RttBurstSetter.
 */
package mathutil;

public final class MathUtil extends RttBurstSetter {

    public static int minInt(int a, int b) {
        return RttBurstSetter.minInt(a, b);
    }

    public static long minLong(long a, long b) {
        return RttBurstSetter.minLong(a, b);
    }

    public static int maxInt(int a, int b) {
        return RttBurstSetter.maxInt(a, b);
    }

    public static long maxLong(long a, long b) {
        return RttBurstSetter.maxLong(a, b);
    }

    public static int clampInt(int x, int lo, int hi) {
        return RttBurstSetter.clampInt(x, lo, hi);
    }

    public static long clampLong(long x, long lo, long hi) {
        return RttBurstSetter.clampLong(x, lo, hi);
    }

    public static IntSequence createDecoder(int j, int k) {
        return RttBurstSetter.createDecoder(j, k);
    }

    public static IntSequence withDecoder(IntSequence sequence, int k) {
        return RttBurstSetter.withDecoder(sequence, k);
    }

    public static Encoder createEncoder(int j, int k) {
        return RttBurstSetter.createEncoder(j, k);
    }

}
