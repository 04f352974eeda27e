package app.context;

import android.content.Context;
import android.os.WorkSource;

/**
 * The Android side of {@link Context2}: wraps the Context the client was created with.
 */
public class AndroidFactory implements Context2 {

    private final Context context;

    public AndroidFactory(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * No work source: a non-empty one would make wake locks and scans need UPDATE_DEVICE_STATS,
     * which an app does not hold, so their acquire would fail.
     */
    public WorkSource getWorkSource() {
        return null;
    }

    /** Nothing in the engine starts an emergency session. */
    public boolean isEmergency() {
        return false;
    }
}
