// Stand-in for Firebase Auth's AuthCredential: a provider credential for FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public abstract class AuthCredential {

	AuthCredential() {
	}

	/** The provider id, e.g. "google.com" or "facebook.com". */
	@NonNull
	public abstract String getProvider();

	@NonNull
	public abstract String getSignInMethod();
}
