// Stand-in for the Facebook SDK's login activity: logs in with a device Facebook account (AccountManager type "com.facebook.auth.login").
package com.facebook;

import android.accounts.Account;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import signin.DeviceAccounts;

/**
 * Started for result by {@link com.facebook.login.LoginManager#logIn} with the Login request code. With no
 * Facebook account on the device it returns RESULT_CANCELED; with one it logs it in; with several it shows a
 * simple chooser (cancelling it returns RESULT_CANCELED). An account may carry the optional AccountManager user
 * data "email", "first_name", "last_name", "name" and "picture"; an account name that is an email address is
 * its email. The user id is a stable 16-digit number made from the account name. RESULT_OK carries the access
 * token: an unsigned JWT ({"alg":"none","typ":"JWT"}) with sub and user_id (the user id), email (when the
 * "email" permission was asked for and is known), name, picture, iat and exp (60 days).
 * Declare it in the manifest (not exported; a translucent theme suits it).
 */
public class FacebookActivity extends DeviceAccounts.ChooserActivity {

	static final String ACCOUNT_TYPE = "com.facebook.auth.login";
	/** Intent extras of the request and the result, read by com.facebook.login.LoginManager. */
	public static final String EXTRA_PERMISSIONS = "com.facebook.login.permissions";
	public static final String EXTRA_TOKEN = "com.facebook.login.access_token";
	public static final String EXTRA_USER_ID = "com.facebook.login.user_id";
	public static final String EXTRA_EXPIRES = "com.facebook.login.expires_at";
	public static final String EXTRA_GRANTED = "com.facebook.login.granted";
	public static final String EXTRA_DENIED = "com.facebook.login.denied";
	public static final String EXTRA_FIRST_NAME = "com.facebook.login.first_name";
	public static final String EXTRA_LAST_NAME = "com.facebook.login.last_name";
	public static final String EXTRA_NAME = "com.facebook.login.name";
	public static final String EXTRA_PICTURE = "com.facebook.login.picture";

	private static final long TOKEN_LIFETIME_SECONDS = 60L * 24 * 3600;

	public FacebookActivity() {
		super(ACCOUNT_TYPE, "Continue as");
	}

	@Override
	protected void choose(Account account) {
		ArrayList<String> requested = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
		if (requested == null) {
			requested = new ArrayList<>();
		}
		if (!requested.contains("public_profile")) {
			requested.add("public_profile");
		}

		String userId = DeviceAccounts.stableId(ACCOUNT_TYPE, account.name, 16, 9);
		String email = userData(account, "email");
		if (email == null && account.name.contains("@")) {
			email = account.name;
		}
		String firstName = userData(account, "first_name");
		String lastName = userData(account, "last_name");
		String name = userData(account, "name");
		if (name == null && (firstName != null || lastName != null)) {
			name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
		}
		String picture = userData(account, "picture");

		ArrayList<String> granted = new ArrayList<>();
		ArrayList<String> denied = new ArrayList<>();
		for (String permission : requested) {
			if ("email".equals(permission) && email == null) {
				denied.add(permission);
			} else {
				granted.add(permission);
			}
		}

		long now = System.currentTimeMillis() / 1000;
		long expiresAt = now + TOKEN_LIFETIME_SECONDS;
		JSONObject claims = new JSONObject();
		try {
			claims.put("sub", userId);
			claims.put("user_id", userId);
			if (granted.contains("email")) {
				claims.put("email", email);
			}
			claims.put("name", name);
			claims.put("picture", picture);
			claims.put("iat", now);
			claims.put("exp", expiresAt);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}

		Intent result = new Intent()
				.putExtra(EXTRA_TOKEN, DeviceAccounts.encodeUnsignedJwt(claims))
				.putExtra(EXTRA_USER_ID, userId)
				.putExtra(EXTRA_EXPIRES, expiresAt)
				.putStringArrayListExtra(EXTRA_GRANTED, granted)
				.putStringArrayListExtra(EXTRA_DENIED, denied)
				.putExtra(EXTRA_FIRST_NAME, firstName)
				.putExtra(EXTRA_LAST_NAME, lastName)
				.putExtra(EXTRA_NAME, name)
				.putExtra(EXTRA_PICTURE, picture);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private String userData(Account account, String key) {
		return DeviceAccounts.userData(this, account, key);
	}
}
