package wps.spi;

import app.context.Context2;
import app.geo.AbstractListenable;

/**
 * A handle to a system wake lock, acquired with {@link #acquire()} and
 * released with {@link #release()}.
 *
 */
public abstract class WakeLockHandle extends AbstractListenable {
    /**
     * Prototype for createNamed; when null, a new WakeLockImpl is built each time.
     */
    private static WakeLockHandle instance = null;

    /** A handle to no wake lock. */
    public static final WakeLockHandle NO_OP = new WakeLockHandle() {
        @Override
        public WakeLockHandle reuse(Context2 sched, String type, String name) {
            // There is nothing to configure, so the same object is returned.
            return this;
        }

        @Override
        public void acquire() {
        }

        @Override
        public void release() {
        }
    };

    /**
     * Creates a handle using the configured wake lock type.
     * @return the handle
     */
    public static WakeLockHandle create(Context2 provider, String tag)
            throws WakeLockException {
        // A null type makes WakeLockImpl use the type from XpsConfig.
        return createNamed(provider, null, tag);
    }

    /**
     * Creates a handle of the given wake lock type, or of the configured
     * type if {@code wakeLockType} is {@code null}.
     * @return the handle
     */
    public static WakeLockHandle createNamed(Context2 provider, String wakeLockType,
            String tag) throws WakeLockException {
        WakeLockHandle handle = instance;
        return (handle == null) ? new WakeLockImpl(provider, wakeLockType, tag)
                : handle.reuse(provider, wakeLockType, tag);
    }

    /**
     * Returns a handle using the given configuration.
     */
    public abstract WakeLockHandle reuse(Context2 provider, String wakeLockType,
            String tag) throws WakeLockException;

    /**
     * Acquires the wake lock of this handle.
     */
    public abstract void acquire();

    /**
     * Releases the wake lock of this handle.
     */
    public abstract void release();
}
