/*
 * Contract for location sources: periodic or single delivery, stopping, and a type key.
 */
package location.helper;

public interface LocationHelper {
    void startPeriodicLocation(final long intervalMillis, LocationCallback listener);

    void requestOneTimeLocation2(LocationCallback listener);

    void stopLocationUpdates2();

    String getType();
}
