// Stand-in for the UMP SDK's ConsentRequestParameters: the parameters of a consent info update.
package com.google.android.ump;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ConsentRequestParameters {

	final ConsentDebugSettings consentDebugSettings;

	private ConsentRequestParameters(Builder builder) {
		this.consentDebugSettings = builder.consentDebugSettings;
	}

	public static final class Builder {

		private ConsentDebugSettings consentDebugSettings;

		public Builder() {
		}

		@NonNull
		public Builder setConsentDebugSettings(@Nullable ConsentDebugSettings consentDebugSettings) {
			this.consentDebugSettings = consentDebugSettings;
			return this;
		}

		@NonNull
		public ConsentRequestParameters build() {
			return new ConsentRequestParameters(this);
		}
	}
}
