// Stand-in for Firebase Auth's GoogleAuthProvider: makes a credential from a Google ID token.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GoogleAuthProvider {

	public static final String PROVIDER_ID = "google.com";
	public static final String GOOGLE_SIGN_IN_METHOD = "google.com";

	private GoogleAuthProvider() {
	}

	@NonNull
	public static AuthCredential getCredential(@Nullable String idToken, @Nullable String accessToken) {
		if (idToken == null && accessToken == null) {
			throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
		}
		return new GoogleAuthCredential(idToken, accessToken);
	}
}
