/*
 * Shows a TransfersFragment in the container. The title and the options menu depend on whether
 * LoginManager reports a logged-in user. From the menu, a user can open Uploads or go back with
 * the up button, and certain results from a launched screen close this one.
 */
package com.zenvira.whitenoise.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.LoginManager;

import app.datacollection.MarketCoreActivity;
import app.transfers.TransfersFragment;
import uploads.Uploads;

public class TransfersActivity extends MarketCoreActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            // Only request code 1000 with result code 5 or 6 closes this screen; every other
            // combination leaves it open.
            case 1000: {
                switch(resultCode) {
                    case 5:
                    case 6: {
                        finish();
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.fragment_layout);

        super.onCreate(savedInstanceState);

        LoginManager account = LoginManager.getInstance(this);

        // The login state is read once at creation, so the title does not change if the user logs
        // in or out while the screen is open.
        String title = account.isLoggedIn() ? "Transfers" : "Downloads";

        setTitle(title);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A recreated screen keeps the fragment restored from its saved state.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            trans.replace(R.id.fragmentContainer, new TransfersFragment(), "TransfersFragment");
            trans.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LoginManager account = LoginManager.getInstance(this);
        // The menu holding the uploads item is inflated only for a logged-in user; otherwise the
        // default menu is used.
        if (account.isLoggedIn()) {
            getMenuInflater().inflate(R.menu.downloads_menu, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The order of the cases has no effect; unmatched items break out and return false.
            default: break;
            case R.id.uploadsItem: {
                Uploads.open(this);
                return true;
            }
            case android.R.id.home: {
                finish();
                return true;
            }
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is reported as "Downloads" even when the title reads "Transfers".
        TMAnalytics.setCurrentScreen("Downloads");
    }
}
