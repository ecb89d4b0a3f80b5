// Stand-in for the UMP SDK's FormError: an error code and message from a consent call.
package com.google.android.ump;

import androidx.annotation.NonNull;

public class FormError {

	/**
	 * The UMP error codes.
	 */
	public @interface ErrorCode {
		int INTERNAL_ERROR = 1;
		int INTERNET_ERROR = 2;
		int INVALID_OPERATION = 3;
		int TIME_OUT = 4;
	}

	private final int errorCode;
	private final String message;

	public FormError(int errorCode, @NonNull String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public int getErrorCode() {
		return errorCode;
	}

	@NonNull
	public String getMessage() {
		return message;
	}
}
