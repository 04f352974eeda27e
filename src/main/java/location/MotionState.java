/*
 * Three motion states: stationary, moving, or unknown.
 */
package location;

public enum MotionState {
    STATIONARY,
    MOVING,
    UNKNOWN
}
