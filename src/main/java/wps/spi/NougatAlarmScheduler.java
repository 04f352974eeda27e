/*
 * Schedules one exact wake-up alarm at a time with the AlarmManager listener API, so no broadcast
 * or PendingIntent is involved, and the callback runs on a Handler bound to HandlerExecutor's
 * looper. A volatile flag tracks whether an alarm is pending: the synchronized schedule and cancel
 * set and clear it. The callback clears it before notifying the listener, so a cancel after firing
 * makes no AlarmManager call.
 */
package wps.spi;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import app.context.AndroidFactory;
import app.context.Context2;
import app.diagnostics.Logger2;
import app.scheduler.HandlerExecutor;
import app.time.Durations;

/**
 * An alarm scheduler that uses the dedicated Android 7 API.
 *
 */
public class NougatAlarmScheduler extends AlarmScheduler {
    private final Logger2 log = Logger2.create("WPS.SPI.NougatAlarmScheduler");

    /**
     * The alarm name, passed to AlarmManager as the tag that labels the alarm.
     */
    private final String tag;
    private final Handler handler;
    private final AlarmManager alarmManager;
    private volatile boolean scheduled;

    /**
     * One listener instance serves every alarm, which lets cancel(listener) remove whichever alarm
     * is pending.
     */
    private final AlarmManager.OnAlarmListener listener = new AlarmManager.OnAlarmListener() {
        public void onAlarm() {
            log.trace("alarm triggered");
            scheduled = false;
            notifyListener();
        }
    };

    public NougatAlarmScheduler(Context2 scheduler, String name) {
        Context context = ((AndroidFactory) scheduler).getContext();
        this.tag = name;
        this.handler = new Handler(HandlerExecutor.getLooper());
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.scheduled = false;
        log.trace("created");
    }

    @Override
    public AlarmScheduler copyFor(Context2 scheduler, String name) {
        return new NougatAlarmScheduler(scheduler, name);
    }

    @Override
    public synchronized void schedule(long delay) {
        cancel();
        if (log.isTraceEnabled()) {
            log.trace("scheduling alarm after: %s", Durations.format(delay));
        }
        // Set before setExact so that a cancel arriving right after sees the alarm as pending.
        scheduled = true;
        // For example, delay 60000 fires one minute of elapsed realtime from now, counting deep
        // sleep, with onAlarm delivered on the handler's looper thread.
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay,
                tag, listener, handler);
    }

    @Override
    public synchronized void cancel() {
        if (scheduled) {
            log.trace("canceling alarm");
            scheduled = false;
            alarmManager.cancel(listener);
        }
    }
}
