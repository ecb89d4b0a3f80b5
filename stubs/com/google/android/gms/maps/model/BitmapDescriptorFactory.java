// Stand-in for the Google Maps SDK's BitmapDescriptorFactory: makes marker image references.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/**
	 * A marker image from a drawable resource.
	 */
	@NonNull
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
