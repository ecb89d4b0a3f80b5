// Stand-in for the Google Maps SDK's Projection: a snapshot of the map's visible region when it was taken.
package com.google.android.gms.maps;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Does not follow later camera moves: ask the map for a new one.
 */
public final class Projection {

	private final VisibleRegion visibleRegion;

	Projection(VisibleRegion visibleRegion) {
		this.visibleRegion = visibleRegion;
	}

	@NonNull
	public VisibleRegion getVisibleRegion() {
		return visibleRegion;
	}
}
