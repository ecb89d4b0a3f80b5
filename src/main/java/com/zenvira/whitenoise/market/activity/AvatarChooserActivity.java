/*
 * Hosts the avatar picker in a single-fragment screen. After the layout is set and the base
 * activity is initialised, it shows an up arrow titled with the avatars string and swaps a new
 * AvatarPickerFragment into the fragment container.
 */
package com.zenvira.whitenoise.market.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import app.datacollection.MarketCoreActivity;

import com.zenvira.whitenoise.market.R;

import app.avatar.AvatarPickerFragment;

public class AvatarChooserActivity extends MarketCoreActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_fragment_template);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.avatars);
        }

        AvatarPickerFragment fragment =
                AvatarPickerFragment.newInstance();

        FragmentManager fragmentManager =
                getSupportFragmentManager();

        // replace removes whatever the container already holds, including a fragment the manager
        // restored after recreation, so only the new picker remains.
        fragmentManager
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }
}
