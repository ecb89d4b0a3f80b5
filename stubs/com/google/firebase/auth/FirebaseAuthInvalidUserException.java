// Stand-in for Firebase Auth's FirebaseAuthInvalidUserException: no account with that email, or the account was deleted.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {

	public FirebaseAuthInvalidUserException(@NonNull String code, @NonNull String detailMessage) {
		super(code, detailMessage);
	}
}
