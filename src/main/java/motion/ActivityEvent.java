package motion;

/** A detected user activity as the telemetry maps write it: its type and the confidence in it. */
public class ActivityEvent {
    public int type;
    public int confidence;
}
