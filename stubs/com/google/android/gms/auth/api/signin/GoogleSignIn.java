// Stand-in for Google Sign-In's GoogleSignIn: signs in with a device Google account (AccountManager type "com.google").
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import signin.DeviceAccounts;

/**
 * Google Sign-In without Google's servers. The device's Google accounts are its AccountManager accounts of
 * type {@value #ACCOUNT_TYPE}; the sign-in intent opens {@link SignInHubActivity}, which picks one. An account
 * may carry the optional AccountManager user data "given_name", "family_name", "display_name" and "photo_url".
 * The account's id is a stable 21-digit number made from its email; its ID token is an unsigned JWT
 * ({"alg":"none","typ":"JWT"}) with iss, aud (the server client id), sub (the id), email, email_verified,
 * name, given_name, family_name, picture, iat and exp (one hour).
 * The signed-in account is remembered in the SharedPreferences file {@value #PREFS_NAME} until signOut or
 * revokeAccess.
 */
public final class GoogleSignIn {

	static final String ACCOUNT_TYPE = "com.google";
	static final String PREFS_NAME = "com.google.android.gms.signin";
	static final String EXTRA_ACCOUNT = "googleSignInAccount";
	static final String EXTRA_STATUS = "googleSignInStatus";
	static final String EXTRA_REQUEST_EMAIL = "requestEmail";
	static final String EXTRA_REQUEST_PROFILE = "requestProfile";
	static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";

	private static final String KEY_ACCOUNT_NAME = "accountName";
	private static final String KEY_OPTIONS = "options";
	private static final long TOKEN_LIFETIME_SECONDS = 3600;

	private GoogleSignIn() {
	}

	@NonNull
	public static GoogleSignInClient getClient(@NonNull Context context, @NonNull GoogleSignInOptions options) {
		return new GoogleSignInClient(context, options);
	}

