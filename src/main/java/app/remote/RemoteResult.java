package app.remote;

import app.config2.LocationFix;
import app.config2.WpsStatus;

/**
 * The outcome of a remote (or remote-cache) location lookup: its status, the fix when the status is
 * WPS_OK, and the locate iteration it belongs to (-1 when it is tied to none).
 */
public final class RemoteResult {
    public final WpsStatus status;
    public final LocationFix location;
    public final int iteration;

    public RemoteResult(WpsStatus status, LocationFix location, int iteration) {
        this.status = status;
        this.location = location;
        this.iteration = iteration;
    }

    @Override
    public String toString() {
        return "RemoteResult{" + status + ", " + location + ", iteration " + iteration + "}";
    }
}
