/*
 * Wraps one PowerManager wake lock whose level comes from a type name, passed in or read from
 * config when null. The constructor maps the name to flags and throws WakeLockException when the
 * type is unknown or the platform refuses to create the lock. The lock is not reference-counted,
 * so one release undoes any number of acquires. acquire attaches the factory's work source first,
 * and both acquire and release log failures instead of throwing.
 */
package wps.spi;

import android.content.Context;
import android.os.PowerManager;

import app.config2.XpsConfig;
import app.context.AndroidFactory;
import app.context.Context2;
import app.diagnostics.Logger2;

/**
 * A default implementation of the {@code WakeLockHandle} class.
 *
 */
public class WakeLockImpl extends WakeLockHandle {
    private final Logger2 log = Logger2.create("WPS.SPI.WakeLockImpl");
    /**
     * Kept so each acquire can read the current work source.
     */
    private final AndroidFactory context;
    private final PowerManager.WakeLock wakeLock;
    private final String tag;

    public WakeLockImpl(Context2 provider, String wakeLockType, String tag)
            throws WakeLockException {
        this.context = (AndroidFactory) provider;
        this.tag = tag;
        String type = (wakeLockType != null) ? wakeLockType
                : XpsConfig.getWakeLockType();
        int level = levelFor(type);
        // Any type not listed in levelFor gives 0 and disables the lock; for example, "partial"
        // passes while "none" throws.
        if (level <= 0) {
            throw new WakeLockException("Wake lock is disabled");
        }
        PowerManager powerManager = (PowerManager)
                context.getContext().getSystemService(Context.POWER_SERVICE);
        try {
            this.wakeLock = powerManager.newWakeLock(level, tag);
            // Without reference counting, repeated acquire calls need just one release.
            this.wakeLock.setReferenceCounted(false);
        } catch (Throwable e) {
            throw new WakeLockException("No permission to create wake lock");
        }
    }

    private static int levelFor(String type) {
        // type must be non-null, since a switch on a null String throws NullPointerException.
        switch (type) {
            case "partial":
                return PowerManager.PARTIAL_WAKE_LOCK;
            case "full":
                // The screen levels are combined with ACQUIRE_CAUSES_WAKEUP, so acquiring also
                // turns the screen on.
                return PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.FULL_WAKE_LOCK;
            case "bright":
                return PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
            case "dim":
                return PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.SCREEN_DIM_WAKE_LOCK;
        }
        return 0;
    }

    @Override
    public WakeLockHandle reuse(Context2 provider, String wakeLockType,
            String tag) throws WakeLockException {
        return new WakeLockImpl(provider, wakeLockType, tag);
    }

    @Override
    public synchronized void acquire() {
        try {
            // The work source is set on every acquire, so a value that changed in the factory
            // applies to the next hold.
            this.wakeLock.setWorkSource(context.getWorkSource());
            this.wakeLock.acquire();
        } catch (Throwable e) {
            log.error("failed to acquire wake lock: " + tag, e);
        }
    }

    @Override
    public synchronized void release() {
        try {
            // Failures are logged and swallowed, so callers need no error handling around release.
            this.wakeLock.release();
        } catch (Throwable e) {
            log.error("failed to release wake lock: " + tag, e);
        }
    }
}
