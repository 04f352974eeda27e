/*
 * Answers replay queries with fixed results: getReplay returns null, isIdle returns true, and
 * setListener does nothing.
 */
package app.replay;

import app.diagnostics.Logger2;
import app.geo.ItemListener;
import app.geo.Listenable;

public class ReplayManager {

    private static final Logger2 log = Logger2.create("WPS.SPI.ReplayManager");

    // No replay source is available; these methods return fixed values.
    public static Listenable getReplay() {
        // The empty block only takes and releases the class lock, the same lock that setListener
        // holds.
        synchronized (ReplayManager.class) {
        }
        return null;
    }

    public static synchronized void setListener(ItemListener listener) {
    }

    public static boolean isIdle() {
        synchronized (ReplayManager.class) {
        }
        return true;
    }

}
