package cell;

/** The cell adapter could not be created (no telephony service, or an adapter type not built). */
public class CellException extends RuntimeException {

    public CellException(String message) {
        super(message);
    }
}
