// Stand-in for Firebase Auth's FirebaseAuth: a local account store (email/password, Google, Facebook) issuing unsigned ID tokens.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import signin.DeviceAccounts;

/**
 * Firebase Authentication without the Firebase servers. Accounts live in the app's SharedPreferences file
 * {@value #PREFS_NAME}, one JSON object per account (uid, email, salted SHA-256 password hash, verified flag,
 * name, photo, linked Google "sub" / Facebook id). The signed-in account survives restarts, as in the real SDK.
 * <ul>
 * <li>Email accounts: created by {@link #createUserWithEmailAndPassword}; signing in needs the right password.
 * They start unverified; {@link FirebaseUser#sendEmailVerification()} verifies them at once (no mailbox).</li>
 * <li>Google / Facebook: {@link #signInWithCredential} decodes the provider token (an unsigned JWT made by the
 * Google Sign-In and Facebook stand-ins: claims sub, email, name, picture, exp), then finds or creates the
 * account; these accounts are verified. A Google sign-in takes over an account with the same email (as
 * Firebase does for a trusted provider: an unverified password is dropped); a Facebook sign-in whose email
 * belongs to another account fails with ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL.</li>
 * <li>ID tokens: unsigned JWTs ({"alg":"none","typ":"JWT"}) with user_id, sub, email, name, picture,
 * email_verified, iat, exp (one hour).</li>
 * </ul>
 * Operations complete at once; their listeners run on the main looper.
 */
public class FirebaseAuth {

	private static final String TAG = "FirebaseAuth";

	static final String PREFS_NAME = "com.google.firebase.auth.accounts";
	private static final String KEY_CURRENT = "current_uid";
	private static final String KEY_ACCOUNT = "account.";

	static final String F_UID = "uid";
	static final String F_EMAIL = "email";
	static final String F_VERIFIED = "emailVerified";
	static final String F_NAME = "displayName";
	static final String F_PHOTO = "photoUrl";
	private static final String F_SALT = "passwordSalt";
	private static final String F_HASH = "passwordHash";
	private static final String F_GOOGLE = "googleId";
	private static final String F_FACEBOOK = "facebookId";
	private static final String F_CREATED = "createdAt";

	private static final long TOKEN_LIFETIME_SECONDS = 3600;
	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
	private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static FirebaseAuth instance;

	private final FirebaseApp app;
	private final Context context;
	private final Map<String, FirebaseUser> users = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	private FirebaseAuth(FirebaseApp app) {
		this.app = app;
		this.context = app.getApplicationContext();
	}

	/** The instance of the default FirebaseApp. */
	@NonNull
	public static synchronized FirebaseAuth getInstance() {
		FirebaseApp current = FirebaseApp.getInstance();
		if (instance == null || instance.app != current) {
			instance = new FirebaseAuth(current);
		}
		return instance;
	}

	/** The signed-in user, or null. */
	@Nullable
	public synchronized FirebaseUser getCurrentUser() {
		String uid = prefs().getString(KEY_CURRENT, null);
		if (uid == null) {
			return null;
		}
		JSONObject account = loadAccount(uid);
		return account != null ? userFor(uid, account) : null;
	}

