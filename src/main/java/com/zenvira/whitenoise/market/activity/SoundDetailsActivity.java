/*
 * Opens the details screen for the sound named by the "soundId" extra, passing it and the
 * "forceRefresh" flag to a SoundDetailsFragment that fills the container. The up button closes the
 * screen.
 */
package com.zenvira.whitenoise.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvira.whitenoise.market.R;

import app.datacollection.MarketCoreActivity;
import app.market.adapter.SoundDetailsFragment;

public class SoundDetailsActivity extends MarketCoreActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_fragment_template);

        super.onCreate(savedInstanceState);

		setTitle("Sound Detail");

		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		Intent intent = getIntent();
		String soundId = intent.getStringExtra("soundId");
		// The flag defaults to false when the extra is missing.
		boolean forceRefresh = intent.getBooleanExtra("forceRefresh", false);

		FragmentManager fm = getSupportFragmentManager();
		// The tag check stops a second fragment from being added when a restored one already
		// exists.
		if (fm.findFragmentByTag("SoundDetailsFragment") == null) {
			FragmentTransaction transaction = fm.beginTransaction();
			Fragment fragment = SoundDetailsFragment.newInstance(soundId, forceRefresh);
			Bundle args = fragment.getArguments();
			if (args == null) {
				args = new Bundle();
			}

			args.putAll(getIntent().getExtras());
			transaction.replace(R.id.fragmentContainer, fragment, "SoundDetailsFragment");
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return false;
	}
}
