/*
 * Passes a request's events on to a primary callback and a fallback callback, either of which may
 * be null; the only factory leaves the fallback null. For fixes, the primary is told and the
 * fallback, if present, decides whether to continue, with WPS_CONTINUE by default. For errors, the
 * first non-null callback decides, with WPS_STOP by default. Completion goes to both, and status
 * changes go to neither.
 */
package location;

import app.config2.ContinueStatus;
import app.config2.LocationCallback;
import app.config2.LocationFix;
import app.config2.LocationResultCallback;
import app.config2.WpsStatus;

// chains the internal listener and the API listener
public class ListenerChain implements LocationListener2 {
    private final LocationCallback primary;
    private final LocationResultCallback fallback;

    private ListenerChain(LocationCallback primary, LocationResultCallback fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }

    public static ListenerChain of(LocationCallback callback) {
        return new ListenerChain(callback, null);
    }

    @Override
    public ContinueStatus onLocation(LocationFix fix) {
        if (primary != null) primary.onLocation(fix);
        if (fallback != null) return fallback.handleLocation(fix);
        return ContinueStatus.WPS_CONTINUE;
    }

    @Override
    public ContinueStatus onError(WpsStatus error) {
        if (primary != null) return primary.onStatus(error);
        if (fallback != null) return fallback.onStatus(error);
        return ContinueStatus.WPS_STOP;
    }

    @Override
    public void onComplete() {
        if (primary != null) primary.onComplete();
        if (fallback != null) fallback.onComplete();
    }

    @Override
    public void onStatus(boolean active) {
        // status changes are not forwarded
    }
}
