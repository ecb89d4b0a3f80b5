// Stand-in for Firebase Messaging's FirebaseMessagingService: hands messages and new tokens delivered to the service to its subclass.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subclasses are declared in the manifest with the intent filter {@value #ACTION_MESSAGING_EVENT}. Nothing in
 * the stand-in invents messages: they come from outside, as an intent to the service with the action
 * {@value #ACTION_RECEIVE} or {@value #ACTION_MESSAGING_EVENT} whose extras are the FCM message bundle (see
 * {@link RemoteMessage}); {@value #ACTION_NEW_TOKEN} with the extra "token" reports a new registration token.
 * Intents are handled one at a time on a worker thread, as FCM does; {@link #handleIntent(Intent)} handles one
 * on the calling thread.
 */
public class FirebaseMessagingService extends Service {

	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
	public static final String EXTRA_TOKEN = "token";

	private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Firebase-Messaging-Intent-Handle");
		t.setDaemon(true);
		return t;
	});

	public FirebaseMessagingService() {
	}

	/** Called for each message received, on a worker thread. */
	public void onMessageReceived(@NonNull RemoteMessage message) {
	}

	/** Called when the app's registration token changes, on a worker thread. */
	public void onNewToken(@NonNull String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (intent != null) {
						handleIntent(intent);
					}
				} finally {
					stopSelfResult(startId);
				}
			}
		});
		return START_NOT_STICKY;
	}

	/** Dispatches one delivered intent to {@link #onMessageReceived} or {@link #onNewToken}. */
	public void handleIntent(@NonNull Intent intent) {
		String action = intent.getAction();
		if (ACTION_NEW_TOKEN.equals(action)) {
			String token = intent.getStringExtra(EXTRA_TOKEN);
			if (token != null) {
				onNewToken(token);
			}
		} else if (ACTION_RECEIVE.equals(action) || ACTION_MESSAGING_EVENT.equals(action)) {
			Bundle extras = intent.getExtras();
			onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
		}
	}
}
