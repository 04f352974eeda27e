/*
 * Schedules one exact wake-up alarm at a time through AlarmManager, delivered as a broadcast whose
 * action is the alarm name, limited to this app's package. A receiver registered in the
 * constructor catches that broadcast and notifies this scheduler's listener. schedule cancels any
 * pending alarm before setting a new one, and cancel drops the PendingIntent so a repeated cancel
 * does nothing.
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
import app.time.Durations;

/**
 * An alarm scheduler that uses the APIs available before Android 7.
 *
 */
public class LegacyAlarmScheduler extends AlarmScheduler {
    private final Logger2 log = Logger2.create("WPS.SPI.LegacyAlarmScheduler");

    private final Context context;
    private final AlarmManager alarmManager;
    private final Intent intent;
    /**
     * Null whenever no alarm is pending, which is what cancel tests.
     */
    private PendingIntent pendingIntent;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.trace("alarm triggered");
            notifyListener();
        }
    };

    public LegacyAlarmScheduler(Context2 scheduler, String name) {
        this.context = ((AndroidFactory) scheduler).getContext();
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm name doubles as the broadcast action, matched by the IntentFilter registered
        // below.
        this.intent = new Intent(name);
        this.intent.setPackage(context.getPackageName());
        // Registered at construction, so the receiver is live for the whole life of the instance,
        // even before schedule is first called.
        this.context.registerReceiver(receiver, new IntentFilter(name));
        log.trace("created");
    }

    @Override
    public AlarmScheduler copyFor(Context2 scheduler, String name) {
        return new LegacyAlarmScheduler(scheduler, name);
    }

    @Override
    public void schedule(long delay) {
        // Clearing the old alarm first means calling schedule twice replaces the earlier alarm
        // instead of leaving two pending.
        cancel();
        if (log.isTraceEnabled()) {
            log.trace("scheduling alarm after: %s", Durations.format(delay));
        }
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // The delay is relative milliseconds on the elapsed-realtime clock, which keeps counting
        // in sleep; for example, delay 5000 at elapsed 100000 fires at 105000 and wakes the
        // device.
        long when = SystemClock.elapsedRealtime() + delay;
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pendingIntent);
    }

    @Override
    public void cancel() {
        if (pendingIntent != null) {
            log.trace("canceling alarm");
            pendingIntent.cancel();
            pendingIntent = null;
        }
    }
}
