// Stand-in for Firebase Messaging's RemoteMessage: a message received from outside, read from its FCM-style Bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the extras FCM delivers: "from", "google.message_id", the notification keys "gcm.notification.title",
 * "gcm.notification.body", "gcm.notification.sound2" / "gcm.notification.sound" (also with the short prefix
 * "gcm.n."), and the data payload = every other key except "google.*", "gcm.*", "from", "message_type" and
 * "collapse_key".
 */
public final class RemoteMessage {

	private final Bundle bundle;
	private Map<String, String> data;
	private Notification notification;

	public RemoteMessage(@NonNull Bundle bundle) {
		this.bundle = bundle;
	}

	/** The sender: a sender id or "/topics/<topic>". */
	@Nullable
	public String getFrom() {
		return bundle.getString("from");
	}

	@Nullable
	public String getMessageId() {
		String id = bundle.getString("google.message_id");
		return id != null ? id : bundle.getString("message_id");
	}

	/** The data payload (never null; empty when there is none). */
	@NonNull
	public synchronized Map<String, String> getData() {
		if (data == null) {
			Map<String, String> map = new HashMap<>();
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
						&& !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
					map.put(key, (String) value);
				}
			}
			data = Collections.unmodifiableMap(map);
		}
		return data;
	}

	/** The notification payload, or null for a data-only message. */
	@Nullable
	public synchronized Notification getNotification() {
		if (notification == null && isNotification(bundle)) {
			notification = new Notification(bundle);
		}
		return notification;
	}

	private static boolean isNotification(Bundle bundle) {
		if ("1".equals(bundle.getString("gcm.n.e")) || "1".equals(bundle.getString("gcm.notification.e"))) {
			return true;
		}
		for (String key : bundle.keySet()) {
			if (key.startsWith("gcm.notification.") || key.startsWith("gcm.n.")) {
				return true;
			}
		}
		return false;
	}

	public static class Notification {

		private final String title;
		private final String body;
		private final String sound;

		Notification(Bundle bundle) {
			title = param(bundle, "title");
			body = param(bundle, "body");
			String sound2 = param(bundle, "sound2");
			sound = sound2 != null ? sound2 : param(bundle, "sound");
		}

		@Nullable
		public String getTitle() {
			return title;
		}

		@Nullable
		public String getBody() {
			return body;
		}

		@Nullable
		public String getSound() {
			return sound;
		}

		private static String param(Bundle bundle, String name) {
			String value = bundle.getString("gcm.notification." + name);
			return value != null ? value : bundle.getString("gcm.n." + name);
		}
	}
}
