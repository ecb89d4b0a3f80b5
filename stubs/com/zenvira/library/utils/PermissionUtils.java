// Replacement for the maker's library class com.zenvira.library.utils.PermissionUtils, written from its callers.
package com.zenvira.library.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.zenvira.library.Log;
import com.zenvira.library.settings.PreferenceStore;

/**
 * Runtime permission helpers.
 */
public final class PermissionUtils {

	private static final String TAG = "PermissionUtils";

	/** Request code of the notification permission request (handled by the activities). */
	public static final int REQUEST_NOTIFICATIONS = 6;

	/** Preference remembering that a permission was asked for once (to tell "never asked" from "denied for good"). */
	private static final String ASKED_PREFIX = "permission_asked_";

	private PermissionUtils() {
	}

	public static boolean hasPermission(Context context, String permission) {
		if(context == null || permission == null) {
			return false;
		}
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks for the permission from the fragment (the result goes to its
	 * onRequestPermissionsResult). When the system says a rationale should be shown, a dialog with
	 * titleRes/messageRes explains it first and the request follows its OK button.
	 */
	@SuppressWarnings("deprecation")
	public static void requestPermissionCompat(final Fragment fragment, final String permission, final int requestCode, int titleRes, int messageRes) {
		if(fragment == null || permission == null || !fragment.isAdded()) {
			return;
		}
		Activity activity = fragment.getActivity();
		if(activity == null) {
			return;
		}
		if(fragment.shouldShowRequestPermissionRationale(permission)) {
			new AlertDialog.Builder(activity)
					.setTitle(titleRes)
					.setMessage(messageRes)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						if(fragment.isAdded()) {
							fragment.requestPermissions(new String[] { permission }, requestCode);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		}
		else {
			fragment.requestPermissions(new String[] { permission }, requestCode);
		}
	}

	/**
	 * Asks for POST_NOTIFICATIONS: through launcher when given, else with request code
	 * {@link #REQUEST_NOTIFICATIONS} to the activity. Returns false when no request can be made
	 * (before Android 13, already granted, or denied for good), so the caller can open the
	 * settings instead.
	 */
	public static boolean requestNotificationPermission(Activity activity, ActivityResultLauncher<String> launcher) {
		if(activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return false;
		}
		String permission = Manifest.permission.POST_NOTIFICATIONS;
		if(hasPermission(activity, permission)) {
			return false;
		}
		PreferenceStore store = PreferenceStore.defaultStore(activity);
		boolean askedBefore = store.getBool(ASKED_PREFIX + permission, false);
		if(askedBefore && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
			Log.d(TAG, "Notification permission was denied for good.");
			return false;
		}
		store.putBool(ASKED_PREFIX + permission, true);
		if(launcher != null) {
			launcher.launch(permission);
		}
		else {
			ActivityCompat.requestPermissions(activity, new String[] { permission }, REQUEST_NOTIFICATIONS);
		}
		return true;
	}

	/**
	 * A long snackbar with the message and a "Settings" action that opens the app's details
	 * settings.
	 */
	public static void showRationaleSnack(Activity activity, String message) {
		showRationaleSnack(activity, null, message);
	}

	/**
	 * As {@link #showRationaleSnack(Activity, String)}, anchored on view (the activity's content
	 * when null). Falls back to a toast when no snackbar can be shown.
	 */
	public static void showRationaleSnack(final Activity activity, View view, String message) {
		if(activity == null || activity.isFinishing()) {
			return;
		}
		View anchor = view != null ? view : activity.findViewById(android.R.id.content);
		try {
			if(anchor == null) {
				throw new IllegalStateException("no view");
			}
			Snackbar.make(anchor, message, Snackbar.LENGTH_LONG)
					.setAction("Settings", v -> openAppSettings(activity))
					.show();
		}
		catch(RuntimeException e) {
			Log.w(TAG, "Cannot show snackbar: " + e.getMessage());
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
	}

	private static void openAppSettings(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
		try {
			activity.startActivity(intent);
		}
		catch(ActivityNotFoundException e) {
			Log.e(TAG, "No app settings screen: " + e.getMessage());
		}
	}
}
