/*
 * Runs the market's home screen: a toolbar with an avatar, a side drawer, a bottom navigation bar
 * and a frame that holds one content fragment at a time. Taps in the bottom bar, the drawer, the
 * account popup, local broadcasts and a postcard result all end in handleNavigation, which either
 * swaps the fragment through showFragmentFor or starts another screen or dialog. Launch data is
 * read in handleStartup, on app launch and foreground, and in onNewIntent: a deep link is tried
 * first, then a push payload, and each clears what it consumed from the intent so it isn't handled
 * twice. Login events, drawer opening and onStart all refresh the drawer header through
 * updateNavHeader. Drawer taps made while the drawer is open are parked in pendingNavId and
 * dispatched once it has closed.
 */
package com.zenvira.whitenoise.market;

import app.category.CategoryListFragment;

import app.chatter.ChatterFragment;

import app.market.LoginFeedback;

import app.market.MarketUtils;

import app.market.SoundListStore;

import app.market.adapter.SoundCollectionFragment;

import app.marketdata.MarketJsonParser;

import app.notification.PushNotificationHelper;

import app.datacollection.MarketCoreActivity;

import ads.mediation.AdController;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zenvira.library.AppRater;
import com.zenvira.library.Log;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.BottomNavigationViewBehavior;
import com.zenvira.library.views.PostCardActivity;
import com.zenvira.whitenoise.market.WebClient.MarketClient;
import com.zenvira.whitenoise.market.WebClient.MarketFlags;
import com.zenvira.whitenoise.market.WebClient.MyAvatarView;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.ProfileData;
import com.zenvira.whitenoise.market.WebClient.SubscriptionManager;
import com.zenvira.whitenoise.market.leaderboard.LeaderboardActivity;
import com.zenvira.whitenoise.market.notifications.UserNotificationActivity;
import com.zenvira.whitenoise.market.activity.SearchActivity;
import com.zenvira.whitenoise.market.settings.SettingsActivity;
import com.zenvira.whitenoise.market.activity.TransfersActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends MarketCoreActivity implements LoginManager.LoginListener {

	private final static String TAG = "MainActivity";
	/**
	 * Fragment last placed in the main frame by showFragmentFor; stays null until a tab is first
	 * shown, which lets a reselect of the current bottom item still load content.
	 */
	private Fragment currentFragment;
	private NavigationBarView.OnItemSelectedListener bottomNavListener;
	private NavigationView.OnNavigationItemSelectedListener drawerNavListener;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private IntentReceiver intentReceiver;
	/**
	 * Held in a field so the image loader's target stays strongly reachable until the postcard
	 * bitmap arrives; Picasso keeps only a weak reference to targets.
	 */
	private Target postcardTarget;
	/**
	 * Set by handleStartup from the rater and by showRemoteNotice when it shows a dialog; cleared
	 * in onAppBackground so each foreground session starts at false.
	 */
	private boolean rateShown = false;
	/**
	 * Drawer item id waiting for the drawer to finish closing; 0 means nothing is pending.
	 */
	private int pendingNavId = 0;

	/**
	 * Opens the first entry of a results payload: with a non-empty title it becomes a postcard,
	 * otherwise the sound details screen opens by its resolved uid; a null payload or empty
	 * results do nothing.
	 */
	private void openSoundFromJson(JSONObject json, String title) {
		if (json != null) {
			JSONArray array = MarketJsonParser.getJSONArrayFromResults(json);
			json = MarketJsonParser.getJSONObjectFromArray(array, 0);
			if (json != null) {
				if (title != null && title.length() > 0) {
					showPostcard(json, title);
				} else {
					MarketUtils.showSoundDetails(this, MarketJsonParser.getResolvedUid(json), true);
				}
			}
		}
	}

	/**
	 * Syncs both navigation views to navId without firing their listeners, which would otherwise
	 * call handleNavigation again and loop.
	 */
	private void selectNavItem(int navId) {
		NavigationView navView = findViewById(R.id.nav_view);
		// detach the listener so checking the item doesn't trigger a navigation
		navView.setNavigationItemSelectedListener(null);
		MenuItem item = navView.getMenu().findItem(navId);
		if (item != null) {
			if (!item.isChecked()) {
				navView.setCheckedItem(navId);
			}
		}
		navView.setNavigationItemSelectedListener(drawerNavListener);

		BottomNavigationView bottomNavView = findViewById(R.id.navigation_view);
		bottomNavView.setOnNavigationItemSelectedListener(null);
		item = bottomNavView.getMenu().findItem(navId);
		// An id the bottom bar doesn't contain is turned into 0 so the "none" color lists are used
		// and no bottom item looks selected while, for example, a drawer-only screen is shown.
		if (item == null) {
			navId = 0;
		}
		if (navId == 0) {
			bottomNavView.setItemIconTintList(ContextCompat.getColorStateList(this, R.color.bottom_nav_icon_colors_none));
			bottomNavView.setItemTextColor(ContextCompat.getColorStateList(this, R.color.bottom_nav_text_colors_none));
		} else {
			bottomNavView.setItemIconTintList(ContextCompat.getColorStateList(this, R.color.bottom_nav_icon_colors));
			bottomNavView.setItemTextColor(ContextCompat.getColorStateList(this, R.color.bottom_nav_text_colors));
			if (bottomNavView.getSelectedItemId() != navId) {
				bottomNavView.setSelectedItemId(navId);
			}
		}
		bottomNavView.setOnItemSelectedListener(bottomNavListener);
	}

	/**
	 * Only the postcard result in onActivityResult calls this, with toasts off, so that path goes
	 * straight to the details screen. With toasts on and a title, the object returned by
	 * fetchSound is opened at once when non-null, and the callback opens the response again on
	 * success or shows an error dialog on failure.
	 */
	private void openSoundById(final String soundId, boolean enableToastMessages, final String title) {
		if (enableToastMessages && title != null && title.length() > 0) {
			JSONObject fetchObject = MarketClient.getInstance(this).fetchSound(soundId, new MarketClient.ResponseCallback() {
				@Override
				public void onSuccess(JSONObject response) {
					Log.d(TAG, "Successfully retrieved sound with id: " + soundId);
					openSoundFromJson(response, title);
				}

				@Override
				public void onError(MarketClient.ApiException exception) {
					Log.e(TAG, "Failed to retrieve sound with error: " + exception.getErrorMessage());
					MarketUtils.showErrorDialog(MainActivity.this, exception.getCode(), exception.getErrorMessage());
				}
			}, 86400);
			openSoundFromJson(fetchObject, title);
		} else {
			MarketUtils.showSoundDetails(this, soundId, false);
		}
	}

	/**
	 * Reads and sets a stored flag: the first call on a fresh install returns true and marks the
	 * app as run, so later calls return false.
	 */
	private boolean isFirstRun() {
		PreferenceStore store = PreferenceStore.defaultStore(this);
		boolean value = store.getBool("PROPERTY_APP_RUN_BEFORE", false);
		if (value) {
			return false;
		}
		store.putBool("PROPERTY_APP_RUN_BEFORE", true);
		return true;
	}

	/**
	 * Tries the market's own link parser first, then local "login" and "debug" hosts; returns true
	 * only when something handled the link, which makes handleIntent skip push handling.
	 */
	private boolean handleDeepLink(Intent intent) {
		Uri uri = intent.getData();
		// Cleared before parsing so handleStartup or onNewIntent seeing the same intent later
		// finds no data and returns false.
		intent.setData(null);   // clear intent so we don't process again.

		if (uri == null) {
			return false;
		}

		// first try and handle the deep link via market link parsing
		boolean launched = MarketUtils.handleIntentUri(this, uri.toString(), intent.getExtras());

		// check for debug and login overrides
		if (!launched) {
			// Index 0 is the host and index 1 the path, so a link with host "debug" and path
			// "rate" marks the rater ready and records a forced event.
			String[] segments = MarketUtils.parseUriSegments(uri);
			String host = segments[0];
			String path = segments[1];

			// handle login link
			if (host.equalsIgnoreCase("login")) {
				LoginManager manager = LoginManager.getInstance(this);
				manager.logout();
				MarketUtils.showLogin(this, false);
				launched = true;
			}
			// handle debug overrides
			else if (host.equalsIgnoreCase("debug")) {
				if (path.equalsIgnoreCase("gdpr")) {
					// show the gdpr consent dialog
					AdController controller = AppContext.getAdController();
					controller.showConsentDialog(this, true);
				} else if (path.equalsIgnoreCase("rate")) {
					AppRater rater = AppRater.sharedInstance(this);
					rater.setReadyToRate();
					rater.recordEvent(this, true);
				}
				// Any debug host counts as handled, even with an unknown path.
				launched = true;
			}
		}

		if (launched) {
			Log.d(TAG, "Market launched from: " + uri.toString());
			String scheme = uri.getScheme();
			// A scheme containing "http" matches both http and https, logged as a "web" launch;
			// custom schemes are logged as "url".
			if (scheme != null && scheme.contains("http")) {
				TMAnalytics.logEvent("launch", "web", uri.toString());
			} else {
				TMAnalytics.logEvent("launch", "url", uri.toString());
			}
		}
		return launched;
	}

	/**
	 * Central dispatcher for every navigation id; returns true when the id was handled, which the
	 * menu listeners pass back so the framework marks the item selected. Unknown ids and the map
	 * without billing callbacks return false.
	 */
	private boolean handleNavigation(int navId, Bundle bundle) {
		if (navId == R.id.nav_profile) {
			LoginManager manager = LoginManager.getInstance(this);
			if (manager.isLoggedIn()) {
				// guests get a prompt to sign in instead of the profile
				if (manager.isGuest()) {
					AlertDialog dialog = new AlertDialog.Builder(this)
							.setTitle(R.string.alert_signout_title)
							.setMessage(R.string.alert_signout_message)
							.setPositiveButton(R.string.button_sign_in, this::onAccountDialogPositive).setNegativeButton(R.string.button_ok, null)
							.create();
					dialog.show();
				} else {
					MarketUtils.showMyProfileTab(this, R.id.tab_profile);
				}
			}
		} else if (navId == R.id.nav_edit_profile || navId == R.id.nav_my_profile) {
			// The my-profile item opens the my-sounds tab, the edit item opens the edit-profile
			// tab.
			MarketUtils.showMyProfileTab(this, navId == R.id.nav_my_profile ? R.id.tab_my_sounds : R.id.tab_edit_profile);
		} else if (navId == R.id.nav_featured) {
			// Fragment tabs share one sequence: sync both navigation views, replace the fragment,
			// then bring back a bottom bar hidden by scrolling.
			selectNavItem(navId);
			showFragmentFor(navId, bundle);
			resetBottomNavPosition();
		} else if (navId == R.id.nav_recent) {
			selectNavItem(navId);
			showFragmentFor(navId, bundle);
			resetBottomNavPosition();
		} else if (navId == R.id.nav_category) {
			selectNavItem(navId);
			showFragmentFor(navId, bundle);
			resetBottomNavPosition();
		} else if (navId == R.id.nav_chatter) {
			selectNavItem(navId);
			showFragmentFor(navId, bundle);
			resetBottomNavPosition();
		} else if (navId == R.id.nav_leaderboard) {
			startActivity(new Intent(this, LeaderboardActivity.class));
		} else if (navId == R.id.nav_map) {
			BillingBridge.BillingCallbacks callbacks = BillingBridge.getCallbacks();
			if (callbacks != null) {
				return callbacks.launchMapActivity(bundle);
			}
			return false;
		} else if (navId == R.id.nav_search) {
			startActivity(new Intent(this, SearchActivity.class));
		} else if (navId == R.id.nav_transfer) {
			Intent intent = new Intent(this, TransfersActivity.class);
			startActivity(intent);
		} else if (navId == R.id.nav_notification) {
			Intent notificationIntent = new Intent(this, UserNotificationActivity.class);
			startActivity(notificationIntent);
		} else if (navId == R.id.nav_blog) {
			Utils.openURL(this, "https://www.vendor.example/blog/", true, MarketUtils.getMarketUrl(), MarketUtils.getMarketAgent(this));
		} else if (navId == R.id.nav_subscription) {
			MarketUtils.showSubscription(this);
		} else if (navId == R.id.nav_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} else if (navId == R.id.nav_share) {
			MarketUtils.shareMarket(this);
		} else if (navId == R.id.nav_sign_in && !LoginManager.getInstance(this).isServerSession()) {
			LoginManager manager = LoginManager.getInstance(this);
			MarketUtils.showLogin(this, !manager.isLoggedIn() || !manager.isGuest());
		} else if (navId == R.id.nav_logout || navId == R.id.nav_sign_in) {
			// A member's sign-in item reads "Log out" (updateNavHeader).
			LoginManager manager = LoginManager.getInstance(this);
			manager.logout();
			updateNavHeader();
		} else if (navId == R.id.option_manage_account) {
			MarketUtils.showEditProfile(this);
		} else if (navId == R.id.nav_favorites) {
			LoginManager manager = LoginManager.getInstance(this);
			if (manager.isLoggedIn()) {
				AlertDialog dlg = new AlertDialog.Builder(this)
						.setTitle(R.string.favorites_title)
						.setMessage(manager.isGuest() ? R.string.favorites_guest_message : R.string.favorites_user_message)
						.setPositiveButton(R.string.button_ok, null)
						.create();
				dlg.show();
			}
		} else if (navId == R.id.nav_badges) {
			LoginManager manager = LoginManager.getInstance(this);
			if (manager.isLoggedIn()) {
				if (manager.isGuest()) {
					AlertDialog dlg = new AlertDialog.Builder(this)
							.setTitle(R.string.trophies_title)
							.setMessage(R.string.trophies_message_guest)
							.setPositiveButton(R.string.button_ok, null)
							.create();
					dlg.show();
				} else {
					// Returns false after opening badges, so the drawer item is not left checked.
					MarketUtils.showBadges(this, manager.getUserJson());
					return false;
				}
			}
		} else {
			Log.w(TAG, "Selected unknown navigation item: " + navId);
			return false;
		}
		return true;
	}

	/**
	 * Packs the ad unit ids and banner settings into a bundle for the shared ad controller and
	 * sets the preferred mediation provider before initialize reads them.
	 */
	private void initAds() {
		// initialize ads...handle if advertising needs an appkey for init.
		AdController controller = AppContext.getAdController();
		if (controller != null) {
			Bundle initBundle = new Bundle();
			initBundle.putString("banner_type", "adaptive");
			initBundle.putString("max_banner_id", getString(R.string.applovin_banner_id));
			initBundle.putString("max_interstitial_id", getString(R.string.applovin_interstitial_id));
			initBundle.putString("admob_native_id", getString(R.string.admob_native_id));
			initBundle.putString("admob_interstitial_id", getString(R.string.admob_interstitial_id));
			initBundle.putString("app_banner_upgrade_url", Utils.getAppUpgradeUrl(this));
			initBundle.putInt("app_banner_default_resource_id", R.drawable.app_upgrade_250x250);
			initBundle.putBoolean("app_auto_consent", true);
			controller.setPreferredProvider(AdController.MediationProvider.ADMOB);
			controller.initialize(this, initBundle);
		} else {
			Log.w(TAG, "AdController is not configured in AppContext...configure a shared instance in MarketApp.");
		}
	}

	/**
	 * Reports false when no billing callbacks are registered, which hides the map item and makes
	 * location broadcasts do nothing.
	 */
	private boolean isGooglePlayAvailable() {
		BillingBridge.BillingCallbacks callbacks = BillingBridge.getCallbacks();
		if (callbacks != null) {
			return callbacks.isGooglePlayAvailable();
		}
		return false;
	}

	private void onAccountDialogPositive(DialogInterface dialog, int which) {
		MarketUtils.showLogin(this, false);
	}

	/**
	 * Signed-out users and guests go to login; for a guest the flag passed is false, for a
	 * signed-out user true. Members open their own profile.
	 */
	private void onAvatarClicked(View v) {
		LoginManager manager = LoginManager.getInstance(this);
		if (!manager.isLoggedIn() || manager.isGuest()) {
			MarketUtils.showLogin(this, !manager.isLoggedIn() || !manager.isGuest());
		} else {
			MarketUtils.showMyProfile(this);
		}
	}

	private void onRenewSubscriptionClicked(DialogInterface dialog, int which) {
		MarketUtils.showSubscription(this);
	}

	/**
	 * Runs once the login manager is ready and only when the session has unacknowledged changes. A
	 * subscription that has just lapsed takes precedence over a reward message, and is skipped
	 * while hasPlaybackComplete is true.
	 */
	private void showRemoteNotice(LoginManager manager, boolean hasPlaybackComplete) {
		ProfileData data = manager.getSession();
		if (data != null && data.hasChanges()) {
			if (data.hasSubscriberChange() && !data.isSubscriber() && !hasPlaybackComplete) {
				// subscription has expired..need to purchase again.
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.alert_subscription_expired_title)
						.setMessage(R.string.alert_subscription_expired_message)
						.setPositiveButton(R.string.button_warning_continue, this::onRenewSubscriptionClicked)
						.setNegativeButton(R.string.button_purchase_cancel, null)
						.setCancelable(false)
						.create();
				dialog.show();
				rateShown = true;
			} else {
				// check for a reward
				String reward = data.getRewardMessage();
				if (reward != null && reward.length() > 0) {
					AlertDialog dialog = new AlertDialog.Builder(this)
							.setTitle(R.string.alert_global_message_title)
							.setMessage(reward)
							.setPositiveButton(R.string.button_ok, null)
							.setCancelable(false)
							.create();
					dialog.show();
					rateShown = true;
				}
			}
			// Clearing the changes means the same notice is not shown on the next check; the
			// header is refreshed so the subscription item follows the new state.
			data.clearChanges();
			updateNavHeader();
		}
	}

	/**
	 * Defers the notice until the login manager reports ready; used as the renewal callback in
	 * refreshProfile, which supplies the boolean.
	 */
	private void scheduleNoticeCheck(boolean hasPlaybackComplete) {
		LoginManager manager = LoginManager.getInstance(this);
		manager.whenReady(() -> showRemoteNotice(manager, hasPlaybackComplete));
	}

	private boolean onPopupItemSelected(MenuItem item) {
		return handleNavigation(item.getItemId(), null);
	}

	private void onSignInClicked(View v) {
		handleNavigation(R.id.nav_sign_in, null);
	}

	private void onOpenSettingsClicked(DialogInterface dialog, int which) {
		// open the settings screen
		handleNavigation(R.id.nav_settings, null);
	}

	private void onLoginPromptPositive(DialogInterface dialog, int which) {
		MarketUtils.showLogin(this, false);
	}

	/**
	 * Members get the member menu and everyone else the guest menu; both feed their item ids to
	 * handleNavigation.
	 */
	private void showAccountPopup(View v) {
		LoginManager loginManager = LoginManager.getInstance(this);
		PopupMenu popup = new PopupMenu(this, v);
		popup.inflate(loginManager.isLoggedIn() ? R.menu.popup_member_menu : R.menu.popup_guest_menu);
		popup.setOnMenuItemClickListener(this::onPopupItemSelected);
		popup.show();
	}

	/**
	 * Opens the URL stored in the view's tag bundle and remembers it, so setupViews draws the link
	 * gray on later launches; the text turns gray right away too.
	 */
	private static void openFooterLink(View view) {
		Object tagData = view.getTag();
		if (tagData instanceof Bundle) {
			Bundle bundle = (Bundle) tagData;
			String url = bundle.getString("footer.link", "");
			if (url != null && url.length() > 0) {
				Utils.openURL(view.getContext(), url);
				PreferenceStore store = PreferenceStore.defaultStore(view.getContext());
				store.putString("footerLastUrl", url);
				if (view instanceof TextView) {
					((TextView) view).setTextColor(Color.GRAY);
				}
			}
		}
	}

	private boolean onNavItemSelected(MenuItem item) {
		return handleNavigation(item.getItemId(), null);
	}

	/**
	 * When the drawer is open the navigation waits for it to close, so the new screen is not built
	 * while the drawer is still animating.
	 */
	private boolean onDrawerNavItemSelected(MenuItem item) {
		// check if drawer is open and close it first
		DrawerLayout layout = findViewById(R.id.main_drawer_layout);
		if (layout.isDrawerOpen(GravityCompat.START)) {
			// While this branch runs, the id is parked and the navigation is deferred. The
			// toggle's onDrawerClosed override dispatches it once pendingNavId is non-zero.
			pendingNavId = item.getItemId();
			layout.closeDrawer(GravityCompat.START);
			return true;
		}
		return handleNavigation(item.getItemId(), null);
	}

	/**
	 * A reselect reloads only when no fragment has been shown yet; otherwise reselecting the
	 * current tab does nothing.
	 */
	private void onNavItemReselected(MenuItem item) {
		if (currentFragment == null) {
			handleNavigation(item.getItemId(), null);
		}
	}

	/**
	 * With the drawer indicator turned off by setDrawerEnabled(false), the toolbar button acts as
	 * back.
	 */
	private void onNavigationButtonClick(View view) {
		if (!drawerToggle.isDrawerIndicatorEnabled()) {
			// go back.
			onBackPressed();
		}
	}

	/**
	 * Builds the fragment, title and analytics name for the four tab ids; featured and recent both
	 * use SoundCollectionFragment with a different tag value and share one fragment tag. Any other
	 * id only logs a warning.
	 */
	private void showFragmentFor(int navId, Bundle bundle) {
		// reset the category list before it gets replaced
		if (currentFragment != null && currentFragment instanceof CategoryListFragment) {
			CategoryListFragment fragment = (CategoryListFragment) currentFragment;
			fragment.resetView();
		}

		String tag = null, title = getString(R.string.app_name), screenName = "";
		Fragment fragment = null;
		if (navId == R.id.nav_featured) {
			screenName = "Featured";
			fragment = SoundCollectionFragment.newInstance("tag", "feature", "No Sounds Loaded.");
			title = getString(R.string.title_featured);
			tag = "SoundCollectionFragment";
		} else if (navId == R.id.nav_recent) {
			screenName = "Recent";
			fragment = SoundCollectionFragment.newInstance("tag", "recent", "No Sounds Loaded.");
			title = getString(R.string.title_recent);
			tag = "SoundCollectionFragment";
		} else if (navId == R.id.nav_category) {
			screenName = "Categories";
			fragment = new CategoryListFragment();
			title = getString(R.string.title_categories);
			tag = "CategoryListFragment";
		} else if (navId == R.id.nav_chatter) {
			screenName = "Chatter";
			fragment = new ChatterFragment();
			title = getString(R.string.title_chatter);
			tag = "ChatterFragment";
		}

		// The bundle, such as the category tag from a broadcast, becomes the fragment's arguments.
		if (fragment != null) {
			currentFragment = fragment;
			if (bundle != null) {
				currentFragment.setArguments(bundle);
			}
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.mainFrame, currentFragment, tag);
			// Allowing state loss lets this run from a broadcast or callback after the activity's
			// state is saved without throwing, at the cost of the change not being in saved state.
			transaction.commitAllowingStateLoss();
			setTitle(title);
			TMAnalytics.setCurrentScreen(screenName);
			expandAppBar();
		} else {
			Log.w(TAG, "Unable to load fragment for unknown navigation id: " + navId);
		}
	}

	/**
	 * Runs on every app launch and foreground. When the base app reports ads ready, a guest with
	 * an unexpired token is logged out and asked to sign in; otherwise the push token is refreshed
	 * with true, and when ads aren't ready with false.
	 */
	private void handleStartup() {
		BaseMarketApp baseApp = BaseMarketApp.getInstance();
		LoginManager manager = LoginManager.getInstance(this);
		if (baseApp.isAdsReady()) {
			// a guest session with a valid token is closed and the user is asked to sign in
			if (manager.isGuest() && !manager.isTokenExpired()) {
				manager.logout();
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setCancelable(false)
						.setTitle(R.string.temp_account_title)
						.setMessage(R.string.temp_account_message)
						.setPositiveButton(R.string.button_sign_in, this::onLoginPromptPositive)
						.setNegativeButton(R.string.button_cancel, null)
						.create();
				dialog.show();
			} else {
				manager.refreshPushToken(true);
			}

			// display a warning if the user has pending downloads from the old location
			int pendingCount = SoundListStore.getPendingDownloads().size();
			if (pendingCount > 0) {
				final PreferenceStore store = PreferenceStore.defaultStore(this);
				boolean alreadyDidWarning = store.getBool("shown_download_location_warning", false);
				if (!alreadyDidWarning) {
					// set flag first...so we don't do multiple checks
					store.putBool("shown_download_location_warning", true);

					AlertDialog alert = new AlertDialog.Builder(this)
							.setCancelable(false)
							.setTitle("Download Location")
							.setMessage("The default download location has moved. Any previously downloaded sounds need to be relocated. You can locate the missing downloads by going to Settings and tapping 'Locate Downloads'.")
							.setPositiveButton("OK", null)
							.setNegativeButton("Settings", (dialog, which) -> onOpenSettingsClicked(dialog, which))
							.create();
					alert.show();
				}
			}
		} else {
			manager.refreshPushToken(false);
		}

		// handle the launch intent
		Intent intent = getIntent();
		boolean launched = handleIntent(intent);
		if (!launched) {
			String callingPackage;
			// A "calling_package" extra wins over the framework's caller, and is removed so a
			// later foreground doesn't log the same launch again.
			if (intent.hasExtra("calling_package")) {
				callingPackage = intent.getStringExtra("calling_package");
				intent.removeExtra("calling_package");
			} else {
				callingPackage = getCallingPackage();
			}
			if (callingPackage != null && callingPackage.length() > 0) {
				Log.d(TAG, "Market launched from: " + callingPackage);
				TMAnalytics.logEvent("launch", "app", callingPackage);
			}
		}

		// prompt user to rate app
		AppRater rater = AppRater.sharedInstance(this);
		// The rater receives whether this launch came neither from a link nor a push; its result
		// decides rateShown.
		rateShown = rater.recordEvent(this, !launched);
	}

	/**
	 * Rebuilds the drawer header and account items from login state. A member gets a logout item,
	 * a profile click, the display name, the account group and the "zen" stat; a guest sees a name
	 * and the zen row with 0; a signed-out user sees "Sign in" and no zen row.
	 */
	private void updateNavHeader() {
		NavigationView navigationView = findViewById(R.id.nav_view);
		if (navigationView == null || navigationView.getHeaderCount() == 0) return;
		View header = navigationView.getHeaderView(0);
		if (header == null) return;
		Menu menu = navigationView.getMenu();
		MenuItem loginItem = menu.findItem(R.id.nav_sign_in);
		MenuItem subscriptionItem = menu.findItem(R.id.nav_subscription);
		TextView nameView = header.findViewById(R.id.nav_username);
		ImageView actionView = header.findViewById(R.id.nav_action);
		ViewGroup rootView = header.findViewById(R.id.nav_header);
		ViewGroup zenView = header.findViewById(R.id.zen_layout);
		MyAvatarView avatarView = header.findViewById(R.id.nav_avatar);
		if (avatarView != null) {
			avatarView.refreshBadge();
		}

		long zenValue = 0;
		LoginManager manager = LoginManager.getInstance(this);
		if (!manager.isGuest() && manager.isLoggedIn()) {
			MarketUtils.setProfileClickListener(rootView, manager.getUserId());
			loginItem.setIcon(R.drawable.ic_account_logout_32px);
			loginItem.setTitle(R.string.nav_menu_logout);
			nameView.setText(manager.getDisplayName());
			zenView.setVisibility(View.VISIBLE);
			zenValue = manager.getStatLong("zen");
			menu.setGroupVisible(R.id.nav_group_account, true);
			menu.setGroupEnabled(R.id.nav_group_account, true);
		} else {
			rootView.setOnClickListener(v -> onSignInClicked(v));
			loginItem.setIcon(R.drawable.ic_account_login_32px);
			loginItem.setTitle(R.string.nav_menu_login);
			nameView.setText(manager.isGuest() ? manager.getDisplayName() : getString(R.string.button_sign_in));
			zenView.setVisibility(manager.isGuest() ? View.VISIBLE : View.GONE);
			menu.setGroupVisible(R.id.nav_group_account, false);
			menu.setGroupEnabled(R.id.nav_group_account, false);
		}
		// The subscription item is visible only while the subscription manager reports one.
		subscriptionItem.setVisible(SubscriptionManager.getInstance(this).hasSubscription());
		TextView zenLabel = zenView.findViewById(R.id.nav_zen_label);
		zenLabel.setText(MarketUtils.formatCountShort(zenValue));
		actionView.setOnClickListener(v -> showAccountPopup(v));
	}

	/**
	 * Runs after remote config refreshes, and acts only once config is available and products have
	 * loaded with the store not busy; renewal then triggers the notice check.
	 */
	private void refreshProfile() {
		if (!RemoteConfigHelper.sharedInstance(this).isRemoteConfigAvailable()) {
			Log.d(TAG, "Refresh Profile: Waiting for remote config to become available.");
			return;
		}
		PurchaseHelper purchaseHelper = BillingBridge.getCallbacks().getPurchaseHelper();
		if (purchaseHelper.haveSubscriptions() && !purchaseHelper.isAppStoreBusy()) {
			SubscriptionManager subsManager = SubscriptionManager.getInstance(this);
			subsManager.renewSubscription(MainActivity.this::scheduleNoticeCheck);
		} else {
			Log.d(TAG, "Refresh Profile: Waiting for IAP products to load.");
		}
	}

	private void expandAppBar() {
		AppBarLayout layout = findViewById(R.id.appbar);
		if (layout != null) {
			layout.setExpanded(true, true);
		}
	}

	/**
	 * Brings a bottom bar hidden by scrolling back into view. The casts throw when the layout
	 * params or behavior are of another type; the catch logs and leaves the bar as it is.
	 */
	private void resetBottomNavPosition() {
		// reset any hiding in progress.
		try {
			BottomNavigationView bottomBar = findViewById(R.id.navigation_view);
			if (bottomBar == null) {
				return;
			}
			CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomBar.getLayoutParams();
			if (params == null) {
				return;
			}
			BottomNavigationViewBehavior behavior = (BottomNavigationViewBehavior) params.getBehavior();
			if (behavior != null) {
				behavior.reveal(bottomBar);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to reset bottom navigation view position: " + ex.getMessage());
		}
	}

	/**
	 * Must run after the layout is set, since it looks up the bottom bar, toolbar, drawer and
	 * footer and stores the two listeners that selectNavItem re-attaches.
	 */
	private void setupViews() {
		bottomNavListener = item -> MainActivity.this.onNavItemSelected(item);
		drawerNavListener = this::onDrawerNavItemSelected;

		BottomNavigationView bottomNav = findViewById(R.id.navigation_view);

		// add the behavior to allow for hiding on scrolling for the bottom navigation view
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomNav.getLayoutParams();
		// Installing this behavior here is what lets resetBottomNavPosition find and reveal the
		// bar later.
		BottomNavigationViewBehavior behavior = new BottomNavigationViewBehavior();
		params.setBehavior(behavior);

		bottomNav.setOnItemSelectedListener(bottomNavListener);
		bottomNav.setOnItemReselectedListener(this::onNavItemReselected);
		setupBottomNavLabels(bottomNav);

		// setup toolbar and drawer layouts
		Toolbar navToolbar = findViewById(R.id.toolbar);
		drawerLayout = findViewById(R.id.main_drawer_layout);

		// setup custom drawer toggle
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, navToolbar, R.string.action_open_menu, R.string.action_close_menu) {
			@Override
			public void onDrawerOpened(View drawerView) {
				updateNavHeader();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);

				// if we have a pending item selection, dispatch it.
				if (pendingNavId != 0) {
					handleNavigation(pendingNavId, null);
					// Reset after dispatch so a later close without a tap doesn't repeat the
					// navigation.
					pendingNavId = 0;
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				super.onDrawerStateChanged(newState);
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.setToolbarNavigationClickListener(view -> onNavigationButtonClick(view));
		drawerToggle.syncState();

		// setup the navdrawer views
		NavigationView navView = findViewById(R.id.nav_view);
		navView.setNavigationItemSelectedListener(drawerNavListener);
		if (navView.getHeaderCount() > 0) {
			View header = navView.getHeaderView(0);
			if (header != null) {
				MyAvatarView avatarView = header.findViewById(R.id.nav_avatar);
				avatarView.setOfflineImageResource(R.drawable.ic_app_default_avatar);
				avatarView.setOnlineImageResource(R.drawable.ic_app_default_avatar_online);
				avatarView.setShowBadge(true);
			}
		}

		// remove the map item when it isn't available
		if (!isGooglePlayAvailable()) {
			navView.getMenu().removeItem(R.id.nav_map);
		}

		// setup footer link click handler
		TextView footerView = findViewById(R.id.footer_view);
		ViewGroup footer = findViewById(R.id.footerLayout);
		// Remote config may replace the footer text and link; if either comes back empty both
		// revert to the built-in pair so text and link stay matched.
		if (footerView != null && footer != null) {
			PreferenceStore store = PreferenceStore.defaultStore(this);
			String lastUrl = store.getString("footerLastUrl", "");
			String footerText = getString(R.string.general_footer_link);
			String footerUrl = "https://www.vendor.example/";
			RemoteConfigHelper remoteConfigHelper = RemoteConfigHelper.sharedInstance(this);
			footerText = remoteConfigHelper.stringForKey("footer_text", footerText);
			footerUrl = remoteConfigHelper.stringForKey("footer_link", footerUrl);
			// fall back to the defaults if either value is missing
			if (footerUrl.length() == 0 || footerText.length() == 0) {
				footerText = getString(R.string.general_footer_link);
				footerUrl = "https://www.vendor.example/";
			}
			Bundle data = new Bundle();
			data.putString("footer.link", footerUrl);

			// if we already visited the link.
			boolean isDuplicate = lastUrl.equalsIgnoreCase(footerUrl);

			footerView.setText(footerText);
			footerView.setTextColor(isDuplicate ? Color.GRAY : Color.WHITE);
			footerView.setTag(data);
			footerView.setOnClickListener(v -> openFooterLink(v));
		}
	}

	/**
	 * Loads the sound image, writes it to a cache file and starts the postcard screen with the
	 * file path, the title (given name or sound description), tracking name and content tag. A
	 * request while a postcard is showing, or a sound without an image URL, does nothing.
	 */
	private void showPostcard(JSONObject json, String name) {
		// if the post card is already being displayed, ignore this request.
		if (PostCardActivity.isShowing) {
			return;
		}

		String url = MarketJsonParser.getImageUrl(json);
		if (url != null && url.length() > 0) {
			postcardTarget = new Target() {
				@Override
				public void onBitmapFailed(Exception e, Drawable errorDrawable) {
					Log.e(TAG, "Failed to load bitmap for postcard: " + e.getMessage());
				}

				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
					Log.d(TAG, "Preparing to load bitmap for postcard");
				}

				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					Log.d(TAG, "Picasso loaded bitmap: " + bitmap);
					Bundle cardData = new Bundle();

					// write bitmap to file and pass the path through the intent
					String filename = Utils.getCacheDirWithFile(MainActivity.this, "", "postcard.jpg");
					// The image extra is added only when the save succeeds, so the postcard can
					// open without an image.
					if (ImageUtils.saveBitmap(bitmap, filename, Bitmap.CompressFormat.JPEG)) {
						cardData.putString("post.image", filename);
					}

					// send the name to show
					String soundName = MarketJsonParser.getDescription(json);
					if (name != null && name.length() > 0) {
						soundName = name;
					}
					String contentTag = MarketJsonParser.getResolvedUid(json);
					String trackingName = MarketJsonParser.getSlug(json);
					trackingName = MarketUtils.buildSoundUrl(contentTag, trackingName);
					cardData.putString("tracking.name", trackingName);
					cardData.putString("post.text", soundName);
					cardData.putString("post.action", "Tap to View Sound");
					cardData.putString("post.subaction", "Swipe to Dismiss");
					cardData.putString("content.tag", contentTag);
					cardData.putBoolean("post.news", false);

					// display the post card in a new activity
					Intent intent = new Intent(MainActivity.this, PostCardActivity.class);
					intent.putExtras(cardData);
					// 2001: post card request code (2000 is MarketCoreActivity's share card)
					MainActivity.this.startActivityForResult(intent, 2001);
				}
			};
			MarketClient.getInstance(this).fetchImage(url, 0, 0, -1, 0, 0, 0, postcardTarget);
		}
	}

	private void setupBottomNavLabels(BottomNavigationView bottomNav) {
		if (bottomNav == null) {
			return;
		}

		// make labels visible always
		bottomNav.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
	}

	/**
	 * Deep links are tried before push payloads; a null intent counts as not launched.
	 */
	private boolean handleIntent(Intent intent) {
		boolean launched = false;
		if (intent == null) {
			return launched;
		}
		launched = handleDeepLink(intent);
		if (!launched) {
			launched = handlePushPayload(intent, false);
		}
		return launched;
	}

	///region LoginListener Methods
	@Override
	public void onLoginSuccess() {
		updateNavHeader();
	}

	@Override
	public void onLoginError(final int errorCode, final String errorMessage) {
		updateNavHeader();
	}

	@Override
	public void onLoginStatus(int status) {
		updateNavHeader();
	}
	//endregion

	@Override
	protected void onResume() {
		super.onResume();
		TMAnalytics.setCurrentScreen("Home");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "Starting Main Activity");
		// Refreshed on every start so changes made on other screens appear in the header.
		updateNavHeader();

		// invalidate the options menu
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "Stopping Main Activity");
	}

	/**
	 * An open drawer closes first; a category list may consume back for its own navigation; only
	 * otherwise does the activity handle it.
	 */
	@Override
	public void onBackPressed() {
		// check if drawer is open...then just close drawer
		DrawerLayout layout = findViewById(R.id.main_drawer_layout);
		if (layout.isDrawerOpen(GravityCompat.START)) {
			layout.closeDrawer(GravityCompat.START);
		} else if (currentFragment instanceof CategoryListFragment) {
			CategoryListFragment fragment = (CategoryListFragment) currentFragment;
			if (!fragment.handleBackPress()) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// set the content view before everything else
		setContentView(R.layout.activity_main);

		// The base class's onCreate runs after the layout exists.
		super.onCreate(savedInstanceState);

		// Setup ads in case user is non-subscriber
		initAds();

		// hook up to login manager
		LoginManager manager = LoginManager.getInstance(this);
		manager.addListener(this);

		// setup tool bar.
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			// set the toolbar as supportsActionBar.
			setSupportActionBar(toolbar);
			MyAvatarView avatarView = findViewById(R.id.mainAvatarView);
			avatarView.setOfflineImageResource(R.drawable.ic_app_default_avatar);
			avatarView.setOnlineImageResource(R.drawable.ic_app_default_avatar_online);
			avatarView.setShowBadge(false);
			avatarView.setOnClickListener(v -> onAvatarClicked(v));
		}

		// hide various elements in the default action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(false);
		}

		// setup views and listeners
		setupViews();

		// if this is the first run...load up the featured items...
		// otherwise show chatter
		if (isFirstRun()) {
			Log.d(TAG, "Setting Featured Tab");
			BottomNavigationView bottomView = findViewById(R.id.navigation_view);
			bottomView.setSelectedItemId(R.id.nav_featured);
		} else {
			Log.d(TAG, "Setting Chatter Tab");
			BottomNavigationView bottomView = findViewById(R.id.navigation_view);
			bottomView.setSelectedItemId(R.id.nav_chatter);
		}

		// listen for market broadcasts
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zenvira.whitenoise.market.Location");
		intentFilter.addAction("com.zenvira.whitenoise.market.Tag");
		intentFilter.addAction("com.zenvira.whitenoise.market.Chatter");
		intentFilter.addAction("INTENT_LOGIN_RESULT");
		intentReceiver = new IntentReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(intentReceiver, intentFilter);

		Log.v(TAG, "On Create Finished");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "On Destroy - Cleaning up.");

		BaseMarketApp mainApp = (BaseMarketApp) getApplication();
		if (mainApp != null) {
			// hide ads using application base.
			mainApp.hideAds();
		}

		// cleanup the interstitial
		AdController controller = AppContext.getAdController();
		controller.destroyInterstitial();

		// The receiver is dropped after unregistering so a second cleanup skips it.
		if (intentReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(intentReceiver);
			intentReceiver = null;
		}

		// cleanup login handlers
		LoginManager manager = LoginManager.getInstance(this);
		manager.removeListener(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.v(TAG, "On Low Memory");
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored as the current intent so getIntent returns it, then handled with the same order
		// as at startup.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.options_settings:
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				return true;
			case R.id.options_rate:
				AppRater.sharedInstance(this).rateApp(this);
				return true;
			case R.id.options_zenvira:
				// Adds the device's OS release to the query string.
				String url = "http://app.vendor.example/more/?store=google&osv=" + Build.VERSION.RELEASE;
				Utils.openURL(this, url);
				return true;
		}
		return false;
	}

	@Override
	public void onAppForeground() {
		super.onAppForeground();
		handleStartup();
	}

	@Override
	public void onAppLaunched() {
		super.onAppLaunched();
		handleStartup();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 10 reports the login result unless the user cancelled.
		if (requestCode == 10) {
			// report the login result unless it was cancelled
			if (resultCode != RESULT_CANCELED) {
				LoginFeedback.showLoginResult(this, 0);
			}
		} else if (requestCode == 2001) {
			if (resultCode == RESULT_OK) {
				if (data == null) {
					Log.e(TAG, "Ignoring invalid response from post card (no data).");
					return;
				}
				if (data.hasExtra("content.tag")) {
					String contentTag = data.getStringExtra("content.tag");
					if (contentTag != null && !contentTag.isEmpty()) {
						openSoundById(contentTag, false, "");
					}
				}
			}
		} else if (requestCode == 9000) {
			if (resultCode == RESULT_OK) {
				updateNavHeader();
			}
		}
	}

	@Override
	public void onConfigRefreshed() {
		super.onConfigRefreshed();
		refreshProfile();
	}

	/**
	 * Turns local broadcasts into navigation: location into the map with lat/lng, a tag into the
	 * category list with that tag as argument, chatter into the chatter tab, and a login result
	 * into reapplied ad settings. A null action is ignored.
	 */
	public class IntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}

			Log.d(TAG, "Received intent action: " + action);

			if (action.equalsIgnoreCase("com.zenvira.whitenoise.market.Location")) {
				if (isGooglePlayAvailable()) {
					// Missing coordinates default to 0.0. The map opens only while Google Play is
					// available.
					double lat = intent.getDoubleExtra("lat", 0.0);
					double lng = intent.getDoubleExtra("lng", 0.0);

					Log.d(TAG, "Received location action with lat: " + lat + " lng: " + lng);

					Bundle bundle = new Bundle();
					bundle.putDouble("lat", lat);
					bundle.putDouble("lng", lng);
					handleNavigation(R.id.nav_map, bundle);
				}
			} else if (action.equalsIgnoreCase("com.zenvira.whitenoise.market.Tag")) {
				String tag = intent.getStringExtra("tag");
				Log.d(TAG, "Received tag action with tag: " + tag);

				Bundle bundle = new Bundle();
				bundle.putString("tag", tag);
				handleNavigation(R.id.nav_category, bundle);
			} else if (action.equalsIgnoreCase("com.zenvira.whitenoise.market.Chatter")) {
				handleNavigation(R.id.nav_chatter, null);
			} else if (action.equalsIgnoreCase("INTENT_LOGIN_RESULT")) {
				BaseMarketApp baseApp = (BaseMarketApp) MainActivity.this.getApplication();
				if (baseApp != null) {
					baseApp.applyAdSettings();
				}
			}
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		TextView titleView = findViewById(R.id.toolbar_title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Handles a push payload from the intent extras: a market URL in the data takes precedence
	 * over a plain "link" extra, which opens as a web page. Returns true when one of them ran;
	 * with no extras, neither field, or any exception, it returns false.
	 */
	public boolean handlePushPayload(Intent intent, boolean clearBundle) {
		boolean launched;

		Bundle extras = intent.getExtras();
		if (extras == null) {
			return false;
		}

		try {
			String message = PushNotificationHelper.getMessage(extras);
			if (message == null) {
				message = "";
			}
			String url = PushNotificationHelper.getMdataString(extras, "url");
			String notificationLink = extras.getString("link", "");

			// remove the data payloads from the intent...so it doesn't reprocess.
			intent.removeExtra("message");
			intent.removeExtra("mdata");    // won't necessarily be there but just in case.
			intent.removeExtra("link");
			intent.removeExtra("url");

			launched = false;
			if (url != null && url.length() > 0) {
				// Handle deeplink market url.
				Log.d(TAG, "Attempting to open market url from notification: " + url);
				launched = MarketUtils.handleIntentUri(this, url, null);
			} else if (notificationLink != null && notificationLink.length() > 0) {
				// Handle traditional web url.
				Utils.openURL(this, notificationLink, true, MarketUtils.getMarketUrl(), MarketUtils.getMarketAgent(this));
				launched = true;
			} else {
				Log.w(TAG, "Notification had unknown payload: " + extras);
			}

			if (launched) {
				Log.d(TAG, "Market launched from: push");
				// The push message, empty when absent, is the analytics value.
				TMAnalytics.logEvent("launch", "push", message);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to parse data from notification: \"" + extras + "\":" + ex.getMessage());
			launched = false;
		}

		return launched;
	}

	/**
	 * Locking the drawer closed also turns the toggle's indicator off, and onNavigationButtonClick
	 * then treats the toolbar button as back; enabling restores both. Does nothing before
	 * setupViews creates the toggle.
	 */
	public void setDrawerEnabled(boolean enabled) {
		if (drawerToggle != null) {
			if (enabled) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
				drawerToggle.setDrawerIndicatorEnabled(true);
				drawerToggle.syncState();
			} else {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
				drawerToggle.setDrawerIndicatorEnabled(false);
				drawerToggle.syncState();
			}
		}
	}

	@Override
	public void onAppBackground() {
		super.onAppBackground();
		// Flags are saved on every move to the background, and rateShown is reset for the next
		// foreground.
		MarketFlags.getInstance(this).saveFlags();
		this.rateShown = false;
	}
}
