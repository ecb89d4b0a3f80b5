// Stand-in for Google Sign-In's GoogleSignInAccount: a device Google account signed in to the app.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import androidx.annotation.Nullable;

public class GoogleSignInAccount {

	private final String id;
	private final String idToken;
	private final String email;
	private final String displayName;
	private final String givenName;
	private final String familyName;
	private final Uri photoUrl;

	GoogleSignInAccount(String id, String idToken, String email, String displayName, String givenName,
			String familyName, Uri photoUrl) {
		this.id = id;
		this.idToken = idToken;
		this.email = email;
		this.displayName = displayName;
		this.givenName = givenName;
		this.familyName = familyName;
		this.photoUrl = photoUrl;
	}

	/** The stable Google id (the ID token's "sub"). */
	@Nullable
	public String getId() {
		return id;
	}

	/** An unsigned JWT when the options asked for an ID token, else null. */
	@Nullable
	public String getIdToken() {
		return idToken;
	}

	/** The email when the options asked for it, else null. */
	@Nullable
	public String getEmail() {
		return email;
	}

	@Nullable
	public String getDisplayName() {
		return displayName;
	}

	@Nullable
	public String getGivenName() {
		return givenName;
	}

	@Nullable
	public String getFamilyName() {
		return familyName;
	}

	@Nullable
	public Uri getPhotoUrl() {
		return photoUrl;
	}
}
