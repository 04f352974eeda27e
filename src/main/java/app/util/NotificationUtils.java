/*
 * Builds the notification used for data sync, registering its channel first on Android 8.0 and
 * later. The channel id string passed to the builder must match the one used for the channel, or
 * the notification has no channel to post to.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.speedcheck.ViewIds;

public class NotificationUtils
{
    public static Notification createNotification(Context context)
    {
        // Must run before the notification is posted, since API 26+ needs the channel to exist;
        // re-creating an existing channel has no effect.
        createNotificationChannel2(context);

        Notification notification = new NotificationCompat.Builder(context, "BradaNia channel")
                .setSmallIcon(ViewIds.viewId)
                .setContentTitle("Data sync")
                .build();

        return notification;
    }

    private static void createNotificationChannel2(Context context)
    {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String description = "Bradania";

            String NOTIFICATION_CHANNEL_ID = "BradaNia channel";

            // The parsed value is used as the channel's importance.
            int importance = Integer.parseInt("4");

            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, description, importance);

            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(channel);
        }
    }
}
