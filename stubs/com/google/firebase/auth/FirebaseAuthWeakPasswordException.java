// Stand-in for Firebase Auth's FirebaseAuthWeakPasswordException: a new password shorter than 6 characters.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {

	private final String reason;

	public FirebaseAuthWeakPasswordException(@NonNull String code, @NonNull String detailMessage, @Nullable String reason) {
		super(code, detailMessage);
		this.reason = reason;
	}

	@Nullable
	public String getReason() {
		return reason;
	}
}
