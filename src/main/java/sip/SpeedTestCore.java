package sip;

/**
 * A SIP response: its status line, read into a status.
 */
public class SpeedTestCore {

    public enum Status {
        TRYING(100),
        RINGING(180),
        OK(200),
        OTHER(-1);

        final int code;

        Status(int code) {
            this.code = code;
        }

        static Status fromCode(int code) {
            for (Status status : values()) {
                if (status.code == code) return status;
            }
            return OTHER;
        }
    }

    private final int code;
    private final String statusLine;

    public SpeedTestCore(int code, String statusLine) {
        this.code = code;
        this.statusLine = statusLine;
    }

    public Status getStatus() {
        return Status.fromCode(code);
    }

    @Override
    public String toString() {
        return statusLine;
    }
}
