// Stand-in for Firebase Auth's FacebookAuthProvider: makes a credential from a Facebook access token.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FacebookAuthProvider {

	public static final String PROVIDER_ID = "facebook.com";
	public static final String FACEBOOK_SIGN_IN_METHOD = "facebook.com";

	private FacebookAuthProvider() {
	}

	@NonNull
	public static AuthCredential getCredential(@NonNull String accessToken) {
		if (accessToken == null || accessToken.length() == 0) {
			throw new IllegalArgumentException("Must specify a non-empty accessToken.");
		}
		return new FacebookAuthCredential(accessToken);
	}
}
