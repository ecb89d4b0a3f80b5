// Stand-in for Firebase Auth's FirebaseUser: an account kept by the FirebaseAuth stand-in; its data is read live from there.
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

public class FirebaseUser {

	private final FirebaseAuth auth;
	private final String uid;
	/** Last data seen; kept when the account is deleted. */
	private JSONObject snapshot;

	FirebaseUser(@NonNull FirebaseAuth auth, @NonNull String uid, @NonNull JSONObject account) {
		this.auth = auth;
		this.uid = uid;
		this.snapshot = account;
	}

	@NonNull
	public String getUid() {
		return uid;
	}

	@NonNull
	public String getProviderId() {
		return "firebase";
	}

	@Nullable
	public String getEmail() {
		return field(FirebaseAuth.F_EMAIL);
	}

	@Nullable
	public String getDisplayName() {
		return field(FirebaseAuth.F_NAME);
	}

	@Nullable
	public Uri getPhotoUrl() {
		String url = field(FirebaseAuth.F_PHOTO);
		return url != null ? Uri.parse(url) : null;
	}

	public boolean isEmailVerified() {
		return account().optBoolean(FirebaseAuth.F_VERIFIED, false);
	}

	/**
	 * "Sends" the verification mail. The stand-in has no mailbox: the mail is delivered and its link
	 * followed at once, so the account's email is verified when the task succeeds.
	 */
	@NonNull
	public Task<Void> sendEmailVerification() {
		return auth.verifyEmail(uid);
	}

	/** A fresh Firebase ID token (unsigned JWT, valid one hour) for this account. */
	@NonNull
	public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
		return auth.issueIdToken(uid);
	}

	/** Deletes the account; signs it out if it is the current user. */
	@NonNull
	public Task<Void> delete() {
		return auth.deleteAccount(uid);
	}

	private JSONObject account() {
		JSONObject current = auth.loadAccount(uid);
		synchronized (this) {
			if (current != null) {
				snapshot = current;
			}
			return snapshot;
		}
	}

	private String field(String key) {
		JSONObject a = account();
		if (a.isNull(key)) {
			return null;
		}
		String value = a.optString(key, "");
		return value.length() > 0 ? value : null;
	}
}
