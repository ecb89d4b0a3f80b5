// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: wrong password, bad email, bad or expired credential.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

	public FirebaseAuthInvalidCredentialsException(@NonNull String code, @NonNull String detailMessage) {
		super(code, detailMessage);
	}
}
