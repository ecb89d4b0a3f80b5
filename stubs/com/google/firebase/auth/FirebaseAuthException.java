// Stand-in for Firebase Auth's FirebaseAuthException: a failure with a Firebase error code such as "ERROR_WRONG_PASSWORD".
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

	private final String errorCode;

	public FirebaseAuthException(@NonNull String code, @NonNull String detailMessage) {
		super(detailMessage);
		this.errorCode = code;
	}

	@NonNull
	public String getErrorCode() {
		return errorCode;
	}
}
