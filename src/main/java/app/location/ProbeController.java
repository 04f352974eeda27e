package app.location;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

import app.upload.SdkState;

/**
 * Stops what the SDK keeps running outside its workers: the router traffic query started at
 * launch, and the sensor and GNSS updates of the indoor/outdoor detection.
 */
public class ProbeController {

    private static ProbeController instance;

    public static synchronized ProbeController getInstance() {
        if (instance == null) {
            instance = new ProbeController();
        }
        return instance;
    }

    /** Stops the router traffic query, if one is running. */
    public void stop() {
        UpnpTrafficQuery query = SdkState.upnpQuery;
        if (query != null && !query.isFinished()) {
            EDebug.l("ProbeController::stop: UPnP query interrupted");
            query.interrupt();
        }
    }

    /** Cancels the sensor and GNSS updates of the position detector. */
    public void cancelUpdates(Context context) {
        PositionDetector.getInstance(context).stop();
    }
}
