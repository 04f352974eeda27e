/*
 * Reports debug mode as the inverse of a flag fixed to true, so isDebugMode returns false and
 * requireDebugMode always throws IllegalStateException.
 */
package app.geo;

public abstract class DebugMode{
    private static final boolean assertionsDisabled;

    public static void requireDebugMode(){
        if(!isDebugMode()){
            throw new IllegalStateException("attempted to use debug-mode function without assert enabled");
        }
    }

    public static boolean isDebugMode(){
        return(!assertionsDisabled);
    }

    static{
        // debug-only checks are switched off
        assertionsDisabled=true;
    }
}
