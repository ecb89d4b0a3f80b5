// Stand-in for Firebase Auth's FacebookAuthCredential: a Facebook access token from Facebook Login.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FacebookAuthCredential extends AuthCredential {

	private final String accessToken;

	FacebookAuthCredential(@NonNull String accessToken) {
		this.accessToken = accessToken;
	}

	@NonNull
	@Override
	public String getProvider() {
		return FacebookAuthProvider.PROVIDER_ID;
	}

	@NonNull
	@Override
	public String getSignInMethod() {
		return FacebookAuthProvider.FACEBOOK_SIGN_IN_METHOD;
	}

	@NonNull
	String getAccessToken() {
		return accessToken;
	}
}
