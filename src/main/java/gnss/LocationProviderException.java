package gnss;

/** The location provider could not be created (no location service, or no such provider). */
public class LocationProviderException extends Exception {

    public LocationProviderException(String message) {
        super(message);
    }
}
