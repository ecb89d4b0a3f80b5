// Stand-in for Firebase Messaging's FirebaseMessaging: a registration token made once and kept, and the set of subscribed topics.
package com.google.firebase.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * No FCM server: the token is generated on first use and kept in the SharedPreferences file
 * {@value #PREFS_NAME} (key "token"), and reported once to the app's messaging service (the service
 * declared for {@value FirebaseMessagingService#ACTION_MESSAGING_EVENT}) with
 * {@value FirebaseMessagingService#ACTION_NEW_TOKEN}. Topic subscriptions are kept in the same file (key
 * "topics"). No message is ever produced here.
 */
public class FirebaseMessaging {

	private static final String TAG = "FirebaseMessaging";
	static final String PREFS_NAME = "com.google.firebase.messaging";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_TOPICS = "topics";
	private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

	private static FirebaseMessaging instance;

	private final FirebaseApp app;
	private final Context context;
	private final SecureRandom random = new SecureRandom();

	private FirebaseMessaging(FirebaseApp app) {
		this.app = app;
		this.context = app.getApplicationContext();
	}

	@NonNull
	public static synchronized FirebaseMessaging getInstance() {
		FirebaseApp current = FirebaseApp.getInstance();
		if (instance == null || instance.app != current) {
			instance = new FirebaseMessaging(current);
		}
		return instance;
	}

	/** The registration token, made on first use and the same afterwards. */
	@NonNull
	public Task<String> getToken() {
		String token;
		boolean isNew = false;
		synchronized (this) {
			token = prefs().getString(KEY_TOKEN, null);
			if (token == null) {
				token = newToken();
				prefs().edit().putString(KEY_TOKEN, token).apply();
				isNew = true;
			}
		}
		if (isNew) {
			reportNewToken(token);
		}
		return Tasks.forResult(token);
	}

	@NonNull
	public Task<Void> subscribeToTopic(@NonNull String topic) {
		return updateTopic(topic, true);
	}

	@NonNull
	public Task<Void> unsubscribeFromTopic(@NonNull String topic) {
		return updateTopic(topic, false);
	}

	private synchronized Task<Void> updateTopic(String topic, boolean subscribe) {
		String name = topic != null && topic.startsWith("/topics/") ? topic.substring("/topics/".length()) : topic;
		if (name == null || !TOPIC_NAME.matcher(name).matches()) {
			return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic
					+ " does not match the allowed format [a-zA-Z0-9-_.~%]{1,900}."));
		}
		Set<String> topics = new HashSet<>(prefs().getStringSet(KEY_TOPICS, new HashSet<String>()));
		if (subscribe) {
			topics.add(name);
		} else {
			topics.remove(name);
		}
		prefs().edit().putStringSet(KEY_TOPICS, topics).apply();
		Log.d(TAG, (subscribe ? "Subscribed to topic: " : "Unsubscribed from topic: ") + name);
		return Tasks.forResult(null);
	}

	/** Like FCM tokens: an instance id, ':' and a long opaque part. */
	private String newToken() {
		byte[] id = new byte[16];
		byte[] body = new byte[104];
		random.nextBytes(id);
		random.nextBytes(body);
		int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
		return Base64.encodeToString(id, flags) + ":APA91b" + Base64.encodeToString(body, flags);
	}

	private void reportNewToken(String token) {
		try {
			Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
			List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
			if (services == null || services.isEmpty() || services.get(0).serviceInfo == null) {
				return;
			}
			Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
					.setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name))
					.putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
			context.startService(intent);
		} catch (RuntimeException e) {
			// e.g. background start restrictions: the token stays available through getToken().
			Log.w(TAG, "Could not report the new token to the messaging service: " + e.getMessage());
		}
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
