package wps.spi;

import app.context.Context2;
import app.geo.AbstractListenable;

/**
 * Base class for alarm schedulers; {@link #of} picks an implementation
 * at runtime.
 *
 */
public abstract class AlarmScheduler extends AbstractListenable {
    /** Optional prototype used instead of the factory to create schedulers. */
    private static AlarmScheduler instance;

    /**
     * Creates an alarm scheduler.
     * @param scheduler the context providing the platform resources
     * @param name the name of the alarm to be used for notification
     * @return the scheduler
     */
    public static AlarmScheduler of(Context2 scheduler, String name) {
        // Reading the static field once keeps the null check and the copyFor call on the same
        // object.
        AlarmScheduler self = instance;
        // With no prototype set, the factory picks the implementation for the running platform.
        return (self == null) ? AlarmSchedulerFactory.create(scheduler, name) : self.copyFor(scheduler, name);
    }

    /**
     * Returns a new scheduler of the same kind, bound to the given context and alarm name.
     */
    public abstract AlarmScheduler copyFor(Context2 scheduler, String name);
    public abstract void schedule(long delay);
    public abstract void cancel();
}
