// Stand-in for the Google Maps SDK's MarkerOptions: the position, title and icon of a marker to add.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class MarkerOptions {

	private LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;

	public MarkerOptions() {
	}

	/**
	 * Required before the marker is added.
	 */
	@NonNull
	public MarkerOptions position(@NonNull LatLng latLng) {
		if (latLng == null) {
			throw new IllegalArgumentException("latlng cannot be null - a position is required.");
		}
		this.position = latLng;
		return this;
	}

	@NonNull
	public MarkerOptions title(@Nullable String title) {
		this.title = title;
		return this;
	}

	@NonNull
	public MarkerOptions snippet(@Nullable String snippet) {
		this.snippet = snippet;
		return this;
	}

	@NonNull
	public MarkerOptions icon(@Nullable BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	@Nullable
	public String getTitle() {
		return title;
	}

	@Nullable
	public String getSnippet() {
		return snippet;
	}

	@Nullable
	public BitmapDescriptor getIcon() {
		return icon;
	}
}
