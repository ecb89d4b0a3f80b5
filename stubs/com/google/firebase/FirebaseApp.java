// Stand-in for Firebase's FirebaseApp: holds the application context for the Auth and Messaging stand-ins.
package com.google.firebase;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The default app. Initialized by {@link com.google.firebase.provider.FirebaseInitProvider} when the process
 * starts (declare it in the manifest, as the real SDK's manifest does) or by {@link #initializeApp(Context)}.
 */
public class FirebaseApp {

	public static final String DEFAULT_APP_NAME = "[DEFAULT]";

	private static FirebaseApp defaultApp;

	private final Context applicationContext;

	private FirebaseApp(Context applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * Initializes the default app once per process; later calls return the existing one. (A new Application
	 * instance, which only a test environment makes within one class loader, starts a new default app.)
	 */
	@Nullable
	public static synchronized FirebaseApp initializeApp(@NonNull Context context) {
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}
		if (defaultApp == null || defaultApp.applicationContext != app) {
			defaultApp = new FirebaseApp(app);
		}
		return defaultApp;
	}

	/** The default app; throws IllegalStateException when it was never initialized in this process. */
	@NonNull
	public static synchronized FirebaseApp getInstance() {
		if (defaultApp == null) {
			throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
					+ "Make sure to call FirebaseApp.initializeApp(Context) first.");
		}
		return defaultApp;
	}

	@NonNull
	public Context getApplicationContext() {
		return applicationContext;
	}

	@NonNull
	public String getName() {
		return DEFAULT_APP_NAME;
	}
}
