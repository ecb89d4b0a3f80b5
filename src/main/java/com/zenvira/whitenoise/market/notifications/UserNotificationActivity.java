package com.zenvira.whitenoise.market.notifications;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import app.datacollection.MarketCoreActivity;
import app.notification.UserNotificationFragment;

import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.whitenoise.market.R;

/**
 * Hosts the signed-in user's notification list (drawer item "Notifications"). The up button
 * finishes, through MarketCoreActivity.
 */
public class UserNotificationActivity extends MarketCoreActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before super.onCreate, as in the other host activities.
		setContentView(R.layout.activity_fragment_template);
		super.onCreate(savedInstanceState);

		setTitle(R.string.title_notifications);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// After a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.fragmentContainer, new UserNotificationFragment(), "UserNotificationFragment")
					.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		TMAnalytics.setCurrentScreen("Notifications");
	}
}
