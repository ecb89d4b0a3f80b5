// Stand-in for Play services' GoogleApiAvailability: services are available when the device has the Play services package.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

/**
 * Answers {@link ConnectionResult#SUCCESS} when the package {@value #GOOGLE_PLAY_SERVICES_PACKAGE} is
 * installed and enabled on the device, {@link ConnectionResult#SERVICE_DISABLED} when it is disabled and
 * {@link ConnectionResult#SERVICE_MISSING} otherwise, so the device's package list decides, as on a real
 * device.
 */
public class GoogleApiAvailability {

	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	GoogleApiAvailability() {
	}

	@NonNull
	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(@NonNull Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}
}
