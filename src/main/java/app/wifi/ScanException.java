package app.wifi;

/** The Wi-Fi adapter could not be created or opened (no Wi-Fi service on the device). */
public class ScanException extends Exception {

    public ScanException(String message) {
        super(message);
    }
}
