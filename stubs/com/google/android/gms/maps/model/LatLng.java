// Stand-in for the Google Maps SDK's LatLng: a latitude (clamped to [-90, 90]) and longitude (wrapped to [-180, 180)) in degrees.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

/**
 * Unlike the SDK's LatLng, this class is not Parcelable, so it cannot be written to a Bundle or
 * Parcel.
 */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		if (-180.0 <= longitude && longitude < 180.0) {
			this.longitude = longitude;
		} else {
			this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		}
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof LatLng)) {
			return false;
		}
		LatLng latLng = (LatLng) other;
		return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(latLng.latitude)
				&& Double.doubleToLongBits(longitude) == Double.doubleToLongBits(latLng.longitude);
	}

	@Override
	public int hashCode() {
		long bits = Double.doubleToLongBits(latitude);
		int result = 31 + (int) (bits ^ (bits >>> 32));
		bits = Double.doubleToLongBits(longitude);
		return result * 31 + (int) (bits ^ (bits >>> 32));
	}

	@NonNull
	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