	/** Creates an email/password account and signs it in. */
	@NonNull
	public Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
		try {
			// The returned task is already complete, unlike Firebase, whose account calls reach
			// its servers and complete later; the password sign-in, credential sign-in and reset
			// calls below return finished tasks the same way.
			return Tasks.forResult(createAccount(email, password));
		} catch (FirebaseAuthException e) {
			return Tasks.forException(e);
		}
	}

	/** Signs in to an existing email/password account. */
	@NonNull
	public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
		try {
			return Tasks.forResult(signInWithPassword(email, password));
		} catch (FirebaseAuthException e) {
			return Tasks.forException(e);
		}
	}

	/** Signs in with a Google or Facebook credential, creating the account on first use. */
	@NonNull
	public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
		try {
			return Tasks.forResult(signInWithProvider(credential));
		} catch (FirebaseAuthException e) {
			return Tasks.forException(e);
		}
	}

	/**
	 * Succeeds for a registered email. There is no mailbox and no reset page here: the password stays as it
	 * is.
	 */
	@NonNull
	public Task<Void> sendPasswordResetEmail(@NonNull String email) {
		synchronized (this) {
			try {
				checkEmailFormat(email);
				if (findByEmail(email) == null) {
					throw userNotFound();
				}
			} catch (FirebaseAuthException e) {
				return Tasks.forException(e);
			}
		}
		Log.i(TAG, "Password reset email for " + email + " accepted (no mail is sent by this stand-in).");
		return Tasks.forResult(null);
	}

	public synchronized void signOut() {
		prefs().edit().remove(KEY_CURRENT).apply();
	}

	//region Accounts

	private synchronized AuthResult createAccount(String email, String password) throws FirebaseAuthException {
		checkEmailFormat(email);
		if (password == null || password.length() < 6) {
			throw new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
					"The given password is invalid. [ Password should be at least 6 characters ]",
					"Password should be at least 6 characters");
		}
		if (findByEmail(email) != null) {
			throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
					"The email address is already in use by another account.");
		}

		JSONObject account = newAccount();
		put(account, F_EMAIL, email.trim());
		put(account, F_VERIFIED, false);
		setPassword(account, password);
		saveAccount(account);
		return signIn(account);
	}

	private synchronized AuthResult signInWithPassword(String email, String password) throws FirebaseAuthException {
		checkEmailFormat(email);
		JSONObject account = findByEmail(email);
		if (account == null) {
			throw userNotFound();
		}
		String salt = account.optString(F_SALT, "");
		String hash = account.optString(F_HASH, "");
		if (password == null || hash.length() == 0 || !hash.equals(hashPassword(salt, password))) {
			throw new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
					"The password is invalid or the user does not have a password.");
		}
		return signIn(account);
	}

	private synchronized AuthResult signInWithProvider(AuthCredential credential) throws FirebaseAuthException {
		String token;
		String linkField;
		boolean trusted;
		if (credential instanceof GoogleAuthCredential) {
			token = ((GoogleAuthCredential) credential).getIdToken();
			linkField = F_GOOGLE;
			trusted = true;
		} else if (credential instanceof FacebookAuthCredential) {
			// The Facebook token is read as a JWT with a sub claim, unlike Firebase, which takes
			// Facebook's opaque access token and asks Facebook for the user; a token with no
			// dot-separated payload fails here with ERROR_INVALID_CREDENTIAL.
			token = ((FacebookAuthCredential) credential).getAccessToken();
			linkField = F_FACEBOOK;
			trusted = false;
		} else {
			throw invalidCredential();
		}

		// Only the token's payload is decoded and its signature part is never checked, unlike
		// Firebase, which has the provider's token verified on its servers before it signs anyone
		// in.
		JSONObject claims = decodeJwtPayload(token);
		String providerId = claims.optString("sub", "");
		if (providerId.length() == 0) {
			throw invalidCredential();
		}
		long exp = claims.optLong("exp", 0);
		if (exp > 0 && exp <= nowSeconds()) {
			throw invalidCredential();
		}
		String email = optClaim(claims, "email");
		String name = optClaim(claims, "name");
		String picture = optClaim(claims, "picture");

		JSONObject account = findByField(linkField, providerId);
		if (account == null && email != null) {
			JSONObject sameEmail = findByEmail(email);
			if (sameEmail != null) {
				if (!trusted) {
					throw new FirebaseAuthUserCollisionException("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL",
							"An account already exists with the same email address but different sign-in credentials. "
									+ "Sign in using a provider associated with this email address.");
				}
				// A trusted provider (Google) owns the email: link it; an unverified password no longer counts.
				if (!sameEmail.optBoolean(F_VERIFIED, false)) {
					sameEmail.remove(F_SALT);
					sameEmail.remove(F_HASH);
				}
				put(sameEmail, linkField, providerId);
				account = sameEmail;
			}
		}
		if (account == null) {
			account = newAccount();
			put(account, linkField, providerId);
			if (email != null) {
				put(account, F_EMAIL, email);
			}
		}
		put(account, F_VERIFIED, true);
		if (name != null && account.optString(F_NAME, "").length() == 0) {
			put(account, F_NAME, name);
		}
		if (picture != null && account.optString(F_PHOTO, "").length() == 0) {
			put(account, F_PHOTO, picture);
		}
		saveAccount(account);
		return signIn(account);
	}

	private AuthResult signIn(JSONObject account) {
		String uid = account.optString(F_UID);
		prefs().edit().putString(KEY_CURRENT, uid).apply();
		final FirebaseUser user = userFor(uid, account);
		return new AuthResult() {
			@Override
			public FirebaseUser getUser() {
				return user;
			}
		};
	}

	synchronized Task<Void> verifyEmail(String uid) {
		JSONObject account = loadAccount(uid);
		if (account == null) {
			return Tasks.forException(userNotFound());
		}
		if (account.optString(F_EMAIL, "").length() == 0) {
			return Tasks.forException(new FirebaseAuthException("ERROR_MISSING_EMAIL", "The user has no email address."));
		}
		put(account, F_VERIFIED, true);
		saveAccount(account);
		Log.i(TAG, "Verification email for " + account.optString(F_EMAIL) + " delivered and followed: email verified.");
		return Tasks.forResult(null);
	}

	synchronized Task<GetTokenResult> issueIdToken(String uid) {
		JSONObject account = loadAccount(uid);
		if (account == null) {
			return Tasks.forException(userNotFound());
		}
		long now = nowSeconds();
		Map<String, Object> claims = new HashMap<>();
		claims.put("user_id", uid);
		claims.put("sub", uid);
		String email = account.optString(F_EMAIL, "");
		if (email.length() > 0) {
			claims.put("email", email);
		}
		String name = account.optString(F_NAME, "");
		if (name.length() > 0) {
			claims.put("name", name);
		}
		String picture = account.optString(F_PHOTO, "");
		if (picture.length() > 0) {
			claims.put("picture", picture);
		}
		claims.put("email_verified", account.optBoolean(F_VERIFIED, false));
		claims.put("iat", now);
		claims.put("exp", now + TOKEN_LIFETIME_SECONDS);
		// Unlike Firebase, whose ID tokens are RS256-signed and can be checked against Google's
		// public keys, nothing here can prove this token came from an auth server.
		return Tasks.forResult(new GetTokenResult(DeviceAccounts.encodeUnsignedJwt(new JSONObject(claims)), claims));
	}

	synchronized Task<Void> deleteAccount(String uid) {
		// The account goes at once, unlike Firebase, which can refuse a deletion with
		// ERROR_REQUIRES_RECENT_LOGIN when the user's last sign-in is too old.
		if (loadAccount(uid) == null) {
			return Tasks.forException(userNotFound());
		}
		SharedPreferences.Editor editor = prefs().edit().remove(KEY_ACCOUNT + uid);
		if (uid.equals(prefs().getString(KEY_CURRENT, null))) {
			editor.remove(KEY_CURRENT);
		}
		editor.apply();
		users.remove(uid);
		return Tasks.forResult(null);
	}

	@Nullable
	synchronized JSONObject loadAccount(String uid) {
		String json = prefs().getString(KEY_ACCOUNT + uid, null);
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			Log.e(TAG, "Unreadable account " + uid + ": " + e.getMessage());
			return null;
		}
	}

	private void saveAccount(JSONObject account) {
		prefs().edit().putString(KEY_ACCOUNT + account.optString(F_UID), account.toString()).apply();
	}

	private JSONObject newAccount() {
		String uid;
		do {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 28; i++) {
				sb.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
			}
			uid = sb.toString();
		} while (loadAccount(uid) != null);

		JSONObject account = new JSONObject();
		put(account, F_UID, uid);
		put(account, F_CREATED, System.currentTimeMillis());
		return account;
	}

	private FirebaseUser userFor(String uid, JSONObject account) {
		FirebaseUser user = users.get(uid);
		if (user == null) {
			user = new FirebaseUser(this, uid, account);
			users.put(uid, user);
		}
		return user;
	}

	private JSONObject findByEmail(String email) {
		String wanted = email.trim().toLowerCase(Locale.ROOT);
		for (JSONObject account : allAccounts()) {
			if (account.optString(F_EMAIL, "").toLowerCase(Locale.ROOT).equals(wanted)) {
				return account;
			}
		}
		return null;
	}

	private JSONObject findByField(String field, String value) {
		for (JSONObject account : allAccounts()) {
			if (value.equals(account.optString(field, null))) {
				return account;
			}
		}
		return null;
	}

	private Iterable<JSONObject> allAccounts() {
		List<JSONObject> list = new ArrayList<>();
		for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
			if (e.getKey().startsWith(KEY_ACCOUNT) && e.getValue() instanceof String) {
				try {
					list.add(new JSONObject((String) e.getValue()));
				} catch (JSONException ignored) {
					// skip an unreadable entry
				}
			}
		}
		return list;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	//endregion

	//region Helpers

	private void setPassword(JSONObject account, String password) {
		byte[] saltBytes = new byte[16];
		random.nextBytes(saltBytes);
		String salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
		put(account, F_SALT, salt);
		put(account, F_HASH, hashPassword(salt, password));
	}

	private static String hashPassword(String salt, String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt.getBytes(StandardCharsets.UTF_8));
			byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void checkEmailFormat(String email) throws FirebaseAuthInvalidCredentialsException {
		if (email == null || !EMAIL_PATTERN.matcher(email.trim()).matches()) {
			throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
		}
	}

	private static FirebaseAuthInvalidUserException userNotFound() {
		return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
				"There is no user record corresponding to this identifier. The user may have been deleted.");
	}

	private static FirebaseAuthInvalidCredentialsException invalidCredential() {
		return new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
				"The supplied auth credential is malformed or has expired.");
	}

	private static String optClaim(JSONObject claims, String key) {
		if (claims.isNull(key)) {
			return null;
		}
		String value = claims.optString(key, "");
		return value.length() > 0 ? value : null;
	}

	private static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static long nowSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	private static JSONObject decodeJwtPayload(String jwt) throws FirebaseAuthInvalidCredentialsException {
		if (jwt == null) {
			throw invalidCredential();
		}
		String[] parts = jwt.split("\\.", -1);
		if (parts.length < 2) {
			throw invalidCredential();
		}
		try {
			byte[] bytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
		} catch (IllegalArgumentException | JSONException e) {
			throw invalidCredential();
		}
	}
	//endregion
}
