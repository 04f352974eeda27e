/*
 * Callbacks for a location request: active status, each fix, each error, and completion.
 */
package location;

import app.config2.ContinueStatus;
import app.config2.LocationFix;
import app.config2.WpsStatus;

// Internal listener of location status changes
public interface LocationListener2 {
    void onStatus(boolean active);

    ContinueStatus onLocation(LocationFix fix);

    ContinueStatus onError(WpsStatus error);

    void onComplete();
}
