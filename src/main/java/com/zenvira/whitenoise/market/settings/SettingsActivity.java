package com.zenvira.whitenoise.market.settings;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.datacollection.MarketCoreActivity;
import app.settings.SettingsFragment;
import app.settings.UserSettingsFragment;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.ProfileData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the app settings (SettingsFragment). With the extra "startTab" set to R.id.tabProfile it
 * shows the account settings instead (UserSettingsFragment), built from the "Settings" array of
 * the signed-in user's profile data. The result is always RESULT_OK, so a caller that started this
 * screen for request 9000 refreshes the profile it shows.
 */
public class SettingsActivity extends MarketCoreActivity {

    private static final String TAG = "SettingsActivity";

    /**
     * The "Settings" array of the session's profile data, or null when it has not been loaded.
     */
    private static JSONArray getProfileSettings(ProfileData session) {
        if (session == null) {
            return null;
        }
        JSONObject data = session.getData();
        return data != null ? data.optJSONArray("Settings") : null;
    }

    private void showFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Shows the server's settings. When the session has not loaded its profile data yet, the
     * profile is refreshed first and the settings are shown once it arrives.
     */
    private void showUserSettings() {
        LoginManager loginManager = LoginManager.getInstance(this);
        ProfileData session = loginManager.getSession();
        JSONArray settings = getProfileSettings(session);
        if (settings != null || session == null) {
            showFragment(UserSettingsFragment.newInstance(settings != null ? settings : new JSONArray()));
            return;
        }

        Log.d(TAG, "Profile settings not loaded yet, refreshing the profile.");
        loginManager.refreshProfile(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            JSONArray refreshed = getProfileSettings(LoginManager.getInstance(this).getSession());
            showFragment(UserSettingsFragment.newInstance(refreshed != null ? refreshed : new JSONArray()));
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fragment_template);

        super.onCreate(savedInstanceState);

        boolean profileTab = getIntent().getIntExtra("startTab", 0) == R.id.tabProfile;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (profileTab) {
                actionBar.setTitle(R.string.edit_profile);
            } else {
                actionBar.setTitle("Settings");
            }
        }

        // The caller refreshes its profile view on RESULT_OK (request 9000).
        setResult(RESULT_OK);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState != null) {
            return;
        }

        if (profileTab) {
            showUserSettings();
        } else {
            showFragment(new SettingsFragment());
        }
    }
}
