// Stand-in for the UMP SDK's ConsentDebugSettings: debug geography for consent testing (with the EEA geography the stand-in asks for consent).
package com.google.android.ump;

import android.content.Context;

import androidx.annotation.NonNull;

public class ConsentDebugSettings {

	public @interface DebugGeography {
		int DEBUG_GEOGRAPHY_DISABLED = 0;
		int DEBUG_GEOGRAPHY_EEA = 1;
		int DEBUG_GEOGRAPHY_NOT_EEA = 2;
	}

	final int debugGeography;

	private ConsentDebugSettings(Builder builder) {
		this.debugGeography = builder.debugGeography;
	}

	public static class Builder {

		private int debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

		public Builder(@NonNull Context context) {
		}

		@NonNull
		public Builder setDebugGeography(int debugGeography) {
			this.debugGeography = debugGeography;
			return this;
		}

		@NonNull
		public ConsentDebugSettings build() {
			return new ConsentDebugSettings(this);
		}
	}
}
