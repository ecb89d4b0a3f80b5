/*
 * Displays sounds on a Google map, fetching them by map location and redrawing them as markers.
 * The fragment hosts a MapView and forwards its lifecycle calls. When the camera stops moving, the
 * visible bounds and zoom become a Query, which canQuery checks against earlier requests before
 * MarketClient is called. Results, whether returned from the cache at once or through the
 * callback, are merged into sounds without duplicate uids, recorded, and redrawn by updateMarkers.
 * Tapping a marker's info window opens the sound's details, and queryInProgress keeps requests one
 * at a time.
 */
package app.map;

import app.marketdata.MarketJsonParser;
import app.market.MarketUtils;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.whitenoise.market.activity.SoundDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * One map request: its center, search radius in meters, clamped zoom, and how many results
     * came back; the defaults match the center and zoom used by moveToDefaultLocation.
     */
    private static class Query {
        double latitude = 37.2086748;
        double longitude = -108.1730619;
        long radiusMeters = 0;
        float zoom = 4.0f;
        /**
         * Filled in by handleResults with the raw result length, duplicates included; canQuery
         * reads it to decide whether a zoomed-in request could find more.
         */
        long soundCount = 0;
        @Override
        public String toString() {
            // Locale.US keeps a '.' decimal separator in the log text whatever the device locale.
            return String.format(Locale.US, "Lat: %f Lng: %f Distance: %d Zoom: %f Sounds: %d", latitude, longitude, radiusMeters, zoom, soundCount);
        }
    }

    private MapView mapView;
    /**
     * Stays null until onMapReady, so every method that touches the map checks it first.
     */
    private GoogleMap googleMap;
    /**
     * Set just before a request is sent and cleared in either callback or when cached data comes
     * back, so camera idle events during a request are skipped.
     */
    private boolean queryInProgress = false;
    /**
     * Once a global query has been recorded, canQuery refuses every later global query for the
     * fragment's lifetime.
     */
    private boolean globalQueryDone = false;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;

    /**
     * Sounds collected from all queries, unique by resolved uid; startQuery stops new requests at
     * 1000, but a single batch can push the size past that.
     */
    private ArrayList<JSONObject> sounds = new ArrayList<>();
    /**
     * Rebuilt from scratch by updateMarkers; lets the info window listener find the sound behind a
     * tapped marker.
     */
    private HashMap<Marker, JSONObject> markerSounds = new HashMap<>();
    /**
     * Non-global queries that have returned results; canQuery compares new queries against them,
     * and startQuery stops once there are 100.
     */
    private ArrayList<Query> queries = new ArrayList<>();

    private void checkLocationPermission() {
        final Context context = getActivity();
        boolean hasLocation = PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (!hasLocation) {
            // Request code 1 is not checked in onRequestPermissionsResult, which re-reads the
            // permission state instead.
            PermissionUtils.requestPermissionCompat(this, Manifest.permission.ACCESS_FINE_LOCATION, 1, R.string.permission_location_required_title, R.string.permission_location_required);
        }
    }

    private void enableMyLocation(boolean enabled) {
        // setMyLocationEnabled throws SecurityException when no location permission is held; it is
        // caught and logged so the map keeps working.
        try {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(enabled);
                googleMap.getUiSettings().setMyLocationButtonEnabled(enabled);
            }
        } catch (SecurityException se) {
            Log.e("MapFragment", "Failed to enable or disable 'My Location': " + se.getMessage());
        }
    }

    private void setZoomControls(boolean enabled) {
        try {
            if (googleMap != null) {
                googleMap.getUiSettings().setZoomControlsEnabled(enabled);
                googleMap.getUiSettings().setZoomGesturesEnabled(enabled);
            }
        } catch (Exception e) {
            Log.e("MapFragment", "Failed to enable zoom controls: " + e.getMessage());
        }
    }

    private void setupMap(GoogleMap map) {
        this.googleMap = map;
        if (googleMap != null) {
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.setMapType(mapType);
            setZoomControls(true);

            // Either permission is enough to show the location layer, while
            // checkLocationPermission asks only for fine location.
            boolean fineLocation = PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            boolean coarseLocation = PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
            boolean enableLocation = fineLocation || coarseLocation;

            if (enableLocation) {
                enableMyLocation(true);
            }

            // Each time the camera settles, including after the first moveCamera in onMapReady,
            // the visible region and zoom are sent to startQuery, which applies its own guards.
            googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    Log.d("MapFragment", "Camera is idle. Refreshing sound data for camera position.");
                    LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                    float zoom = googleMap.getCameraPosition().zoom;
                    startQuery(bounds, zoom);
                }
            });

            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    try {
                        // Only markers from the latest updateMarkers pass are in the map, so an
                        // older marker yields null and nothing happens.
                        JSONObject sound = markerSounds.get(marker);
                        if (sound != null) {
                            String soundId = MarketJsonParser.getResolvedUid(sound);
                            Intent i = new Intent(getContext(), SoundDetailsActivity.class);
                            i.putExtra("soundId", soundId);
                            startActivity(i);

                            // The host activity is finished after launching the details screen, so
                            // it is removed from the back stack.
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("MapFragment", "Info Window Click Exception: " + e.getMessage());
                    }
                }
            });
        }
    }

    private void moveToDefaultLocation() {
        if (googleMap != null) {
            LatLng latLng = new LatLng(37.2086748, -108.1730619); // USA
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, 4);
            googleMap.moveCamera(cu);
        }
    }

    /**
     * Global means zoom at most 4 or radius at least 20,000,000 m. computeSearchRadius returns at
     * most 10,000,000 and clampZoom never goes below 4, so for queries built in startQuery this is
     * true exactly when the clamped zoom is 4.
     */
    private boolean isGlobalQuery(Query query) {
        if ((query != null) && ((query.zoom <= 4) || (query.radiusMeters >= 20000000))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A global query runs once. A local query is refused when its center lies inside an earlier
     * query's radius and the zoom is equal, or higher with that earlier query returning under 100
     * sounds. Example: an earlier query at zoom 8 with radius 50,000 m returned 40 sounds; a new
     * query 30 km away at zoom 10 is refused, while at zoom 7 it would run.
     */
    private boolean canQuery(Query query) {
        boolean canQuery = false;
        if (query == null) {
            canQuery = false;
        } else if(isGlobalQuery(query)) {
            canQuery = (globalQueryDone == false);
        } else {
            canQuery = true;
            for (int i = 0; i < queries.size(); ++i) {
                Query other = queries.get(i);
                LatLng a = new LatLng(query.latitude, query.longitude);
                LatLng b = new LatLng(other.latitude, other.longitude);
                boolean distanceCheck = distanceMeters(a, b) <= other.radiusMeters;
                // Zoom values are compared after clampZoom, so any two zooms of 15 or more count
                // as equal.
                if (distanceCheck && (query.zoom == other.zoom)) {
                    canQuery = false;
                    break;
                } else if (distanceCheck && (query.zoom > other.zoom) && (other.soundCount < 100)) {
                    canQuery = false;
                    break;
                }
            }
        }
        return canQuery;
    }

    /**
     * Called only after results arrive, so failed requests are never recorded and can be retried.
     */
    private void recordQuery(Query query) {
        if (isGlobalQuery(query)) {
            globalQueryDone = true;
        } else {
            queries.add(query);
        }
    }

    /**
     * Keeps zoom within 4 to 15: 2.5 becomes 4, 17.3 becomes 15, and 9.2 is kept.
     */
    private float clampZoom(float zoom) {
        if (zoom <= 4) {
            return 4;
        } else if (zoom >= 15) {
            return 15;
        } else {
            return zoom;
        }
    }

    private void showProgress() {
        // getView is null before the view is created or after it is destroyed, and the progress
        // bar lives in that view.
        View root = getView();
        if (root == null) {
            return;
        }

        ProgressBar progress = root.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        View root = getView();
        if (root == null) {
            return;
        }

        ProgressBar progress = root.findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6378.137 km, truncated to whole
     * meters. Example: one degree of latitude apart gives c ≈ 0.0174533 rad, so about 6,378,137 ×
     * 0.0174533 ≈ 111,319 m.
     */
    private long distanceMeters(LatLng latLng1, LatLng latLng2) {
        double lat1 = latLng1.latitude;
        double lng1 = latLng1.longitude;
        double lat2 = latLng2.latitude;
        double lng2 = latLng2.longitude;
        double r = 6378.137; // Radius of the earth in km
        double latDistance = Math.PI * (lat2 - lat1) / 180.0;
        double lonDistance = Math.PI * (lng2 - lng1) / 180.0;
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.PI * lat1 / 180.0) * Math.cos(Math.PI * lat2 / 180.0)
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return (long) (c * r * 1000.0);
    }

    /**
     * Measures the bounds' corner-to-corner diagonal, clamps it to 2,000 to 20,000,000 m and
     * halves it, so the radius runs from 1,000 to 10,000,000 m. Example: a 30,000 m diagonal gives
     * 15,000 m, and a 500 m diagonal is raised to 2,000 and gives 1,000 m.
     */
    private long computeSearchRadius(LatLngBounds bounds) {
        long distance = distanceMeters(bounds.northeast, bounds.southwest);
        if (distance < 2000) {
            distance = 2000;
        }
        if (distance > 20000000) {
            distance = 20000000;
        }
        distance = (distance / 2);
        return distance;
    }

    private void startQuery(LatLngBounds bounds, float zoom) {
        // The guards run in order: one request at a time, valid bounds, the sound and query
        // limits, then canQuery.
        if (queryInProgress) {
            Log.d("MapFragment", "Previous query in progress. Skipping query.");
            return;
        }

        if (bounds == null) {
            Log.e("MapFragment", "Cannot query with invalid bounds.");
            return;
        }

        if ((sounds.size() >= 1000) || (queries.size() >= 100)) {
            Log.d("MapFragment", "Maximum sounds or maximum queries reached. Skipping query.");
            return;
        }

        // getActivity() is assumed non-null here because only the camera idle listener of an
        // attached map calls this method.
        getActivity().setProgressBarIndeterminate(true);
        getActivity().setProgressBarVisibility(true);

        // The query is centered on the visible region, with radius and zoom normalised so that
        // canQuery compares like with like.
        final Query query = new Query();
        query.latitude = bounds.getCenter().latitude;
        query.longitude = bounds.getCenter().longitude;
        query.radiusMeters = computeSearchRadius(bounds);
        query.zoom = clampZoom(zoom);
        query.soundCount = 0;

        // Returning here leaves queryInProgress false, so the next camera idle event can try
        // again.
        if (canQuery(query) == false) {
            Log.d("MapFragment", "Query requirements not met. Skipping query.");
            return;
        }

        // The flag must be set before the request so that idle events fired while waiting are
        // dropped by the first guard.
        queryInProgress = true;
        showProgress();

        if (isGlobalQuery(query)) {
            Log.d("MapFragment", "Starting global query for: " + query.toString());

            // Both fetch calls pass the limit 100 and the same 43,200 value. A non-null return is
            // cached data handled straight away; otherwise results arrive through the callback.
            JSONObject cachedData = MarketClient.getInstance(getActivity()).fetchGeoItems(100, new MarketClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    final JSONArray results = MarketJsonParser.getJSONArrayFromResults(response);
                    handleResults(query, results);
                    queryInProgress = false;
                }

                @Override
                public void onError(MarketClient.ApiException error) {
                    showQueryError(query, error.getCode(), error.getErrorMessage());
                    queryInProgress = false;
                }

            }, 12 * 60 * 60);

            if (cachedData != null) {
                queryInProgress = false;
                final JSONArray results = MarketJsonParser.getJSONArrayFromResults(cachedData);
                handleResults(query, results);
            }
        } else {
            Log.d("MapFragment", "Starting geo query for: " + query.toString());

            JSONObject cachedData = MarketClient.getInstance(getActivity()).fetchGeoAt(query.latitude, query.longitude, query.radiusMeters, 100, new MarketClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    final JSONArray results = MarketJsonParser.getJSONArrayFromResults(response);
                    handleResults(query, results);
                    queryInProgress = false;
                }

                @Override
                public void onError(MarketClient.ApiException error) {
                    showQueryError(query, error.getCode(), error.getErrorMessage());
                    queryInProgress = false;
                }

            }, 12 * 60 * 60);

            if (cachedData != null) {
                final JSONArray results = MarketJsonParser.getJSONArrayFromResults(cachedData);
                handleResults(query, results);
                queryInProgress = false;
            }
        }
    }

    /**
     * The query is used only in the log line. An error without a message just hides the progress
     * bar, with no dialog.
     */
    private void showQueryError(final Query query, int reason, String message) {
        hideProgress();

        if ((message != null) && (message.length() > 0)) {
            Log.e("MapFragment", "Failed to retrieve map results: " + message + " from query: " + query.toString());
            MarketUtils.showErrorDialog(getActivity(), reason, message);
        }
    }

    /**
     * Compares resolved uids ignoring case with a linear scan, so merging a batch is quadratic in
     * the list size; a null or empty list gives false.
     */
    private boolean containsSound(List<JSONObject> sounds, final JSONObject sound) {
        boolean contains = false;
        if (sounds != null && sounds.size() != 0) {
            final String uid = MarketJsonParser.getResolvedUid(sound);
            for (int i = 0; i < sounds.size(); i++) {
                JSONObject s = sounds.get(i);
                if (MarketJsonParser.getResolvedUid(s).equalsIgnoreCase(uid)) {
                    contains = true;
                    break;
                }
            }
        }

        return contains;
    }

    /**
     * Hides progress first so the bar is cleared even for invalid input. New sounds are appended,
     * the query is recorded, and markers are redrawn from the full list.
     */
    public void handleResults(final Query query, final JSONArray sounds) {
        hideProgress();
        if ((sounds == null) || (query == null)) {
            Log.e("MapFragment", "Invalid geo results: query invalid or no sounds found.");
            return;
        }

        int countNewSounds = 0;
        for (int i = 0; i < sounds.length(); ++i) {
            final JSONObject sound = MarketJsonParser.getJSONObjectFromArray(sounds, i);
            if ((sound != null) && !containsSound(this.sounds, sound)) {
                this.sounds.add(sound);
                countNewSounds++;
            }
        }
        // The raw length counts duplicates and null entries too; a count of 100 tells canQuery
        // that the area may hold more, so zoomed-in queries there stay allowed.
        query.soundCount = sounds.length();
        recordQuery(query);

        Log.d("MapFragment", "Query returned " + sounds.length() + " sounds (new: " + countNewSounds + ") total: " + this.sounds.size());
        updateMarkers();
    }

    /**
     * Clears the map and the marker lookup, then adds one marker per stored sound, so markers
     * always match the sounds list.
     */
    private void updateMarkers() {
        if (googleMap == null) {
            Log.w("MapFragment", "Google Map not ready yet.");
            return;
        }

        try {
            googleMap.clear();
            markerSounds.clear();
            for (int i = 0; i < sounds.size(); ++i) {
                JSONObject sound = sounds.get(i);
                String title = MarketJsonParser.getLabelOrSoundLabel(sound);
                PointF location = MarketJsonParser.getLocation(sound);
                // A sound with either coordinate exactly 0.0 is treated as having no location and
                // gets no marker, including one lying exactly on the equator or the prime
                // meridian.
                if ((location.x != 0.0) && (location.y != 0.0)) {
                    LatLng latLng = new LatLng(location.x, location.y);
                    MarkerOptions opts = new MarkerOptions();
                        opts.position(latLng);
                        opts.title(title);
                        opts.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker));

                    Marker marker = googleMap.addMarker(opts);
                    markerSounds.put(marker, sound);
                }
            }
        } catch (Exception e) {
            Log.e("MapFragment", "Failed to layout map view: " + e.getMessage());
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Restores the map type saved under "map_type" by the options dialog; setupMap applies it
        // once the map is ready.
        mapType = PreferenceStore.defaultStore(getActivity()).getInt("map_type", GoogleMap.MAP_TYPE_NORMAL);

        // The Maps SDK is initialised before the view creates its map.
        MapsInitializer.initialize(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.map_menu, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_map_view, container, false);

        try {
            mapView = root.findViewById(R.id.mapview);
            mapView.onCreate(savedInstanceState);
            // onMapReady is invoked later with the map, which is when googleMap is set.
            mapView.getMapAsync(this);
        } catch (Exception e) {
            Log.e("MapFragment", "Initializing Google Map Exception " + e.getMessage());
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Arguments "lat" and "lng" center the camera at zoom 10, and both must be non-zero, since 0.0
     * stands for a value that was not passed. Either camera move is followed by an idle event that
     * starts the first query.
     */
    @Override
    public void onMapReady(final GoogleMap map) {
        Log.d("MapFragment", "Google map is ready.");
        setupMap(map);

        boolean moveToLocation = false;
        Bundle args = getArguments();
        if (args != null) {
            double lat = args.getDouble("lat", 0.0);
            double lng = args.getDouble("lng", 0.0);
            if ((lat != 0.0) && (lng != 0.0)) {
                LatLng latLng = new LatLng(lat, lng);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
                moveToLocation = true;
            }
        }

        // Move to default location if:
        // 1. args is null
        // 2. lat/lng were  not passed in via args
        if (moveToLocation == false) {
            moveToDefaultLocation();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_map_settings) {
            final CharSequence[] mapChoices = {getString(R.string.normal_mode), getString(R.string.satellite_mode)};
            // Index 0 is normal and 1 is satellite; any other stored map type shows normal
            // preselected.
            final int choice = (mapType == GoogleMap.MAP_TYPE_SATELLITE) ? 1 : 0;
            final AlertDialog.Builder mapDialogBuilder = new AlertDialog.Builder(getActivity());
            mapDialogBuilder.setTitle(R.string.choose_one);
            mapDialogBuilder.setSingleChoiceItems(mapChoices, choice, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int newChoice = GoogleMap.MAP_TYPE_NORMAL;
                    switch (which) {
                        case 0:
                            newChoice = GoogleMap.MAP_TYPE_NORMAL;
                            break;
                        case 1:
                            newChoice = GoogleMap.MAP_TYPE_SATELLITE;
                            break;
                    }

                    // Only an actual change is saved and applied, so reselecting the current mode
                    // just closes the dialog.
                    if (newChoice != mapType) {
                        mapType = newChoice;
                        PreferenceStore.defaultStore(getActivity()).putInt("map_type", mapType);
                        if (googleMap != null) {
                            googleMap.setMapType(mapType);
                        }
                    }

                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = mapDialogBuilder.create();
            dialog.show();
        }

        // The super result is returned even when the settings item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only fine location is re-checked, so a user who grants only coarse location still sees
        // the rationale.
        boolean granted = PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (granted) {
            enableMyLocation(true);
        } else {
            PermissionUtils.showRationaleSnack(getActivity(), getView(), getString(R.string.permission_location_required));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        if (mapView != null) {
            // Map state saved here is handed back to mapView.onCreate with the saved bundle in
            // onCreateView.
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws markers from the retained sounds list; on the first start the map is not ready
        // yet, so updateMarkers only logs a warning.
        updateMarkers();
        checkLocationPermission();
        TMAnalytics.setCurrentScreen("Map View");
    }

}
