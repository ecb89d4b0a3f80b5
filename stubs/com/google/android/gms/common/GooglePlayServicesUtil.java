// Stand-in for Play services' (deprecated) GooglePlayServicesUtil: availability through GoogleApiAvailability.
package com.google.android.gms.common;

import android.content.Context;

import androidx.annotation.NonNull;

public final class GooglePlayServicesUtil {

	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;

	private GooglePlayServicesUtil() {
	}

	/** @deprecated as in the real SDK; use {@link GoogleApiAvailability#isGooglePlayServicesAvailable(Context)}. */
	@Deprecated
	public static int isGooglePlayServicesAvailable(@NonNull Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
	}
}
