// Stand-in for the Google Maps SDK's LatLngBounds: a lat/lng rectangle, which may cross the 180th meridian.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

/**
 * Unlike the SDK's LatLngBounds, this class is not Parcelable and has no builder() or including();
 * bounds come only from this constructor.
 */
public final class LatLngBounds {

	@NonNull
	public final LatLng southwest;
	@NonNull
	public final LatLng northeast;

	public LatLngBounds(@NonNull LatLng southwest, @NonNull LatLng northeast) {
		if (southwest == null || northeast == null) {
			throw new NullPointerException("southwest and northeast must not be null");
		}
		if (northeast.latitude < southwest.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude (" + southwest.latitude + " > " + northeast.latitude + ")");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/**
	 * The centre; across the 180th meridian when the bounds cross it.
	 */
	@NonNull
	public LatLng getCenter() {
		double latitude = (southwest.latitude + northeast.latitude) / 2.0;
		double west = southwest.longitude;
		double east = northeast.longitude;
		double longitude;
		if (west <= east) {
			longitude = (east + west) / 2.0;
		} else {
			longitude = (east + 360.0 + west) / 2.0;
		}
		return new LatLng(latitude, longitude);
	}

	public boolean contains(@NonNull LatLng point) {
		if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
			return false;
		}
		double west = southwest.longitude;
		double east = northeast.longitude;
		if (west <= east) {
			return west <= point.longitude && point.longitude <= east;
		}
		return west <= point.longitude || point.longitude <= east;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof LatLngBounds)) {
			return false;
		}
		LatLngBounds bounds = (LatLngBounds) other;
		return southwest.equals(bounds.southwest) && northeast.equals(bounds.northeast);
	}

	@Override
	public int hashCode() {
		return southwest.hashCode() * 31 + northeast.hashCode();
	}

	@NonNull
	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}
}
