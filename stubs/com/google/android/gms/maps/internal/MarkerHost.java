// Stand-in for the Google Maps SDK's internal marker delegate: the map side of a Marker (removal and its info window).
package com.google.android.gms.maps.internal;

import com.google.android.gms.maps.model.Marker;

/**
 * Implemented by the map that owns a marker. Not for apps: the SDK's Marker talks to its map
 * through an internal delegate like this one.
 */
public interface MarkerHost {

	void removeMarker(Marker marker);

	void showInfoWindow(Marker marker);

	void hideInfoWindow(Marker marker);

	boolean isInfoWindowShown(Marker marker);
}
