package com.zenvira.whitenoise.market.map;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import app.datacollection.MarketCoreActivity;
import app.map.MapFragment;

import com.zenvira.whitenoise.market.R;

/**
 * Hosts the map of geotagged sounds. The intent's extras ("lat", "lng") become the fragment's
 * arguments, so the map starts at that place.
 */
public class MapActivity extends MarketCoreActivity {

    private void showMap(Bundle args) {
        MapFragment fragment = new MapFragment();
        fragment.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .replace(R.id.fragmentContainer, fragment, "MapFragment")
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fragment_template);

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Map");
        }

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            showMap(getIntent().getExtras());
        }
    }

    /**
     * The map is started with SINGLE_TOP: a new location for the open map starts it over there.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("lat") && extras.containsKey("lng")) {
            showMap(extras);
        }
    }
}
