package app.signal;

/** A reading with a venue/floor confidence and a line-of-sight test. */
public interface Measured {

    float getFraction();

    boolean isAboveThreshold();

    float getBeaconFraction();
}
