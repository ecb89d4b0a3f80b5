// Replacement for the maker's library class com.zenvira.library.KillSwitch, written from its callers.
package com.zenvira.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.zenvira.library.utils.Utils;

/**
 * The lock / forced-upgrade gate checked by the splash before any service starts.
 * <p>
 * The lock state is the one recorded in the "killswitch" preferences (key "locked"); a lock
 * source writes it there and it stays in force on every later launch. This build has no lock
 * source, so nothing sets it and the switch answers "not locked".
 * <p>
 * The callback's success is true when the app IS locked.
 */
public final class KillSwitch {

	private static final String TAG = "KillSwitch";
	private static final String PREFS = "killswitch";
	private static final String KEY_LOCKED = "locked";
	private static final String KEY_MESSAGE = "message";

	/**
	 * Result of {@link #engage}, called once on the main thread.
	 */
	public interface Callback {
		/**
		 * @param finished true once the check has completed
		 * @param success true when the app is locked (the splash must not move on)
		 */
		void onKillSwitchResult(boolean finished, boolean success);
	}

	private static KillSwitch instance;

	private volatile boolean locked;
	private String lockMessage;

	private KillSwitch() {
	}

	public static synchronized KillSwitch shared() {
		if(instance == null) {
			instance = new KillSwitch();
		}
		return instance;
	}

	/**
	 * Checks the lock state and calls back once on the main thread with (true, locked).
	 */
	public void engage(Activity activity, final Callback callback) {
		if(activity != null) {
			readLockState(activity.getApplicationContext());
		}
		final boolean isLocked = locked;
		Log.d(TAG, isLocked ? "App is locked." : "App is not locked.");
		if(callback != null) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onKillSwitchResult(true, isLocked));
		}
	}

	/**
	 * True while a lock is in force.
	 */
	public boolean isAppLocked() {
		return locked;
	}

	/**
	 * Shows a non-cancelable "update required" dialog whose button opens this app's store page.
	 * message replaces the default text when not null or empty.
	 */
	public void showUpgrade(final Activity activity, String message) {
		if(activity == null || activity.isFinishing()) {
			return;
		}
		String text = message;
		if(text == null || text.length() == 0) {
			text = lockMessage;
		}
		if(text == null || text.length() == 0) {
			text = "This version of " + Utils.getAppName(activity) + " is no longer supported. Please update to continue.";
		}
		new AlertDialog.Builder(activity)
				.setTitle("Update Required")
				.setMessage(text)
				.setCancelable(false)
				.setPositiveButton("Update", (dialog, which) -> Utils.openURL(activity, Utils.getAppURL(activity)))
				.show();
	}

	private void readLockState(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		locked = prefs.getBoolean(KEY_LOCKED, false);
		lockMessage = prefs.getString(KEY_MESSAGE, null);
	}
}
