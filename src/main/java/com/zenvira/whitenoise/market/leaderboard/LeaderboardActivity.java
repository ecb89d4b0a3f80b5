package com.zenvira.whitenoise.market.leaderboard;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.datacollection.MarketCoreActivity;

import com.zenvira.whitenoise.market.R;

import leaderboard.LeaderboardFragment;

/**
 * Hosts the user leaderboard (drawer item and the "users" link). The optional int extra "filter"
 * is handed to LeaderboardFragment unchanged.
 */
public class LeaderboardActivity extends MarketCoreActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before super.onCreate, as in the other host activities.
		setContentView(R.layout.activity_fragment_template);
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.leaderboard_title);
		}

		// A recreated activity keeps the fragment the FragmentManager restores.
		if (savedInstanceState == null) {
			int filter = getIntent().getIntExtra("filter", 0);
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.fragmentContainer, LeaderboardFragment.newInstance(filter))
					.commit();
		}
	}
}
