/*
 * Picasso target for a push notification's image. Whether the load succeeds or fails, it hands the
 * task's context and extras plus the stored message to `PushNotificationHelper.showNotification`.
 * Success adds the bitmap; failure shows the text-only notification, so the push is never dropped.
 */
package app.notification;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zenvira.library.Log;

class BitmapLoadCallback implements Target {
    /**
     * The task supplies the context and extras used to build the notification once loading ends.
     */
    final PushNotificationTask task;
    final String message;

    BitmapLoadCallback(PushNotificationTask task, String message) {
        this.task = task;
        this.message = message;
    }

    @Override
    public void onBitmapFailed(Exception ex, Drawable errorDrawable) {
        Log.e("PushNotificationHelper", "Failed to load bitmap for notification: " + ex.getMessage());
        PushNotificationHelper.showNotification(task.context, task.extras, message, null);
    }

    /**
     * Nothing is shown while loading; the notification appears only in one of the two result
     * callbacks.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Log.d("PushNotificationHelper", "Loaded bitmap for notification");
        PushNotificationHelper.showNotification(task.context, task.extras, message, bitmap);
    }
}
