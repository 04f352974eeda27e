/*
 * Schedules one exact wake-up alarm at a time with a PendingIntent aimed explicitly at
 * AlarmReceiver2, carrying the alarm name as its action. AlarmReceiver2 hands the intent to
 * BroadcastRegistry, which dispatches it to the receiver this scheduler registered for that
 * action, and that receiver notifies the listener. schedule and cancel are synchronized and share
 * the pendingIntent field, which is null when nothing is pending.
 */
package wps.spi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import app.context.AndroidFactory;
import app.context.Context2;
import app.diagnostics.Logger2;
import app.platform.BroadcastRegistry;
import app.time.Durations;

/**
 * An alarm scheduler that delivers alarms through {@link AlarmReceiver2}
 * and the {@code BroadcastRegistry}.
 *
 */
public class ProtectedAlarmScheduler extends AlarmScheduler {
    private final Logger2 log = Logger2.create("WPS.SPI.ProtectedAlarmScheduler");

    private final Context context;
    private final AlarmManager alarmManager;
    /**
     * Holds an explicit component plus the alarm name as action; both the PendingIntent and the
     * registry filter rely on that action.
     */
    private final Intent intent;
    private PendingIntent pendingIntent;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.trace("alarm triggered");
            notifyListener();
        }
    };

    public ProtectedAlarmScheduler(Context2 scheduler, String name) {
        this.context = ((AndroidFactory) scheduler).getContext();
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An explicit component, so the alarm goes to the manifest-declared AlarmReceiver2; the
        // factory picks this class only when that receiver exists.
        this.intent = new Intent(context, AlarmReceiver2.class);
        this.intent.setAction(name);
        // Registered with BroadcastRegistry rather than the Context, so this receiver gets intents
        // that AlarmReceiver2 relays, not raw system broadcasts.
        BroadcastRegistry.getInstance(context).register(this.receiver, new IntentFilter(name));
        log.trace("created");
    }

    @Override
    public AlarmScheduler copyFor(Context2 scheduler, String name) {
        return new ProtectedAlarmScheduler(scheduler, name);
    }

    @Override
    public synchronized void schedule(long delay) {
        // Cancelling first keeps at most one alarm pending; a second schedule replaces the earlier
        // alarm.
        cancel();
        if (log.isTraceEnabled()) {
            log.trace("scheduling alarm after: %s", Durations.format(delay));
        }
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // For example, delay 30000 fires 30 seconds of elapsed realtime later, even if the device
        // sleeps in between.
        long when = SystemClock.elapsedRealtime() + delay;
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pendingIntent);
    }

    @Override
    public synchronized void cancel() {
        if (pendingIntent != null) {
            log.trace("canceling alarm");
            pendingIntent.cancel();
            // Cleared so a second cancel, or the cancel at the start of the next schedule, does
            // nothing.
            pendingIntent = null;
        }
    }
}
