/*
 * Registers the app's two notification channels. The "market_app" channel is low importance,
 * silent and without a badge. The "market_push" channel, used by `PushNotificationHelper` for push
 * messages, has default importance, a badge and a blue light. Both channels hide their content on
 * a secure lock screen. Each method returns without effect for a null context, a missing
 * notification service or an Android version below 8.0.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.zenvira.whitenoise.market.R;

public class NotificationChannels {
    public static void createMarketChannel(Context context) {
        if(context == null) {
            return;
        }

        // Notification channels exist only from API 26, so on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager == null) {
                return;
            }

            String name = context.getString(R.string.channel_description);
            String description = context.getString(R.string.channel_long_description);
            // This id is not used by the notification builder in `PushNotificationHelper`, which
            // posts to "market_push".
            NotificationChannel channel = new NotificationChannel("market_app",
                    name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(description);
            channel.setShowBadge(false);
            // A null sound makes notifications on this channel silent.
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void createPushChannel(Context context) {
        if(context == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager == null) {
                return;
            }

            String name = context.getString(R.string.channel_push_description);
            String description = context.getString(R.string.channel_push_long_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // This id must equal the channel id passed to `NotificationCompat.Builder` in
            // `PushNotificationHelper`; on API 26+ the system routes the notification by that id.
            NotificationChannel channel = new NotificationChannel("market_push",
                    name,
                    importance);
            channel.setDescription(description);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
