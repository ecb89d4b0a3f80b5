// Stand-in for the Google Maps SDK's BitmapDescriptor: a reference to a marker image (made by BitmapDescriptorFactory).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
