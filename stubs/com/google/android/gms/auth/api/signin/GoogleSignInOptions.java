// Stand-in for Google Sign-In's GoogleSignInOptions: what the sign-in asks for (id, email, profile, ID token audience).
package com.google.android.gms.auth.api.signin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GoogleSignInOptions {

	/** Asks for the user's id and basic profile. */
	@NonNull
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestId().requestProfile().build();

	final boolean requestEmail;
	final boolean requestProfile;
	final String serverClientId;

	GoogleSignInOptions(boolean requestEmail, boolean requestProfile, String serverClientId) {
		this.requestEmail = requestEmail;
		this.requestProfile = requestProfile;
		this.serverClientId = serverClientId;
	}

	public static final class Builder {

		private boolean requestEmail;
		private boolean requestProfile;
		private String serverClientId;

		public Builder() {
		}

		public Builder(@NonNull GoogleSignInOptions options) {
			requestEmail = options.requestEmail;
			requestProfile = options.requestProfile;
			serverClientId = options.serverClientId;
		}

		@NonNull
		public Builder requestId() {
			return this;
		}

		@NonNull
		public Builder requestEmail() {
			requestEmail = true;
			return this;
		}

		@NonNull
		public Builder requestProfile() {
			requestProfile = true;
			return this;
		}

		/** Asks for an ID token whose audience ("aud") is {@code serverClientId}. */
		@NonNull
		public Builder requestIdToken(@Nullable String serverClientId) {
			this.serverClientId = serverClientId;
			return this;
		}

		@NonNull
		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(requestEmail, requestProfile, serverClientId);
		}
	}
}
