// Stand-in for Firebase Auth's GoogleAuthCredential: a Google ID token (and access token) from Google Sign-In.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GoogleAuthCredential extends AuthCredential {

	private final String idToken;
	private final String accessToken;

	GoogleAuthCredential(@Nullable String idToken, @Nullable String accessToken) {
		this.idToken = idToken;
		this.accessToken = accessToken;
	}

	@NonNull
	@Override
	public String getProvider() {
		return GoogleAuthProvider.PROVIDER_ID;
	}

	@NonNull
	@Override
	public String getSignInMethod() {
		return GoogleAuthProvider.GOOGLE_SIGN_IN_METHOD;
	}

	@Nullable
	String getIdToken() {
		return idToken;
	}

	@Nullable
	String getAccessToken() {
		return accessToken;
	}
}
