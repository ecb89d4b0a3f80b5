// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException: the email is already used by another account.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {

	public FirebaseAuthUserCollisionException(@NonNull String code, @NonNull String detailMessage) {
		super(code, detailMessage);
	}
}
