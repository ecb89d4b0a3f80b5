// Stand-in for the Google Maps SDK's VisibleRegion: the four corners of the visible map and their bounds.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

/**
 * Lacks the SDK's equals and hashCode: regions compare by identity, not by corners.
 */
public final class VisibleRegion {

	@NonNull
	public final LatLng nearLeft;
	@NonNull
	public final LatLng nearRight;
	@NonNull
	public final LatLng farLeft;
	@NonNull
	public final LatLng farRight;
	@NonNull
	public final LatLngBounds latLngBounds;

	public VisibleRegion(@NonNull LatLng nearLeft, @NonNull LatLng nearRight, @NonNull LatLng farLeft, @NonNull LatLng farRight, @NonNull LatLngBounds latLngBounds) {
		this.nearLeft = nearLeft;
		this.nearRight = nearRight;
		this.farLeft = farLeft;
		this.farRight = farRight;
		this.latLngBounds = latLngBounds;
	}

	@NonNull
	@Override
	public String toString() {
		return "VisibleRegion{nearLeft=" + nearLeft + ", nearRight=" + nearRight + ", farLeft=" + farLeft + ", farRight=" + farRight + ", latLngBounds=" + latLngBounds + "}";
	}
}
