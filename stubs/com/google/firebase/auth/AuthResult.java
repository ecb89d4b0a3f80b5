// Stand-in for Firebase Auth's AuthResult: the outcome of a successful sign-in.
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public interface AuthResult {

	/** The signed-in user. */
	@Nullable
	FirebaseUser getUser();
}
