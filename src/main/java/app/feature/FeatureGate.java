/*
 * Reports a feature switch that is fixed on: isEnabled returns true unconditionally.
 */
package app.feature;

public final class FeatureGate {

    public static boolean isEnabled() {
        return true;
    }
}
