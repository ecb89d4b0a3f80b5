/*
 * Receives Firebase Cloud Messaging callbacks. For each message that has a notification part, it
 * copies the body, the sound and every data entry into a Bundle and passes that, with the sender,
 * to PushNotificationHelper. Each new token is stored through LoginManager.
 */
package com.zenvira.whitenoise.market.firebase;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zenvira.library.Log;
import com.zenvira.library.firebase.FirebaseDefaultNotificationReceiver;
import com.zenvira.whitenoise.market.WebClient.LoginManager;

import app.notification.PushNotificationHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MarketNotificationReceiver extends FirebaseDefaultNotificationReceiver {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FirebaseNotificationReceiver", "Firebase Received message from: " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // Messages without a notification part, such as data-only messages, are ignored.
        if (data != null && notification != null) {

            // Unpack the notification data into a bundle, then give that to the notification helper
            // to handle display
            Bundle extraData = new Bundle();
            // Data entries are added after these two, so a data key named "body" or "sound"
            // overwrites the notification's value.
            extraData.putString("body", notification.getBody());
            extraData.putString("sound", notification.getSound());

            Set<String> keys = data.keySet();
            Iterator<String> i = keys.iterator();

            while(i.hasNext()) {
                String key = i.next();
                String value = data.get(key);

                Log.d("FirebaseNotificationReceiver", "Firebase Notification Data: " + key + " = \"" + value + "\"");

                extraData.putString(key, value);
            }

            // The sender id goes along with the bundle so the helper can tell message sources
            // apart.
            PushNotificationHelper.handlePush(this, remoteMessage.getFrom(), extraData);
        }
    }


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d("FirebaseNotificationReceiver", "Firebase Refreshed token: " + token);

        LoginManager account = LoginManager.getInstance(this);
        // A refreshed token replaces the one stored for the account.
        account.setFcmToken(token);
    }
}
