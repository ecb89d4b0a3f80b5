// Stand-in for the Google Maps SDK's MapsInitializer: nothing to load, initialization always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	/**
	 * @return {@link ConnectionResult#SUCCESS}: initialization always succeeds.
	 */
	public static synchronized int initialize(@NonNull Context context) {
		if (context == null) {
			throw new NullPointerException("Context is null");
		}
		return ConnectionResult.SUCCESS;
	}
}
