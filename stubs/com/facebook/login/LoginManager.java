// Stand-in for the Facebook SDK's LoginManager: logs in through the stand-in FacebookActivity and reports to the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * {@link #logIn} starts {@link FacebookActivity} for result with
 * {@link CallbackManagerImpl.RequestCodeOffset#Login}; the app passes the result to its CallbackManager, which
 * calls back here: RESULT_OK sets the current AccessToken and Profile and calls onSuccess, RESULT_CANCELED
 * calls onCancel.
 */
public class LoginManager {

	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		if (!(callbackManager instanceof CallbackManagerImpl)) {
			throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
		}
		this.callback = callback;
		((CallbackManagerImpl) callbackManager).registerCallback(
				CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
				new CallbackManagerImpl.Callback() {
					@Override
					public boolean onActivityResult(int resultCode, Intent data) {
						return LoginManager.this.onActivityResult(resultCode, data, callback);
					}
				});
	}

	/** Logs in with read permissions such as "public_profile" and "email". */
	public void logIn(Activity activity, Collection<String> permissions) {
		if (!FacebookSdk.isInitialized()) {
			throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
		}
		ArrayList<String> requested = new ArrayList<>();
		if (permissions != null) {
			requested.addAll(permissions);
		}
		Intent intent = new Intent(activity, FacebookActivity.class)
				.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, requested);
		try {
			activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
		} catch (ActivityNotFoundException e) {
			// Unlike the SDK, which throws this exception when FacebookActivity cannot be started,
			// this passes it to the callback's onError and throws it only when no callback was
			// registered.
			FacebookException error = new FacebookException("Log in attempt failed: FacebookActivity could not be started. "
					+ "Please make sure you added FacebookActivity to the AndroidManifest.", e);
			if (callback != null) {
				callback.onError(error);
			} else {
				throw error;
			}
		}
	}

	/** The older name of {@link #logIn(Activity, Collection)}. */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions);
	}

	/** Forgets the current AccessToken and Profile. */
	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}

	boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
		if (resultCode == Activity.RESULT_CANCELED) {
			if (callback != null) {
				callback.onCancel();
			}
			return true;
		}

		String token = data != null ? data.getStringExtra(FacebookActivity.EXTRA_TOKEN) : null;
		if (resultCode != Activity.RESULT_OK || token == null) {
			if (callback != null) {
				callback.onError(new FacebookException("Unexpected call to LoginManager.onActivityResult"));
			}
			return true;
		}

		String userId = data.getStringExtra(FacebookActivity.EXTRA_USER_ID);
		List<String> granted = data.getStringArrayListExtra(FacebookActivity.EXTRA_GRANTED);
		List<String> denied = data.getStringArrayListExtra(FacebookActivity.EXTRA_DENIED);
		long expiresAt = data.getLongExtra(FacebookActivity.EXTRA_EXPIRES, 0);
		Date now = new Date();
		AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), userId, granted, denied, null,
				AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, expiresAt > 0 ? new Date(expiresAt * 1000) : null, now, null);
		String picture = data.getStringExtra(FacebookActivity.EXTRA_PICTURE);
		Profile profile = new Profile(userId, data.getStringExtra(FacebookActivity.EXTRA_FIRST_NAME), null,
				data.getStringExtra(FacebookActivity.EXTRA_LAST_NAME), data.getStringExtra(FacebookActivity.EXTRA_NAME),
				null, picture != null ? Uri.parse(picture) : null);

		AccessToken.setCurrentAccessToken(accessToken);
		Profile.setCurrentProfile(profile);
		if (callback != null) {
			callback.onSuccess(new LoginResult(accessToken,
					granted != null ? new HashSet<>(granted) : new HashSet<String>(),
					denied != null ? new HashSet<>(denied) : new HashSet<String>()));
		}
		return true;
	}
}
