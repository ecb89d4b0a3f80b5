/*
 * Hosts a profile fragment for the user_id extra, which is null when absent, with an empty
 * action-bar title and an up arrow that finishes. The tab_id extra, default 0, is copied into the
 * fragment's arguments before the fragment is added.
 */
package com.zenvira.whitenoise.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import app.datacollection.MarketCoreActivity;

import com.zenvira.whitenoise.market.R;

import app.profile.ProfileFragment;

public class ProfileActivity extends MarketCoreActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        this.setContentView(R.layout.activity_fragment_template);

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        String user_id = null;
        if(intent.hasExtra("user_id"))
        {
            user_id = intent.getStringExtra("user_id");
        }

        // Setup action bar and add back button
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        ProfileFragment fragment =
                ProfileFragment.newInstance(user_id);
        // The tab asked for (R.id.tab_profile, tab_my_sounds or tab_edit_profile) goes to the fragment.
        fragment.getArguments().putInt("tab_id", intent.getIntExtra("tab_id", 0));

        // user_id reaches the fragment twice, through newInstance and through setUserId, and a
        // null id goes through both.
        fragment.setUserId(user_id);

        FragmentManager fragmentManager =
                getSupportFragmentManager();

        fragmentManager
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Exit the activity
                this.finish();

                return true;
            }
        }

        // Items other than the up arrow return false without calling super.
        return false;
    }
}
