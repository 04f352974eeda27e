/*
 * Holds two integer resource identifiers that a static initializer assigns.
 */
package app.res;

/**
 * Android resource IDs.
 */
public final class ResourceIds {
    public static final int resIdFirst;
    public static final int resIdSecond;
    static {
        resIdFirst = 2131296512;
        resIdSecond = 2131296669;
    }
}
