/*
 * Picks the alarm scheduler for the running device. On Android 7 or later, unless config forces
 * the legacy path, it returns the listener-based scheduler. Otherwise it returns the protected
 * scheduler when the package declares AlarmReceiver2, and the legacy one when it does not.
 */
package wps.spi;

import android.content.Context;
import android.os.Build;

import app.config2.XpsConfig;
import app.context.AndroidFactory;
import app.context.Context2;
import app.diagnostics.Logger2;
import app.platform.PackageQueries;

/**
 * An alarm scheduler factory that chooses the right alarm scheduler
 * at runtime.
 *
 */
final class AlarmSchedulerFactory {
    private static final Logger2 log = Logger2.create("WPS.SPI.AlarmSchedulerFactory");

    /**
     * Creates the alarm scheduler suited to the running platform.
     */
    public static AlarmScheduler create(Context2 scheduler, String name) {
        // Every Context2 passed here must be an AndroidFactory, or this cast throws
        // ClassCastException.
        Context context = ((AndroidFactory) scheduler).getContext();
        int apiLevel = Build.VERSION.SDK_INT;
        boolean enforceLegacy = XpsConfig.isLegacyAlarmSchedulerEnforced();
        if (log.isInfoEnabled()) {
            log.info("running on Android API %d (enforceLegacy=%s)", apiLevel, enforceLegacy);
        }
        // For example, API 26 with enforceLegacy false returns NougatAlarmScheduler, while API 26
        // with enforceLegacy true goes on to the receiver check below.
        if (apiLevel >= Build.VERSION_CODES.N && !enforceLegacy) {
            log.info("using new alarm scheduler on Android 7 or higher");
            return new NougatAlarmScheduler(scheduler, name);
        }

        // Reached only below Android 7 or when legacy is enforced; the check confirms the explicit
        // intent used by ProtectedAlarmScheduler has a receiver to land on.
        if (PackageQueries.hasReceiver(context, AlarmReceiver2.class.getName())) {
            log.info("using protected alarm scheduler");
            return new ProtectedAlarmScheduler(scheduler, name);
        }

        log.info("using legacy alarm scheduler");
        return new LegacyAlarmScheduler(scheduler, name);
    }
}
