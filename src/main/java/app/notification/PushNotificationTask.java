/*
 * Runs on the main thread to turn one push bundle into a notification. It reads the message and
 * stops if the message is empty. It then registers a `BitmapLoadCallback` as the pending target
 * and starts the image load. If no load starts, it shows a text-only notification at once.
 */
package app.notification;

import android.content.Context;
import android.os.Bundle;

import com.zenvira.library.Log;

class PushNotificationTask implements java.lang.Runnable {
    final Bundle extras;
    final String sender;
    final Context context;

    PushNotificationTask(Bundle extras, String sender, Context context) {
        this.extras = extras;
        this.sender = sender;
        this.context = context;
    }

    @Override
    public void run() {
        String message = PushNotificationHelper.getMessage(this.extras);
        // `getMessage` never returns null, so in practice only the empty case stops here, and no
        // notification is shown.
        if(message == null || message.length() == 0) {
            Log.e("PushNotificationHelper", "Error in received notification: No message provided.");
            return;
        }

        Log.d("PushNotificationHelper", "From: " + sender + " Message: " + message);

        // The callback is stored in the helper before the load starts, so it stays referenced
        // until the result arrives.
        PushNotificationHelper.setPendingTarget(new BitmapLoadCallback(this, message));
        // False means no image URL was found or the fetch could not start, so the image callback
        // will never fire.
        if(!PushNotificationHelper.tryLoadImage(context, extras, PushNotificationHelper.getPendingTarget())) {
            PushNotificationHelper.showNotification(context, extras, message, null);
        }
    }
}
