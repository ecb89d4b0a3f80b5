// Stand-in for the Google Maps SDK's CameraPosition: where the map camera looks (target, zoom, tilt, bearing).
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

/**
 * Unlike the SDK's CameraPosition, this class is not Parcelable and has no Builder or builder();
 * positions come only from the constructor or fromLatLngZoom.
 */
public final class CameraPosition {

	@NonNull
	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(@NonNull LatLng target, float zoom, float tilt, float bearing) {
		if (target == null) {
			throw new NullPointerException("camera target must not be null.");
		}
		if (tilt < 0.0f || tilt > 90.0f) {
			throw new IllegalArgumentException("Tilt needs to be between 0 and 90 inclusive: " + tilt);
		}
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt + 0.0f;
		float normalizedBearing = bearing % 360.0f;
		this.bearing = (normalizedBearing < 0.0f ? normalizedBearing + 360.0f : normalizedBearing) + 0.0f;
	}

	@NonNull
	public static CameraPosition fromLatLngZoom(@NonNull LatLng target, float zoom) {
		return new CameraPosition(target, zoom, 0.0f, 0.0f);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof CameraPosition)) {
			return false;
		}
		CameraPosition position = (CameraPosition) other;
		return target.equals(position.target)
				&& Float.floatToIntBits(zoom) == Float.floatToIntBits(position.zoom)
				&& Float.floatToIntBits(tilt) == Float.floatToIntBits(position.tilt)
				&& Float.floatToIntBits(bearing) == Float.floatToIntBits(position.bearing);
	}

	@Override
	public int hashCode() {
		int result = target.hashCode();
		result = 31 * result + Float.floatToIntBits(zoom);
		result = 31 * result + Float.floatToIntBits(tilt);
		return 31 * result + Float.floatToIntBits(bearing);
	}

	@NonNull
	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
	}
}
