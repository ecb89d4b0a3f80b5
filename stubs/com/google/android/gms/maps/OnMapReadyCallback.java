// Stand-in for the Google Maps SDK's OnMapReadyCallback: told when a MapView's GoogleMap is ready.
package com.google.android.gms.maps;

import androidx.annotation.NonNull;

public interface OnMapReadyCallback {
	void onMapReady(@NonNull GoogleMap googleMap);
}
