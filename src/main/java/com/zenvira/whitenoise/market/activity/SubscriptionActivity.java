/*
 * Hosts a SubscriptionFragment and passes activity results on to it. The fragment is added under a
 * fixed tag, and the same tag is used to find it again when a result arrives.
 */
package com.zenvira.whitenoise.market.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvira.whitenoise.market.R;

import app.datacollection.MarketCoreActivity;
import subscription.SubscriptionFragment;

public class SubscriptionActivity extends MarketCoreActivity {

    /**
     * Returns null before the fragment is added; a fragment found under this tag is cast to
     * SubscriptionFragment.
     */
    private SubscriptionFragment getSubscriptionFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("SubscriptionFragment");
        if (fragment != null) {
            return (SubscriptionFragment)fragment;
        }

        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The activity handles the result first, then the fragment receives it if it is present.
        super.onActivityResult(requestCode, resultCode, data);
        SubscriptionFragment fragment = getSubscriptionFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_fragment_template);

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title comes from a string resource and is set only when an action bar exists.
            actionBar.setTitle(R.string.subscription);
        }

        // The tag must match the lookup in getSubscriptionFragment, or activity results will not
        // reach the fragment. A recreated screen keeps the fragment restored from its saved state.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
            .replace(R.id.fragmentContainer, new SubscriptionFragment(), "SubscriptionFragment")
            .commit();
        }
    }
}
