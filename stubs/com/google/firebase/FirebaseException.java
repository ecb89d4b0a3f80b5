// Stand-in for Firebase's FirebaseException: base of the Firebase Auth failures.
package com.google.firebase;

import androidx.annotation.NonNull;

public class FirebaseException extends Exception {

	public FirebaseException(@NonNull String detailMessage) {
		super(detailMessage);
	}

	public FirebaseException(@NonNull String detailMessage, @NonNull Throwable cause) {
		super(detailMessage, cause);
	}
}
