// Stand-in for the Google Maps SDK's MapView: a plain FrameLayout that owns a GoogleMap (camera, markers, listeners) and hands it out on the main looper.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity or fragment forwards its lifecycle to the view. The map is made in onCreate
 * (restoring the camera and map type kept by onSaveInstanceState); getMapAsync callbacks run on
 * the main looper once it exists, and not after onDestroy.
 */
public class MapView extends FrameLayout {

	private static final String STATE_KEY = "com.google.android.gms.maps.MapView.state";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
	private GoogleMap map;
	private boolean destroyed = false;

	public MapView(@NonNull Context context) {
		super(context);
	}

	public MapView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Must be called on the main thread.
	 */
	public void getMapAsync(@NonNull OnMapReadyCallback callback) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("getMapAsync() must be called on the main thread");
		}
		if (callback == null) {
			throw new NullPointerException("callback must not be null.");
		}
		pendingCallbacks.add(callback);
		if (map != null) {
			deliverMap();
		}
	}

	private void deliverMap() {
		mainHandler.post(() -> {
			if (destroyed || map == null) {
				return;
			}
			List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
			pendingCallbacks.clear();
			for (OnMapReadyCallback callback : callbacks) {
				callback.onMapReady(map);
			}
		});
	}

	public void onCreate(@Nullable Bundle savedInstanceState) {
		if (map != null) {
			return;
		}
		destroyed = false;
		map = new GoogleMap(this);
		Bundle state = savedInstanceState != null ? savedInstanceState.getBundle(STATE_KEY) : null;
		if (state != null) {
			LatLng target = new LatLng(state.getDouble("latitude"), state.getDouble("longitude"));
			CameraPosition position = new CameraPosition(target, state.getFloat("zoom"), state.getFloat("tilt"), state.getFloat("bearing"));
			map.moveCamera(new CameraUpdate(current -> position));
			map.setMapType(state.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL));
		}
		if (!pendingCallbacks.isEmpty()) {
			deliverMap();
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onLowMemory() {
	}

	public void onDestroy() {
		destroyed = true;
		pendingCallbacks.clear();
		mainHandler.removeCallbacksAndMessages(null);
		removeAllViews();
		map = null;
	}

	/**
	 * Keeps the camera and map type for the next onCreate.
	 */
	public void onSaveInstanceState(@NonNull Bundle outState) {
		if (map == null) {
			return;
		}
		CameraPosition position = map.getCameraPosition();
		Bundle state = new Bundle();
		state.putDouble("latitude", position.target.latitude);
		state.putDouble("longitude", position.target.longitude);
		state.putFloat("zoom", position.zoom);
		state.putFloat("tilt", position.tilt);
		state.putFloat("bearing", position.bearing);
		state.putInt("mapType", map.getMapType());
		outState.putBundle(STATE_KEY, state);
	}
}
