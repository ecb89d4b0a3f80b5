/*
 * Shows the login fragment and keeps the user on this screen once logged in. Back and the up arrow
 * finish with RESULT_CANCELED only while no user is logged in. An optional showGuest extra,
 * default true, is handed to the fragment and then removed from the intent. Activity results go to
 * the fragment found by its tag, or to LoginManager when that fragment is absent.
 */
package com.zenvira.whitenoise.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.datacollection.MarketCoreActivity;

import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.LoginManager;

import gb.LoginFragment;

public class LoginActivity extends MarketCoreActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        this.setContentView(R.layout.fragment_layout);
        this.setTitle("Login");
        super.onCreate(savedInstanceState);

        // Setup action bar and add back button
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        boolean showGuest = true;
        Intent intent = this.getIntent();
        if(intent.hasExtra("showGuest"))
        {
            showGuest = intent.getBooleanExtra("showGuest", true);
            // The extra is removed after reading, so later reads of this intent object see the
            // default of true.
            intent.removeExtra("showGuest");
        }

        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setShowGuest(showGuest);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // onActivityResult looks the fragment up by the tag "LoginFragment", so the two strings
        // must match.
        transaction.replace(R.id.fragmentContainer, loginFragment, "LoginFragment");
        transaction.commit();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        TMAnalytics.setCurrentScreen("Login View");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is always consumed, so a logged-in user stays on this screen.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Only dismiss when not logged in
            if(!isLoggedIn())
            {
                setResult(RESULT_CANCELED);
                finish();
            }

            // Returning true consumes the key in both cases. When logged in, nothing else happens.
            return true;
        }
       return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        LoginFragment frag = (LoginFragment)getSupportFragmentManager()
                .findFragmentByTag("LoginFragment");

        // Results go to the fragment when it exists, otherwise straight to LoginManager.
        if(frag != null)
        {
            frag.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            LoginManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Exit the activity
                if(!isLoggedIn())
                {
                    setResult(RESULT_CANCELED);
                    finish();
                    return true;
                }
            }
        }

        // Any other item, and the up arrow while logged in, returns false without calling super.
        return false;
    }

    /**
     * Asks the LoginManager singleton on each call, so the answer reflects a login the fragment
     * has just completed.
     */
    public boolean isLoggedIn()
    {
        LoginManager account = LoginManager.getInstance(this);
        return account.isLoggedIn();
    }
}
