/*
 * Hosts the profile editor, seeded with the current account's user JSON, and reports back through
 * the fragment's listener. A save finishes with RESULT_OK. A cancel from the fragment, or the up
 * arrow, finishes with RESULT_CANCELED.
 */
package com.zenvira.whitenoise.market.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import app.datacollection.MarketCoreActivity;

import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.LoginManager;

import gb.ProfileEditFragment;

public class ProfileEditActivity extends MarketCoreActivity implements ProfileEditFragment.Listener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        this.setContentView(R.layout.activity_fragment_template);

        super.onCreate(savedInstanceState);

        // Setup action bar and add back button
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.edit_profile);
        }

        LoginManager account = LoginManager.getInstance(this);
        ProfileEditFragment fragment =
                ProfileEditFragment.newInstance(account.getUserJson());

        // This activity receives the fragment's save and cancel callbacks and turns them into its
        // result.
        fragment.setListener(this);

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
            // RESULT_CANCELED, the same code as onProfileCancelled.
            case android.R.id.home:
            {
                // Exit the activity
                this.setResult(RESULT_CANCELED);
                this.finish();

                return true;
            }
        }

        // Items other than the up arrow return false without calling super.
        return false;
    }

    @Override
    public void onProfileSaved()
    {
        // RESULT_OK is the only result that signals a saved profile. A plain back press never
        // calls setResult and so also yields RESULT_CANCELED.
        this.setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onProfileCancelled()
    {
        this.setResult(RESULT_CANCELED);
        finish();
    }
}
