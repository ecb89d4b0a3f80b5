// Replacement for the maker's library class com.zenvira.library.firebase.FirebaseDefaultNotificationReceiver, written from its callers.
package com.zenvira.library.firebase;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvira.library.Log;
import com.zenvira.library.settings.PreferenceStore;

/**
 * Base of the app's messaging service. Keeps the registration token in the default preferences under
 * "push_firebase" (where the app's login code reads it). Its own onMessageReceived only logs: showing a
 * message is the subclass's job.
 */
public class FirebaseDefaultNotificationReceiver extends FirebaseMessagingService {

	private static final String TAG = "FirebaseNotificationReceiver";
	public static final String PREF_PUSH_TOKEN = "push_firebase";

	public FirebaseDefaultNotificationReceiver() {
	}

	@Override
	public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
		Log.d(TAG, "Message received from: " + remoteMessage.getFrom() + " (not shown by the default receiver)");
	}

	@Override
	public void onNewToken(@NonNull String token) {
		Log.d(TAG, "New push token received.");
		PreferenceStore.defaultStore(this).putString(PREF_PUSH_TOKEN, token);
	}
}
