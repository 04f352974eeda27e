/*
 * Four int resource ids kept as constant variables, so Java copies them into every class that
 * reads them, and those classes must be recompiled after a change.
 */
package app.resources;

// String resource ids.
public final class StringIds {

    public static final int STRING_ID_A = 0x7f140004;

    public static final int STRING_ID_B = 0x7f140216;

    public static final int STRING_ID_C = 0x7f140222;

    public static final int STRING_ID_D = 0x7f140223;

}
