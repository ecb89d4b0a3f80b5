/*
 * Shows the badge list in a single-fragment screen, taking the action-bar title and an earned
 * value from the starting intent's extras. A missing or empty title falls back to the badges
 * string, and a missing earned value becomes an empty string before it reaches
 * BadgeFragment.newInstance.
 */
package com.zenvira.whitenoise.market.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import app.datacollection.MarketCoreActivity;

import com.zenvira.whitenoise.market.R;

import gb.BadgeFragment;

public class BadgeActivity extends MarketCoreActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_fragment_template);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        // Null and "" both count as no title, so a caller that passes an empty title still gets
        // the default badges title.
        if(title == null || title.length() == 0)
        {
            title = getString(R.string.badges);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }

        String earned = intent.getStringExtra("earned");
        // Only null is replaced, and an empty earned string is passed on as given, so the fragment
        // never receives null here.
        if(earned == null)
        {
            earned = "";
        }

        BadgeFragment fragment =
                BadgeFragment.newInstance(earned);

        FragmentManager fragmentManager =
                getSupportFragmentManager();

        fragmentManager
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }
}
