// Stand-in for the Google Maps SDK's MapsInitializer: nothing to load, initialization always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

import androidx.annotation.NonNull;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	/**
	 * @return 0, the ConnectionResult code for success.
	 */
	public static synchronized int initialize(@NonNull Context context) {
		if (context == null) {
			throw new NullPointerException("Context is null");
		}
		return 0;
	}
}
