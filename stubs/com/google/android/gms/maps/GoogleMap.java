// Stand-in for the Google Maps SDK's GoogleMap: keeps the camera, map type, markers and listeners, and calls back as the SDK does; draws no tiles.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.internal.MarkerHost;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView. All calls must be made on the main thread. A camera move is instant and
 * is followed, later on the main looper, by one onCameraIdle. The visible region is derived from
 * the camera and the view's size with the Web Mercator projection (256 dp tiles). A marker's info
 * window is drawn in the MapView; tapping it calls the info window click listener.
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	private static final float MIN_ZOOM = 2.0f;
	private static final float MAX_ZOOM = 21.0f;
	private static final double MAX_LATITUDE = 85.05112878;

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(@NonNull Marker marker);
	}

	private final MapView mapView;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private final MarkerHost markerHost = new MapMarkerHost();
	private final Runnable cameraIdle = this::dispatchCameraIdle;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0.0f, 0.0f);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled = false;
	private OnCameraIdleListener onCameraIdleListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private int nextMarkerId = 0;
	private Marker infoWindowMarker;
	private View infoWindowView;

	GoogleMap(MapView mapView) {
		this.mapView = mapView;
	}

	private static void checkMainThread() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Not on the main thread");
		}
	}

	@NonNull
	public CameraPosition getCameraPosition() {
		checkMainThread();
		return cameraPosition;
	}

	/**
	 * Moves the camera at once (zoom kept within the map's limits); onCameraIdle follows on the
	 * main looper.
	 */
	public void moveCamera(@NonNull CameraUpdate update) {
		checkMainThread();
		if (update == null) {
			throw new NullPointerException("CameraUpdate must not be null.");
		}
		CameraPosition moved = update.apply(cameraPosition);
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, moved.zoom));
		cameraPosition = new CameraPosition(moved.target, zoom, moved.tilt, moved.bearing);
		mainHandler.removeCallbacks(cameraIdle);
		mainHandler.post(cameraIdle);
	}

	private void dispatchCameraIdle() {
		if (onCameraIdleListener != null) {
			onCameraIdleListener.onCameraIdle();
		}
	}

	public void setOnCameraIdleListener(@Nullable OnCameraIdleListener listener) {
		checkMainThread();
		this.onCameraIdleListener = listener;
	}

	public void setOnInfoWindowClickListener(@Nullable OnInfoWindowClickListener listener) {
		checkMainThread();
		this.onInfoWindowClickListener = listener;
	}

	/**
	 * A snapshot of what the camera sees now.
	 */
	@NonNull
	public Projection getProjection() {
		checkMainThread();
		return new Projection(computeVisibleRegion());
	}

	@NonNull
	public UiSettings getUiSettings() {
		checkMainThread();
		return uiSettings;
	}

	public int getMapType() {
		checkMainThread();
		return mapType;
	}

	public void setMapType(int type) {
		checkMainThread();
		this.mapType = type;
	}

	public boolean isMyLocationEnabled() {
		checkMainThread();
		return myLocationEnabled;
	}

	/**
	 * Enabling needs the location permission, as in the SDK.
	 *
	 * @throws SecurityException when enabling without ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		checkMainThread();
		if (enabled) {
			Context context = mapView.getContext();
			boolean fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			boolean coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			if (!fine && !coarse) {
				throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
			}
		}
		this.myLocationEnabled = enabled;
	}

	/**
	 * @throws IllegalArgumentException when the options have no position.
	 */
	@Nullable
	public Marker addMarker(@NonNull MarkerOptions options) {
		checkMainThread();
		if (options == null) {
			throw new NullPointerException("MarkerOptions must not be null.");
		}
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("no position in marker options");
		}
		Marker marker = new Marker(markerHost, "m" + nextMarkerId++, options);
		markers.add(marker);
		return marker;
	}

	/**
	 * Removes every marker (and the info window).
	 */
	public void clear() {
		checkMainThread();
		hideInfoWindowView();
		markers.clear();
	}

	/**
	 * Unlike the SDK, whose visible region follows the camera's tilt and bearing, this stub
	 * ignores both and always gives an axis-aligned box around the target.
	 */
	private VisibleRegion computeVisibleRegion() {
		DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
		int widthPx = mapView.getWidth() > 0 ? mapView.getWidth() : metrics.widthPixels;
		int heightPx = mapView.getHeight() > 0 ? mapView.getHeight() : metrics.heightPixels;
		// Size of the whole world in pixels at this zoom.
		double worldPx = 256.0 * metrics.density * Math.pow(2.0, cameraPosition.zoom);
		LatLng target = cameraPosition.target;

		double lngSpan = 360.0 * widthPx / worldPx;
		double west;
		double east;
		if (lngSpan >= 360.0) {
			west = -180.0;
			east = 180.0;
		} else {
			west = new LatLng(0.0, target.longitude - lngSpan / 2.0).longitude;
			east = new LatLng(0.0, target.longitude + lngSpan / 2.0).longitude;
		}

		double centerY = latitudeToY(target.latitude);
		double halfHeight = heightPx / worldPx / 2.0;
		double north = yToLatitude(Math.max(0.0, centerY - halfHeight));
		double south = yToLatitude(Math.min(1.0, centerY + halfHeight));

		LatLng nearLeft = new LatLng(south, west);
		LatLng nearRight = new LatLng(south, east);
		LatLng farLeft = new LatLng(north, west);
		LatLng farRight = new LatLng(north, east);
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
	}

	/**
	 * Web Mercator: latitude to a vertical world coordinate, 0 at the top and 1 at the bottom.
	 */
	private static double latitudeToY(double latitude) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
		double sin = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
	}

	private static double yToLatitude(double y) {
		return 90.0 - 360.0 * Math.atan(Math.exp((y - 0.5) * 2.0 * Math.PI)) / Math.PI;
	}

	private void showInfoWindowView(Marker marker) {
		checkMainThread();
		if (!markers.contains(marker)) {
			return;
		}
		String title = marker.getTitle();
		String snippet = marker.getSnippet();
		if (title == null && snippet == null) {
			return;
		}
		hideInfoWindowView();

		Context context = mapView.getContext();
		float density = mapView.getResources().getDisplayMetrics().density;
		int padding = Math.round(8 * density);
		// This stub builds the info window as a live, clickable view, while the SDK draws it as a
		// rendered image whose inner views receive no clicks.
		LinearLayout window = new LinearLayout(context);
		window.setOrientation(LinearLayout.VERTICAL);
		window.setBackgroundColor(Color.WHITE);
		window.setPadding(padding, padding, padding, padding);
		if (title != null) {
			TextView titleView = new TextView(context);
			titleView.setText(title);
			titleView.setTextColor(Color.BLACK);
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
			titleView.setGravity(Gravity.CENTER_HORIZONTAL);
			window.addView(titleView);
		}
		if (snippet != null) {
			TextView snippetView = new TextView(context);
			snippetView.setText(snippet);
			snippetView.setTextColor(Color.DKGRAY);
			snippetView.setGravity(Gravity.CENTER_HORIZONTAL);
			window.addView(snippetView);
		}
		window.setOnClickListener(v -> {
			if (onInfoWindowClickListener != null) {
				onInfoWindowClickListener.onInfoWindowClick(marker);
			}
		});
		// The window is centred in the MapView wherever the marker is, unlike the SDK, which
		// anchors the info window above its marker.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		mapView.addView(window, params);
		infoWindowMarker = marker;
		infoWindowView = window;
	}

	private void hideInfoWindowView() {
		if (infoWindowView != null) {
			mapView.removeView(infoWindowView);
		}
		infoWindowView = null;
		infoWindowMarker = null;
	}

	/**
	 * The map side of this map's markers.
	 */
	private final class MapMarkerHost implements MarkerHost {

		@Override
		public void removeMarker(Marker marker) {
			checkMainThread();
			if (marker.equals(infoWindowMarker)) {
				hideInfoWindowView();
			}
			markers.remove(marker);
		}

		@Override
		public void showInfoWindow(Marker marker) {
			showInfoWindowView(marker);
		}

		@Override
		public void hideInfoWindow(Marker marker) {
			checkMainThread();
			if (marker.equals(infoWindowMarker)) {
				hideInfoWindowView();
			}
		}

		@Override
		public boolean isInfoWindowShown(Marker marker) {
			return marker.equals(infoWindowMarker);
		}
	}
}
