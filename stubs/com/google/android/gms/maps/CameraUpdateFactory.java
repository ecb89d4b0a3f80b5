// Stand-in for the Google Maps SDK's CameraUpdateFactory: makes camera moves.
package com.google.android.gms.maps;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/**
	 * Moves the camera to look at latLng at the given zoom, keeping its tilt and bearing.
	 */
	@NonNull
	public static CameraUpdate newLatLngZoom(@NonNull LatLng latLng, float zoom) {
		if (latLng == null) {
			throw new NullPointerException("latLng must not be null");
		}
		return new CameraUpdate(current -> new CameraPosition(latLng, zoom, current.tilt, current.bearing));
	}
}
