// Stand-in for the Facebook SDK's login activity: logs in with a device Facebook account (AccountManager type "com.facebook.auth.login").
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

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
public class FacebookActivity extends Activity {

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

	private AlertDialog chooser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Account[] found;
		try {
			found = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
		} catch (SecurityException e) {
			found = new Account[0];
		}
		final Account[] accounts = found;
		if (accounts.length == 0) {
			cancel();
			return;
		}
		if (accounts.length == 1) {
			choose(accounts[0]);
			return;
		}

		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		chooser = new AlertDialog.Builder(this)
				.setTitle("Continue as")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						choose(accounts[which]);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel();
					}
				})
				.create();
		chooser.show();
	}

	@Override
	protected void onDestroy() {
		if (chooser != null && chooser.isShowing()) {
			chooser.dismiss();
		}
		super.onDestroy();
	}

	private void choose(Account account) {
		ArrayList<String> requested = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
		if (requested == null) {
			requested = new ArrayList<>();
		}
		if (!requested.contains("public_profile")) {
			requested.add("public_profile");
		}

		String userId = stableId(account.name);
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
				.putExtra(EXTRA_TOKEN, encodeUnsignedJwt(claims))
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

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private String userData(Account account, String key) {
		try {
			String value = AccountManager.get(this).getUserData(account, key);
			return value != null && value.length() > 0 ? value : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String stableId(String accountName) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest((ACCOUNT_TYPE + ":" + accountName.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
			BigInteger base = BigInteger.TEN.pow(15);
			return new BigInteger(1, digest).mod(base.multiply(BigInteger.valueOf(9))).add(base).toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encodeUnsignedJwt(JSONObject payload) {
		int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
		String header = Base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8), flags);
		String body = Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), flags);
		return header + "." + body + ".";
	}
}
