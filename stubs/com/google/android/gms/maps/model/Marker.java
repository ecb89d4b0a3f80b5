// Stand-in for the Google Maps SDK's Marker: a marker on the map that keeps its position, title, snippet and tag.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.internal.MarkerHost;

/**
 * Made by GoogleMap.addMarker. Removing the marker, or clearing the map, detaches it from its map.
 */
public final class Marker {

	private final MarkerHost host;
	private final String id;
	private LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;
	private Object tag;

	public Marker(@NonNull MarkerHost host, @NonNull String id, @NonNull MarkerOptions options) {
		this.host = host;
		this.id = id;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.icon = options.getIcon();
	}

	@NonNull
	public String getId() {
		return id;
	}

	@NonNull
	public LatLng getPosition() {
		return position;
	}

	public void setPosition(@NonNull LatLng latLng) {
		if (latLng == null) {
			throw new IllegalArgumentException("latlng cannot be null - a position is required.");
		}
		this.position = latLng;
	}

	@Nullable
	public String getTitle() {
		return title;
	}

	public void setTitle(@Nullable String title) {
		this.title = title;
	}

	@Nullable
	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(@Nullable String snippet) {
		this.snippet = snippet;
	}

	public void setIcon(@Nullable BitmapDescriptor icon) {
		this.icon = icon;
	}

	@Nullable
	public Object getTag() {
		return tag;
	}

	public void setTag(@Nullable Object tag) {
		this.tag = tag;
	}

	/**
	 * Takes the marker off its map.
	 */
	public void remove() {
		host.removeMarker(this);
	}

	/**
	 * Shows this marker's info window (its title and snippet) on the map; a marker with neither
	 * shows none. Only one info window is shown at a time.
	 */
	public void showInfoWindow() {
		host.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		host.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return host.isInfoWindowShown(this);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Marker)) {
			return false;
		}
		Marker marker = (Marker) other;
		return host == marker.host && id.equals(marker.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
