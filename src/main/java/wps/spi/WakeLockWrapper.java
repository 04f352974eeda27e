package wps.spi;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.config2.XpsConfig;
import app.context.Context2;
import app.diagnostics.Logger2;
import app.geo.AbstractListenable;
import app.geo.ItemListener;
import app.geo.Listenable;

/**
 * Pairs a wake lock with an alarm; when the alarm fires, the wake lock
 * is acquired and the listener is notified.
 *
 */
public class WakeLockWrapper extends AbstractListenable implements ItemListener {
    private final Logger2 log = Logger2.create("WPS.SPI.WakeLockWrapper");
    private final String tag;
    private final WakeLockHandle wakeLock;
    private final AlarmScheduler alarm;
    private final long timeout;

    /**
     * Private constructor to ensure the factory method is used.
     * @param context the application context
     * @param tagPrefix the prefix added to the tag passed on parameter
     * @param tag identifier of the wake lock for diagnostic purposes
     */
    private WakeLockWrapper(Context2 context, String tagPrefix, String tag) {
        this.tag = tag;
        // The lock and the alarm share prefix and tag; prefix "P" with tag "scan" gives
        // "PWakeLock.scan" and "PAlarm.scan".
        this.wakeLock = createWakeLock(context, tagPrefix + "WakeLock." + tag);
        this.timeout = XpsConfig.getMinWakeLockSchedulingInterval();
        this.alarm = AlarmScheduler.of(context, tagPrefix + "Alarm." + tag);
        // The wrapper listens to its own alarm; onItemReady runs when the alarm fires.
        this.alarm.setListener(this);
        log.debug("%s wake lock created", describe());
    }

    private static String formatTime(long time) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; hh is
        // a 12-hour clock with no AM/PM.
        DateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss.SSS");
        return format.format(new Date(time));
    }

    private WakeLockHandle createWakeLock(Context2 context, String tag) {
        try {
            return WakeLockHandle.create(context, tag);
        } catch (WakeLockException e) {
            log.warn("wake lock is not available", e);
            // Falls back to NO_OP so the alarm still works without a wake lock.
            return WakeLockHandle.NO_OP;
        }
    }

    /**
     * Creates a wake lock wrapper.
     * @param context the application context
     * @param tagPrefix prefix of the names of the wake lock and of the alarm
     * @param tag identifier of the wake lock for diagnostic purposes
     * @return the wake lock
     */
    public static WakeLockWrapper create(Context2 context, String tagPrefix, String tag) {
        return new WakeLockWrapper(context, tagPrefix, tag);
    }

    /**
     * Creates a wake lock wrapper with the default tag prefix.
     * @param context the application context
     * @param tag identifier of the wake lock for diagnostic purposes
     * @return the wake lock
     */
    public static WakeLockWrapper createDefault(Context2 context, String tag) {
        return create(context, "Acme", tag);
    }

    private String describe() {
        return String.format("{%s}", tag);
    }

    @Override
    public void onItemReady(Listenable source) {
        if (log.isTraceEnabled()) {
            log.trace("%s received alarm at %s", describe(),
                    formatTime(System.currentTimeMillis()));
        }
        // The lock is acquired before notifying so the device stays awake while the listener runs;
        // nothing here releases it, so the holder must call releaseWakeLock().
        acquireWakeLock();
        notifyListener();
    }

    public void acquireWakeLock() {
        if (log.isTraceEnabled()) {
            log.trace("%s acquiring wake lock", describe());
        }
        // Since the lock is not reference counted, acquiring again while it is held still needs
        // only one release.
        wakeLock.acquire();
    }

    public void releaseWakeLock() {
        if (log.isTraceEnabled()) {
            log.trace("%s releasing wake lock", describe());
        }
        wakeLock.release();
    }
}
