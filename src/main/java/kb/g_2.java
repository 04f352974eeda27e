/*
 * Gathers static methods, mostly over String, char and CharSequence arguments, behind one class.
 * Every method is a single call that passes its arguments in order to the static method of the
 * same name on p_2, q_2, s_2, h_2, i_2 or o_2 and returns that result. The class keeps no state
 * and adds no checks, so results, null handling and exceptions all come from the target methods. A
 * signature change in a target must be mirrored here.
 */
package kb;

import bb.l_2;

import cb.z_2;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

/**
 * Although g_2 extends s_2, only L0 and M0 forward there. Every other 0-suffixed method goes to
 * q_2. A to E and lowercase m to z go to p_2, while I, J, T, U, Y and Z go to q_2. Finally a goes
 * to h_2, f and h go to i_2, and i and k go to o_2.
 */
public final class g_2 extends s_2 {

    /**
     * Where a method takes a trailing int and Object, g_2 passes them on without reading them, so
     * whatever they control is decided entirely in the target method.
     */
    public static String A(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object dummy) {
        return p_2.A(text, oldValue, newValue, ignoreCase, mask, dummy);
    }

    public static boolean B(String text, String other, int startIndex, boolean ignoreCase) {
        return p_2.B(text, other, startIndex, ignoreCase);
    }

    public static String B0(String text, char delimiter, String missingDelimiterValue, int mask, Object dummy) {
        return q_2.B0(text, delimiter, missingDelimiterValue, mask, dummy);
    }

    public static boolean C(String text, String other, boolean ignoreCase) {
        return p_2.C(text, other, ignoreCase);
    }

    public static String C0(String text, String delimiter, String missingDelimiterValue, int mask, Object dummy) {
        return q_2.C0(text, delimiter, missingDelimiterValue, mask, dummy);
    }

    public static boolean D(String text, String suffix, int startIndex, boolean ignoreCase, int mask, Object dummy) {
        return p_2.D(text, suffix, startIndex, ignoreCase, mask, dummy);
    }

    public static String D0(String text, char delimiter, String replacement) {
        return q_2.D0(text, delimiter, replacement);
    }

    public static boolean E(String text, String prefix, boolean ignoreCase, int mask, Object dummy) {
        return p_2.E(text, prefix, ignoreCase, mask, dummy);
    }

    public static String E0(String text, char delimiter, String missingDelimiterValue, int mask, Object dummy) {
        return q_2.E0(text, delimiter, missingDelimiterValue, mask, dummy);
    }

    public static String H0(String text, char delimiter, String replacement, int mask, Object dummy) {
        return q_2.H0(text, delimiter, replacement, mask, dummy);
    }

    public static boolean I(CharSequence text, char ch, boolean ignoreCase, int mask, Object dummy) {
        return q_2.I(text, ch, ignoreCase, mask, dummy);
    }

    public static String I0(String text, String delimiter, String replacement, int mask, Object dummy) {
        return q_2.I0(text, delimiter, replacement, mask, dummy);
    }

    public static boolean J(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object dummy) {
        return q_2.J(text, other, ignoreCase, mask, dummy);
    }

    public static CharSequence J0(CharSequence text) {
        return q_2.J0(text);
    }

    /**
     * Without the s_2 qualifier, L0(text) written in g_2 would resolve to this same method and
     * recurse forever. The qualifier keeps the call on the superclass static, and the same holds
     * for M0 below.
     */
    public static char L0(CharSequence text) {
        return s_2.L0(text);
    }

    public static String M0(String text, int count) {
        return s_2.M0(text, count);
    }

    /**
     * T, U, Y and Z each pass a start index straight through. g_2 does no range check, so any
     * bounds handling happens in q_2.
     */
    public static int T(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object dummy) {
        return q_2.T(text, ch, startIndex, ignoreCase, mask, dummy);
    }

    public static int U(CharSequence text, String other, int startIndex, boolean ignoreCase, int mask, Object dummy) {
        return q_2.U(text, other, startIndex, ignoreCase, mask, dummy);
    }

    public static int Y(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object dummy) {
        return q_2.Y(text, ch, startIndex, ignoreCase, mask, dummy);
    }

    public static int Z(CharSequence text, String other, int startIndex, boolean ignoreCase, int mask, Object dummy) {
        return q_2.Z(text, other, startIndex, ignoreCase, mask, dummy);
    }

    /**
     * This is the only method with a throws clause, and an IOException from h_2.a reaches the
     * caller unwrapped.
     */
    public static void a(Appendable appendable, Object element, l_2 transform) throws IOException {
        h_2.a(appendable, element, transform);
    }

    public static String e0(String text, int length, char padChar) {
        return q_2.e0(text, length, padChar);
    }

    public static String f(String text) {
        return i_2.f(text);
    }

    public static String h(String text, String suffix, int mask, Object dummy) {
        return i_2.h(text, suffix, mask, dummy);
    }

    public static Integer i(String text) {
        return o_2.i(text);
    }

    public static Long k(String text) {
        return o_2.k(text);
    }

    public static String k0(String text, CharSequence prefix) {
        return q_2.k0(text, prefix);
    }

    public static String l0(String text, CharSequence suffix) {
        return q_2.l0(text, suffix);
    }

    public static String m(char[] chars) {
        return p_2.m(chars);
    }

    public static String m0(String text, CharSequence delimiter) {
        return q_2.m0(text, delimiter);
    }

    public static String n(char[] chars, int offset, int length) {
        return p_2.n(chars, offset, length);
    }

    public static byte[] o(String text) {
        return p_2.o(text);
    }

    public static boolean q(String text, String suffix, boolean ignoreCase, int mask, Object dummy) {
        return p_2.q(text, suffix, ignoreCase, mask, dummy);
    }

    public static boolean r(String text, String suffix, boolean ignoreCase) {
        return p_2.r(text, suffix, ignoreCase);
    }

    /**
     * Returns a raw Comparator, and s0 and t0 return raw Lists, so assigning any of them to a
     * parameterized type is an unchecked conversion.
     */
    public static Comparator s(z_2 selector) {
        return p_2.s(selector);
    }

    public static List s0(CharSequence text, char[] delimiters, boolean ignoreCase, int limit, int mask, Object dummy) {
        return q_2.s0(text, delimiters, ignoreCase, limit, mask, dummy);
    }

    public static boolean t(CharSequence text) {
        return p_2.t(text);
    }

    public static List t0(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object dummy) {
        return q_2.t0(text, delimiters, ignoreCase, limit, mask, dummy);
    }

    /**
     * v passes eight arguments through in the same order. Several share the types String and int,
     * so swapping two of them at a call site still compiles.
     */
    public static boolean v(String text, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase, int mask, Object dummy) {
        return p_2.v(text, thisOffset, other, otherOffset, length, ignoreCase, mask, dummy);
    }

    public static String w(CharSequence text, int count) {
        return p_2.w(text, count);
    }

    public static String z(String text, char oldChar, char newChar, boolean ignoreCase, int mask, Object dummy) {
        return p_2.z(text, oldChar, newChar, ignoreCase, mask, dummy);
    }
}
