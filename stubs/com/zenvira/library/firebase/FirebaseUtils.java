// Replacement for the maker's library class com.zenvira.library.firebase.FirebaseUtils, written from its callers.
package com.zenvira.library.firebase;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.zenvira.library.Log;

/**
 * Starts Firebase for the app. Only the Firebase stand-ins (Auth, Messaging) exist here: there is no
 * analytics or crash-reporting SDK, so the two flags (their meaning is not known from the callers; the app
 * passes false, false) are only logged.
 */
public final class FirebaseUtils {

	private static final String TAG = "FirebaseUtils";

	private FirebaseUtils() {
	}

	public static void init(Context context, boolean firstFlag, boolean secondFlag) {
		FirebaseApp.initializeApp(context);
		Log.d(TAG, "Firebase initialized (flags: " + firstFlag + ", " + secondFlag + ").");
	}

	/** Crashes the app on purpose (the service menu's crash test). */
	public static void forceCrash() {
		throw new RuntimeException("Test crash (FirebaseUtils.forceCrash)");
	}
}
