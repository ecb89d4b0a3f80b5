// Stand-in for the Google Maps SDK's CameraUpdate: a camera move made by CameraUpdateFactory, applied by GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	interface Move {
		CameraPosition apply(CameraPosition current);
	}

	private final Move move;

	CameraUpdate(Move move) {
		this.move = move;
	}

	CameraPosition apply(CameraPosition current) {
		return move.apply(current);
	}
}