	/**
	 * The account returned by the sign-in activity, or a failure: ApiException with
	 * {@link GoogleSignInStatusCodes#SIGN_IN_CANCELLED} when the user cancelled or the device has no account.
	 */
	@NonNull
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(@Nullable Intent data) {
		Bundle bundle = data != null ? data.getBundleExtra(EXTRA_ACCOUNT) : null;
		if (bundle == null) {
			int code = data != null ? data.getIntExtra(EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
					: GoogleSignInStatusCodes.SIGN_IN_CANCELLED;
			return Tasks.forException(new ApiException(new Status(code)));
		}
		return Tasks.forResult(fromBundle(bundle));
	}

	/** The remembered account (with a fresh ID token), or null when nobody is signed in. */
	@Nullable
	public static GoogleSignInAccount getLastSignedInAccount(@NonNull Context context) {
		SharedPreferences prefs = prefs(context);
		String name = prefs.getString(KEY_ACCOUNT_NAME, null);
		if (name == null) {
			return null;
		}
		return buildAccount(context, new Account(name, ACCOUNT_TYPE), rememberedOptions(prefs));
	}

	//region Stand-in internals (shared with GoogleSignInClient and SignInHubActivity)

	static Account[] deviceAccounts(Context context) {
		return DeviceAccounts.byType(context, ACCOUNT_TYPE);
	}

	@Nullable
	static String rememberedAccountName(Context context) {
		return prefs(context).getString(KEY_ACCOUNT_NAME, null);
	}

	static void remember(Context context, String accountName, GoogleSignInOptions options) {
		JSONObject o = new JSONObject();
		try {
			o.put(EXTRA_REQUEST_EMAIL, options.requestEmail);
			o.put(EXTRA_REQUEST_PROFILE, options.requestProfile);
			if (options.serverClientId != null) {
				o.put(EXTRA_SERVER_CLIENT_ID, options.serverClientId);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		prefs(context).edit().putString(KEY_ACCOUNT_NAME, accountName).putString(KEY_OPTIONS, o.toString()).apply();
	}

	static void forget(Context context) {
		prefs(context).edit().clear().apply();
	}

	static Intent optionsToIntent(Intent intent, GoogleSignInOptions options) {
		return intent.putExtra(EXTRA_REQUEST_EMAIL, options.requestEmail)
				.putExtra(EXTRA_REQUEST_PROFILE, options.requestProfile)
				.putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId);
	}

	static GoogleSignInOptions optionsFromIntent(Intent intent) {
		return new GoogleSignInOptions(intent.getBooleanExtra(EXTRA_REQUEST_EMAIL, false),
				intent.getBooleanExtra(EXTRA_REQUEST_PROFILE, false), intent.getStringExtra(EXTRA_SERVER_CLIENT_ID));
	}

	/** The sign-in account for a device account, as the options ask for it. */
	static GoogleSignInAccount buildAccount(Context context, Account device, GoogleSignInOptions options) {
		String email = device.name;
		String id = DeviceAccounts.stableId(ACCOUNT_TYPE, email, 21, 1);
		String givenName = null;
		String familyName = null;
		String displayName = null;
		String photo = null;
		if (options.requestProfile) {
			givenName = DeviceAccounts.userData(context, device, "given_name");
			familyName = DeviceAccounts.userData(context, device, "family_name");
			displayName = DeviceAccounts.userData(context, device, "display_name");
			photo = DeviceAccounts.userData(context, device, "photo_url");
			if (displayName == null && (givenName != null || familyName != null)) {
				displayName = ((givenName != null ? givenName : "") + " " + (familyName != null ? familyName : "")).trim();
			}
		}

		String idToken = null;
		if (options.serverClientId != null) {
			long now = System.currentTimeMillis() / 1000;
			JSONObject claims = new JSONObject();
			try {
				claims.put("iss", "https://accounts.google.com");
				claims.put("aud", options.serverClientId);
				claims.put("sub", id);
				if (options.requestEmail) {
					claims.put("email", email);
					claims.put("email_verified", true);
				}
				claims.put("name", displayName);
				claims.put("given_name", givenName);
				claims.put("family_name", familyName);
				claims.put("picture", photo);
				claims.put("iat", now);
				claims.put("exp", now + TOKEN_LIFETIME_SECONDS);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			idToken = DeviceAccounts.encodeUnsignedJwt(claims);
		}

		return new GoogleSignInAccount(id, idToken, options.requestEmail ? email : null, displayName, givenName,
				familyName, photo != null ? Uri.parse(photo) : null);
	}

	static Bundle toBundle(GoogleSignInAccount account) {
		Bundle b = new Bundle();
		b.putString("id", account.getId());
		b.putString("idToken", account.getIdToken());
		b.putString("email", account.getEmail());
		b.putString("displayName", account.getDisplayName());
		b.putString("givenName", account.getGivenName());
		b.putString("familyName", account.getFamilyName());
		b.putString("photoUrl", account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null);
		return b;
	}

	private static GoogleSignInAccount fromBundle(Bundle b) {
		String photo = b.getString("photoUrl");
		return new GoogleSignInAccount(b.getString("id"), b.getString("idToken"), b.getString("email"),
				b.getString("displayName"), b.getString("givenName"), b.getString("familyName"),
				photo != null ? Uri.parse(photo) : null);
	}

	private static GoogleSignInOptions rememberedOptions(SharedPreferences prefs) {
		try {
			JSONObject o = new JSONObject(prefs.getString(KEY_OPTIONS, "{}"));
			return new GoogleSignInOptions(o.optBoolean(EXTRA_REQUEST_EMAIL, false),
					o.optBoolean(EXTRA_REQUEST_PROFILE, false),
					o.isNull(EXTRA_SERVER_CLIENT_ID) ? null : o.optString(EXTRA_SERVER_CLIENT_ID));
		} catch (JSONException e) {
			return GoogleSignInOptions.DEFAULT_SIGN_IN;
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	//endregion
}
