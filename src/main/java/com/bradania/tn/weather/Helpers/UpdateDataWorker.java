/*
 * Runs a background refresh of weather and air-quality data, and offers two static helpers that
 * notify when the latest reading crosses a threshold. doWork creates a DataUpdater after the g.a()
 * check and fetches Yrno data, then Waqi data, in that order. Both helpers share one flow: create
 * the channel, build a PendingIntent to IntroActivity, then read the latest object through g.b.
 * They notify only when alerts are on, the value exceeds the threshold, and more than 24 hours
 * have passed since the last alert time read for that kind.
 */
package com.bradania.tn.weather.Helpers;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.b.a.g;
import com.bradania.tn.weather.ui.intro.IntroActivity;
import com.bradania.tn.weather.Models.HawkKeys;
import com.bradania.tn.weather.Models.Waqi.Waqi;
import com.bradania.tn.weather.Models.yrno.Yrno;
import com.bradania.tn.weather.R;
import com.bradania.tn.weather.utils.Logger;

public class UpdateDataWorker extends Worker {
    public UpdateDataWorker(Context context, WorkerParameters params) {
        super(context, params);
        Logger.log("UpdateDataWorker::UpdateDataWorker()");
    }

    @Override
    public Result doWork() {
        Logger.log("UpdateDataWorker::doWork() - START");

        if (!g.a()){
            g.a(getApplicationContext()).g();
        }

        // The two fetches run one after the other on this worker's thread; success is returned
        // whenever no exception escapes, whatever the fetches did.
        DataUpdater dataUpdater = new DataUpdater(getApplicationContext());
        dataUpdater.getYrnoData();
        dataUpdater.getWaqiData();
        Logger.log("UpdateDataWorker::doWork() - FINISH");

        return Result.success();
    }


    /**
     * Every Exception inside is logged and reported, so none reaches the caller.
     */
    public static void showTempAlertNotification(Context context){
        try {
            // Channel ID and name both come from app_name; on Android O and later the channel must
            // exist before posting, and creating it again with the same ID does not add a second
            // one.
            String CHANNEL_ID = context.getString(R.string.app_name);
            String CHANNEL_NAME = context.getString(R.string.app_name);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_DEFAULT);
                android.app.NotificationManager manager = context.getSystemService(android.app.NotificationManager.class);
                if (manager != null)
                    manager.createNotificationChannel(channel);
            }

            Intent nIntent = new Intent(context, IntroActivity.class);
            // NEW_TASK with CLEAR_TASK replaces any existing task with a fresh IntroActivity when
            // the notification is tapped.
            nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Request code 0 with no flags; both alert methods build an equal intent, so they
            // share the same PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, nIntent, 0);


            Integer tempVal = null;

            Yrno yrnoObj = g.b(HawkKeys.LATEST_YRNO_OBJ, null);
            if (yrnoObj != null) {
                try {
                    // Only the first timeseries entry is used, and intValue truncates, so 40.9
                    // becomes 40. A null past the timeseries check throws, is reported and leaves
                    // tempVal null, so no alert follows.
                    if (yrnoObj.getProperties() != null &&
                            yrnoObj.getProperties().getTimeseries() != null &&
                            !yrnoObj.getProperties().getTimeseries().isEmpty())
                        tempVal = yrnoObj.getProperties().getTimeseries().get(0).getData().getInstant().getDetails().getAirTemperature().intValue();

                } catch (Exception e) {
                    Logger.logError(e);
                    Logger.reportError(e, context);
                }
            }

            Logger.log("UpdateDataWorker::showTempAlertNotification: tempVal -> " + tempVal);


            // The switch is read with true and the threshold with 40 as second arguments; the
            // comparison is strict, so with threshold 40 a reading of 40 gives no alert and 41
            // does.
            if (g.b(HawkKeys.TEMPERATURE_ALERT, true) && tempVal != null) {
                Integer tempThreshold = g.b(HawkKeys.TEMPERATURE_ALERT_THRESHOLD, 40);
                // If g.b returns 0 here, the 86,400,000 ms window counts as already passed.
                Long latTempTimestamp = g.b(HawkKeys.TEMPERATURE_ALERT_TIMESTAMP, 0L);

                Logger.log("UpdateDataWorker::showTempAlertNotification: tempThreshold -> " + tempThreshold + " | latTempTimestamp -> " + latTempTimestamp);

                // at most one alert per day
                if (tempThreshold != null && tempVal > tempThreshold &&
                        (System.currentTimeMillis() - latTempTimestamp > (1000 * 60 * 60 * 24))) {

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_alert_notification)
                            .setContentText(context.getString(R.string.notification_temperatureAlerText, tempVal))
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);

                    // ID 100501 differs from the air alert's 100500, so each kind replaces only
                    // its own earlier notification.
                    NotificationManagerCompat.from(context).notify(100501, builder.build());
                    // The current time goes to g.a under the same key that the 24-hour check reads
                    // through g.b.
                    g.a(HawkKeys.TEMPERATURE_ALERT_TIMESTAMP, System.currentTimeMillis());
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
            Logger.reportError(e, context);
        }
    }

    /**
     * Same flow as showTempAlertNotification, using the Waqi object, threshold 151 and
     * notification ID 100500.
     */
    public static void showAirAlertNotification(Context context){
        try {
            String CHANNEL_ID = context.getString(R.string.app_name);
            String CHANNEL_NAME = context.getString(R.string.app_name);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_DEFAULT);
                android.app.NotificationManager manager = context.getSystemService(android.app.NotificationManager.class);
                if (manager != null)
                    manager.createNotificationChannel(channel);
            }

            Intent nIntent = new Intent(context, IntroActivity.class);
            nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, nIntent, 0);




            Integer airQualityVal = null;
            // A null object or missing field throws inside the try, is reported and leaves
            // airQualityVal null, so no alert follows.
            Waqi wagiObj = g.b(HawkKeys.LATEST_WAQI_OBJ, null);
            try {
                airQualityVal = wagiObj.getData().getAqi().intValue();
            } catch (Exception e) {
                Logger.logError(e);
                Logger.reportError(e, context);
            }

            Logger.log("UpdateDataWorker::showAirAlertNotification: airQualityVal -> " + airQualityVal);




            if (g.b(HawkKeys.AIR_QUALITY_ALERT, true) && airQualityVal != null) {
                // Strict comparison: with threshold 151, a value of 151 gives no alert and 152
                // does.
                Integer airQualityThreshold = g.b(HawkKeys.AIR_QUALITY_ALERT_THRESHOLD, 151);
                Long lastAirTimestamp = g.b(HawkKeys.AIR_QUALITY_ALERT_TIMESTAMP, 0L);

                Logger.log("UpdateDataWorker::showAirAlertNotification: airQualityThreshold -> " + airQualityThreshold + " | lastAirTimestamp -> " + lastAirTimestamp);


                // at most one alert per day
                if (airQualityThreshold != null && airQualityVal > airQualityThreshold &&
                        (System.currentTimeMillis() - lastAirTimestamp > (1000 * 60 * 60 * 24)) ){

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_alert_notification)
                            .setContentText(context.getString(R.string.notification_airQualityAlertText, airQualityVal))
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);

                    NotificationManagerCompat.from(context).notify(100500, builder.build());
                    // The time is written under the key read by the 24-hour check above.
                    g.a(HawkKeys.AIR_QUALITY_ALERT_TIMESTAMP, System.currentTimeMillis());
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
            Logger.reportError(e, context);
        }
    }
}
