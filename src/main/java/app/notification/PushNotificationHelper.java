/*
 * Turns an incoming push bundle into a system notification. `handlePush` posts a
 * `PushNotificationTask` to the main thread. The task reads the text via `getMessage` and tries to
 * load an image through `tryLoadImage`. It then reaches `buildAndShowNotification`, either
 * directly or through the `BitmapLoadCallback` when the image load ends. Message fields come from
 * a JSON string under "mdata" when it is present and parses, and otherwise from plain bundle keys.
 */
package app.notification;

import app.marketdata.MarketJsonParser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.squareup.picasso.Target;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.whitenoise.market.MainActivity;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import org.json.JSONObject;

public class PushNotificationHelper {
    /**
     * Holds the latest image callback in a static field so it stays reachable while the image
     * loads; each new push replaces it.
     */
    private static Target pendingTarget;

    static Target getPendingTarget() {
        return pendingTarget;
    }

    static void setPendingTarget(Target value) {
        pendingTarget = value;
    }

    static boolean tryLoadImage(Context context, Bundle extras, Target target) {
        return PushNotificationHelper.loadImageNotification(context, extras, target);
    }

    static void showNotification(Context context, Bundle extras, String message, Bitmap image) {
        PushNotificationHelper.buildAndShowNotification(context, extras, message, image);
    }

    /**
     * The keys are tried in order, and an empty result moves on to the next one. For example, an
     * empty "default" with "message" set to "Hi" yields "Hi". The result is never null; if every
     * key is empty it is "".
     */
    public static String getMessage(Bundle extras) {
        String message = PushNotificationHelper.getMdataString(extras, "default");
        if(message == null || message.length() <= 0) {
            message = PushNotificationHelper.getMdataString(extras, "message");
        }
        if(message == null || message.length() <= 0) {
            message = PushNotificationHelper.getMdataString(extras, "body");
        }
        if(message == null) {
            message = "";
        }
        return message;
    }

    public static String getMdataString(Bundle extras, String key) {
        String result = null;
        if (extras.containsKey("mdata")) {
            try {
                String jsonText = extras.getString("mdata");
                JSONObject json = new JSONObject(jsonText);
                // When "mdata" parses, its result is returned as is, so the plain bundle key is
                // not consulted even if the JSON lacks this key.
                return MarketJsonParser.getString(json, key);
            }
            catch(Exception ex) {
                //On errors fall back to the regular bundle string.
                Log.e("PushNotificationHelper", "Failed to look up " + key + " in mdata: " + ex.getMessage());
                // A broken "mdata" leaves an empty result, which sends the lookup to the bundle
                // below.
                result = "";
            }
        }

        //Default to just looking in the bundle if nothing was found.
        if (result == null || result.length() == 0) {
            // `Bundle.getString` with a default returns "" when the key is missing or maps to
            // null.
            return extras.getString(key, "");
        }
        return result;
    }

    /**
     * Returns true only once a fetch has been started; the callback then shows the notification.
     * False means the caller must show it itself.
     */
    private static boolean loadImageNotification(Context context, Bundle extras, Target callback) {
        try {
            String urlStr = PushNotificationHelper.getMdataString(extras, "imageUrl");
            if (urlStr != null && urlStr.length() != 0) {
                MarketClient.getInstance(context).fetchImage(urlStr, 0, 0, -1, 0, 0, 0, callback);
                return true;
            }

            Log.w("PushNotificationHelper", "Failed to find valid imageUrl in mdata from notification bundle.");

        }
        catch(Exception e) {
            Log.e("PushNotificationHelper", "Failed to find image in data: " + e.getMessage());
        }
        return false;
    }

    /**
     * Posting to the main looper makes the task run on the main thread whatever thread delivers
     * the push.
     */
    public static void handlePush(Context context, String from, Bundle extras) {
        if(context == null || from == null || extras == null) {
            Log.e("PushNotificationHelper", "Invalid context or data from push receiver.");
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new PushNotificationTask(extras, from, context));
    }

    private static void buildAndShowNotification(Context context, Bundle extras, String message, Bitmap image) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            // Open the app if the notification is pressed
            Intent intent = new Intent(context, MainActivity.class);
            // `CLEAR_TOP` together with `SINGLE_TOP` brings an existing `MainActivity` forward
            // instead of stacking a new one. `NEW_TASK` is needed because the start comes from
            // outside an activity.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            if(extras != null) {
                // The push extras are forwarded so the opened activity can read the same data.
                intent.putExtras(extras);
            }

            // `FLAG_CANCEL_CURRENT` replaces any earlier pending intent with request code 0, so
            // the tap delivers the latest push's extras.
            int intentFlags = PendingIntent.FLAG_CANCEL_CURRENT;
            PendingIntent pendingIntent = PendingIntentCompat.getActivity(context, 0 /* Request code */, intent, intentFlags);

            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "market_push")
                    .setContentTitle("White Noise Market")
                    .setContentText(message)
                    .setSmallIcon(R.drawable.push_icon)
                    .setSound(sound)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            // With an image the expanded notification shows it as a big picture; without one it
            // stays plain text.
            if(image != null) {
                NotificationCompat.BigPictureStyle style =
                        new NotificationCompat.BigPictureStyle().bigPicture(image);
                builder.setStyle(style);
            }
            Notification notification = builder.build();
            // This assignment replaces all flags the builder set; only auto-cancel and show-lights
            // remain.
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            // Every push uses notification id 2, so a new push replaces the one on screen instead
            // of adding another.
            notificationManager.notify(2, notification);
        }
    }
}
