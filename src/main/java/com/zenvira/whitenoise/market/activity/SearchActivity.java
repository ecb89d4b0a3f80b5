/*
 * Runs the search screen: onCreate builds a SearchView, sets the title and places a SearchFragment
 * in the fragment container, using intent extras to pick either a text search or a "similar
 * sounds" view. onCreateOptionsMenu later attaches that same SearchView to the menu's search item
 * and sends each submitted query to the fragment. The two fields are shared by these steps, so the
 * menu depends on onCreate having run first. The banner ad is hidden while the search field has
 * focus and shown again 200 ms after it loses focus.
 */
package com.zenvira.whitenoise.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.whitenoise.market.R;

import app.datacollection.MarketCoreActivity;
import app.sounds.SearchFragment;

/**
 * Hosts a SearchFragment under a search view. An initial query can come from the "search_query"
 * intent extra; "recommend_uid"/"recommend_title" show sounds similar to that sound instead.
 */
public class SearchActivity extends MarketCoreActivity {


    /**
     * Assigned in onCreate; the submit listener checks for null before forwarding a query.
     */
    private SearchFragment searchFragment = null;

	/**
	 * Created in onCreate; when it is still null, onCreateOptionsMenu falls back to the default
	 * menu.
	 */
	private SearchView searchView;


	/**
	 * Does nothing if the current layout has no ad container.
	 */
	private void hideAd() {
		ViewGroup adContainer = findViewById(R.id.adContainer);
		if (adContainer != null) {
			adContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Like hideAd, does nothing when the layout has no ad container.
	 */
	private void showAd() {
		ViewGroup adContainer = findViewById(R.id.adContainer);
		if (adContainer != null) {
			adContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Null is treated as empty, so "rain" gives "Search: rain", and both null and "" give
	 * "Search".
	 */
	private void updateTitle(String query) {

		String subTitle;
		if (query == null) {
			query = "";
		}
		if (query.length() > 0) {
			subTitle = "Search: " + query;
		} else {
			subTitle = "Search";
		}

		setTitle(subTitle);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_fragment_template);

		setTheme(R.style.Theme_AppCompat);

        super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		// Stays as the activity itself when there is no action bar; otherwise the SearchView is
		// built with the action bar's themed context.
		Context themedContext = this;
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			themedContext = actionBar.getThemedContext();
		}

		searchView = new SearchView(themedContext);

		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					// While focused, the keyboard's action key is set to search.
					searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
					if (shouldShowBannerAd()) {
						hideAd();
					}
				} else {
					if (shouldShowBannerAd()) {
						// When the ad is on, it is restored only after a 200 ms delay rather than
						// at the moment focus is lost.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								showAd();
							}
						}, 200L);
					}
					// Losing focus also closes the soft keyboard.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});

		String query = null;
		Intent intent = getIntent();
		if (intent.hasExtra("search_query")) {
			query = intent.getStringExtra("search_query");
		}
		String recommendUid = intent.getStringExtra("recommend_uid");
		// A missing or empty recommend_uid means a normal search.
		boolean recommend = recommendUid != null && recommendUid.length() > 0;

		// A given query such as "rain", or a recommend request, opens with the search view
		// collapsed; with neither, it opens expanded and focused so the user can type at once.
		if (recommend || (query != null && query.length() > 0)) {
			searchView.setIconified(true);
			searchView.clearFocus();
		} else {
			searchView.setIconified(false);
			searchView.requestFocusFromTouch();
		}

		updateTitle(query);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The fragment gets the same query, possibly null, that set the title.
		// A "similar sounds" request (recommend_uid/recommend_title) opens the fragment in recommend mode.
		searchFragment = recommend ? SearchFragment.newRecommendInstance(recommendUid, intent.getStringExtra("recommend_title")) : SearchFragment.newSearchInstance(query);
		transaction.replace(R.id.fragmentContainer, searchFragment, "SearchFragment");
		// There is no saved-state check, so each onCreate replaces any restored fragment with a
		// new one.
		transaction.commitAllowingStateLoss();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Both an action bar and the SearchView from onCreate are required; otherwise only the
		// default menu is built.
		if (getSupportActionBar() != null && searchView != null) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.search, menu);

			final MenuItem menuItem = menu.findItem(R.id.searchItem);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {

					updateTitle(query);

					if (searchFragment != null) {
						searchFragment.search(query);
					}

					// As soon as the search hits the screen close & hide it
					searchView.clearFocus();
					// After a submit, the search view and its menu item are collapsed and the
					// keyboard is hidden.
					searchView.onActionViewCollapsed();
					MenuItemCompat.collapseActionView(menuItem);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

					// Returning true tells SearchView that the submit was handled here.
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Typing has no effect; searches run only on submit.
					return true;
				}
			});

			// Attaching the instance built in onCreate keeps its focus listener working inside the
			// menu.
			MenuItemCompat.setActionView(menuItem, searchView);
			return true;
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		switch(itemId) {
			case android.R.id.home:
				// Only the home (up) button is handled, and it closes the screen; other items
				// return false.
				finish();
				return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		TMAnalytics.setCurrentScreen("Search");
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
