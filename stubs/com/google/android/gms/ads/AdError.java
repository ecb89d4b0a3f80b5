// Stand-in for the Google Mobile Ads SDK's AdError: an error code, message and domain.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

public class AdError {

	public static final String UNDEFINED_DOMAIN = "undefined";

	private final int code;
	private final String message;
	private final String domain;
	private final AdError cause;

	public AdError(int code, @NonNull String message, @NonNull String domain) {
		this(code, message, domain, null);
	}

	public AdError(int code, @NonNull String message, @NonNull String domain, @Nullable AdError cause) {
		this.code = code;
		this.message = message;
		this.domain = domain;
		this.cause = cause;
	}

	public int getCode() {
		return code;
	}

	@NonNull
	public String getMessage() {
		return message;
	}

	@NonNull
	public String getDomain() {
		return domain;
	}

	@Nullable
	public AdError getCause() {
		return cause;
	}

	@NonNull
	@Override
	public String toString() {
		// Prints everything on one line and does not escape quotes in the message, unlike the SDK,
		// which returns JSON indented by two spaces.
		return String.format(Locale.US, "{ \"Code\": %d, \"Message\": \"%s\", \"Domain\": \"%s\", \"Cause\": %s }", code, message, domain, cause != null ? cause.toString() : "\"null\"");
	}
}
