package app.net;

import java.io.InterruptedIOException;

/**
 * As an InterruptedIOException, this is also caught by any handler for IOException.
 */
public class RestTimeoutException extends InterruptedIOException {

    /**
     * Constructs a RestTimeoutException with the specified detail message.
     * A detail message is a String that describes this particular exception.
     * 
     * @param s the String containing a detail message
     */
    public RestTimeoutException(String s) {
        super(s);
    }

}
