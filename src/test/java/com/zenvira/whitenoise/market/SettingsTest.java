/*
 * Drives the settings screens the way a user would, through Robolectric against the in-process
 * market server. Each test uses the inherited startApp and opens SettingsActivity from the options
 * menu, the drawer or the member popup. It taps preference rows by key, types into the dialogs
 * they open, then checks both the screen and the server's state. The helpers find the preference
 * fragment in R.id.fragmentContainer and scroll a row into view by key before clicking it. Server
 * state is read while holding the server object's monitor. Account tests register a member or log
 * in a guest first, so the user-specific rows exist.
 */
package com.zenvira.whitenoise.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.activity.AvatarChooserActivity;
import com.zenvira.whitenoise.market.settings.SettingsActivity;
import com.zenvira.whitenoise.market.settings.preferences.AvatarPreference;
import com.zenvira.whitenoise.market.settings.preferences.ValueListPreference;
import com.zenvira.whitenoise.market.settings.preferences.ValueTextPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import ads.mediation.ConsentUtils;
import app.marketdata.CacheManager;
import marketserver.MarketServer;
import marketserver.Store;

/** Settings and account settings, reached from the main screen as a user does. */
public class SettingsTest extends MarketTestCase {

	/**
	 * The wait first makes sure the cache folder exists and has at least one entry, so the final
	 * check proves the delete_cache row emptied it rather than finding it empty from the start.
	 */
	@Test
	public void clearCacheEmptiesTheCacheFolder() {
		MainActivity main = startApp();
		File cache = new File(CacheManager.getCachePath());
		// File.list() returns null when the path is not a directory, which is why exists() is
		// checked ahead of it.
		waitFor(() -> cache.exists() && cache.list().length > 0);

		shadowOf(main).clickMenuItem(R.id.options_settings);
		SettingsActivity settings = start(SettingsActivity.class, waitForStarted(main, SettingsActivity.class));
		tapRow(settings, "delete_cache");

		// Either outcome passes: the row may remove the folder itself or only its contents.
		assertTrue(!cache.exists() || cache.list().length == 0);
		assertEquals("Cache Deleted", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Unlocks the hidden service menu, points the app at a second server through the
	 * service_dev_host row, and proves that the next login request goes there.
	 */
	@Test
	public void serviceMenuApiHostIsStoredAndUsedForTheNextRequest() throws Exception {
		MainActivity main = startApp();
		NavigationView nav = view(main, R.id.nav_view);
		nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
		SettingsActivity settings = start(SettingsActivity.class, waitForStarted(main, SettingsActivity.class));
		PreferenceFragmentCompat fragment = fragment(settings);
		// The service host row is absent until the service menu has been unlocked.
		assertNull(fragment.findPreference("service_dev_host"));
		// Ten taps on the build version row unlock the service menu, as the toast checked next
		// confirms.
		for (int i = 0; i < 10; i++) {
			tapRow(settings, "build_version");
		}
		assertEquals("Service menu enabled", ShadowToast.getTextOfLatestToast());

		MarketServer other = MarketServer.start(0);
		try {
			tapRow(settings, "service_dev_host");
			// The host is typed into the row's input dialog, the same path a user takes.
			enter(other.getBaseUrl());

			assertEquals(other.getBaseUrl(), PreferenceManager.getDefaultSharedPreferences(app()).getString("service_dev_host", ""));
			// After the host change no user is logged in, so the guest login below is a fresh
			// request.
			assertFalse(LoginManager.getInstance(main).isLoggedIn());
			LoginManager login = LoginManager.getInstance(settings);
			login.login(settings, "guest");
			waitFor(login::isGuest);
			// Each server's store is read under its own monitor. The new guest must exist on the
			// second server and not on the default one, which shows the request used the stored
			// host.
			synchronized (other.store()) {
				assertTrue(other.store().users.containsKey(login.getUserId()));
			}
			assertFalse(serverHas(() -> server().users.containsKey(login.getUserId())));
		}
		finally {
			// Stopped in finally so that a failed assertion does not leave the second server
			// running for later tests.
			other.stop();
		}
	}

	/**
	 * Switches consent into a mode where it is required, completes the consent form, checks that
	 * the privacy options appear and work, then switches the mode off and checks that they are
	 * hidden again.
	 */
	@Test
	public void consentSwitchAsksForEeaConsentAndOffersPrivacyOptionsUntilSwitchedOff() {
		MainActivity main = startApp();
		ConsentInformation consent = UserMessagingPlatform.getConsentInformation(main);
		// Waits until the consent information allows ads, so the startup consent flow has finished
		// before settings are opened.
		waitFor(consent::canRequestAds);
		SettingsActivity settings = openSettings(main);
		assertFalse(fragment(settings).findPreference("privacy_category").isVisible());
		for (int i = 0; i < 10; i++) {
			tapRow(settings, "build_version");
		}
		// The first tap on service_consent_debug makes consent REQUIRED, and the second tap below
		// makes it NOT_REQUIRED.
		tapRow(settings, "service_consent_debug");
		assertEquals(ConsentInformation.ConsentStatus.REQUIRED, consent.getConsentStatus());

		// A one-element array lets the lambda write the form's answer; -1 means no answer has
		// arrived yet.
		int[] result = {-1};
		ConsentUtils.requestConsentInfo(settings, () -> ConsentUtils.loadConsentForm(settings, answer -> result[0] = answer));
		idle();
		// An answer of 1 together with status OBTAINED shows that the form was completed.
		assertEquals(1, result[0]);
		assertEquals(ConsentInformation.ConsentStatus.OBTAINED, consent.getConsentStatus());
		assertTrue(consent.canRequestAds());

		// A fresh settings screen is opened so that the category's visibility reflects the new
		// consent status.
		SettingsActivity again = openSettings(main);
		assertTrue(fragment(again).findPreference("privacy_category").isVisible());
		tapRow(again, "privacy_ads_privacy");
		// Opening the privacy options must not make ConsentUtils log any error.
		assertTrue(ShadowLog.getLogsForTag("ConsentUtils").stream().noneMatch(log -> log.type == Log.ERROR));

		tapRow(again, "service_consent_debug");
		assertEquals(ConsentInformation.ConsentStatus.NOT_REQUIRED, consent.getConsentStatus());
		assertFalse(fragment(openSettings(main)).findPreference("privacy_category").isVisible());
	}

	/**
	 * Renames the member through the UserName row and checks the server record, the row and the
	 * drawer header.
	 */
	@Test
	public void changedUserNameReachesTheServerAndShows() {
		MainActivity main = startApp();
		Store.User user = registerMember(main, "ann@example.com");
		SettingsActivity account = openAccountSettings(main);
		PreferenceFragmentCompat fragment = fragment(account);
		// These checks pin the app's own preference classes to their keys, which the casts in
		// later tests rely on.
		assertTrue(fragment.findPreference("UserName") instanceof ValueTextPreference);
		assertTrue(fragment.findPreference("UserAvatarUrl") instanceof AvatarPreference);
		assertTrue(fragment.findPreference("UserNotifyFrom") instanceof ValueListPreference);
		assertTrue(fragment.findPreference("UserNotifyLimit") instanceof SeekBarPreference);

		tapRow(account, "UserName");
		enter("Ann Lee");
		// The change reaches the server asynchronously, so the test polls the user record under
		// the server's lock.
		waitFor(() -> serverHas(() -> "Ann Lee".equals(user.displayName)));

		// An extra idle lets the UI apply the server's answer before the row and the drawer header
		// are read.
		idle();
		assertTrue(texts(row(account, "UserName")).contains("Ann Lee"));
		NavigationView nav = view(main, R.id.nav_view);
		assertTrue(texts(nav.getHeaderView(0)).contains("Ann Lee"));
	}

	/**
	 * Picks the second avatar in the chooser and checks that its absolute URL reaches both the
	 * server and the preference.
	 */
	@Test
	public void choosingAnAvatarPostsIt() {
		MainActivity main = startApp();
		Store.User user = registerMember(main, "ann@example.com");
		SettingsActivity account = openAccountSettings(main);

		tapRow(account, "UserAvatarUrl");
		// The Intent is kept so the chooser's result can be delivered back against it below.
		Intent pick = waitForStarted(account, AvatarChooserActivity.class);
		AvatarChooserActivity chooser = start(AvatarChooserActivity.class, pick);
		RecyclerView grid = view(chooser, R.id.recycler_view);
		// Waits until the grid lists every avatar the server offers, so that adapter position 1
		// exists.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == server().avatars.size());
		grid.findViewHolderForAdapterPosition(1).itemView.performClick();
		waitFor(chooser::isFinishing);
		String chosen = shadowOf(chooser).getResultIntent().getStringExtra("avatarUrl");
		// receiveResult hands the chooser's result code and intent to the account screen, as a
		// finishing activity's result would reach it.
		shadowOf(account).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

		waitFor(() -> serverHas(() -> chosen.equals(user.avatar)));
		// The chosen URL is the server's second avatar made absolute by server().abs.
		assertEquals(server().abs(server().avatars.get(1)), chosen);
		assertEquals(chosen, ((AvatarPreference) fragment(account).findPreference("UserAvatarUrl")).getAvatarUrl());
	}

	@Test
	public void deletingTheAccountLogsOutAndRemovesTheUser() {
		MainActivity main = startApp();
		Store.User user = registerMember(main, "ann@example.com");
		SettingsActivity account = openAccountSettings(main);

		tapRow(account, "DeleteAccount");
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !LoginManager.getInstance(main).isLoggedIn());

		assertFalse(serverHas(() -> server().users.containsKey(user.id)));
		// Success is shown as the title of a follow-up alert dialog.
		assertEquals(app().getString(R.string.delete_account_success_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/**
	 * Sends a one-character name, which the server refuses. Checks that its message is shown and
	 * that both the preference and the server keep the name the member registered with.
	 */
	@Test
	public void aSettingTheServerRefusesIsRevertedWithItsMessage() {
		MainActivity main = startApp();
		Store.User user = registerMember(main, "ann@example.com");
		SettingsActivity account = openAccountSettings(main);

		tapRow(account, "UserName");
		enter("A");
		// The error dialog appears only once the server has answered, hence the wait.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

		assertEquals("Your display name must be 2 to 40 characters long.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("ann", ((ValueTextPreference) fragment(account).findPreference("UserName")).getValue());
		assertTrue(serverHas(() -> "ann".equals(user.displayName)));
	}

	@Test
	public void aGuestCannotDeleteAnAccount() {
		MainActivity main = startApp();
		Store.User guest = loginGuest(main);

		manageAccount(main);

		// For a guest, Manage Account starts no activity and shows an explanatory dialog instead.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(app().getString(R.string.edit_profile_guest_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(LoginManager.getInstance(main).isGuest());
		// The guest is still logged in and still stored on the server.
		assertTrue(serverHas(() -> server().users.containsKey(guest.id)));
	}

	// ---- helpers ----

	/** Settings, opened from the options menu over whatever screen is on top. */
	private SettingsActivity openSettings(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.options_settings);
		return next(SettingsActivity.class, waitForStarted(main, SettingsActivity.class));
	}

	/** The account settings, opened from the member popup as a member does. */
	private SettingsActivity openAccountSettings(MainActivity main) {
		manageAccount(main);
		SettingsActivity account = start(SettingsActivity.class, waitForStarted(main, SettingsActivity.class));
		// The fragment and its account rows may not exist as soon as the activity starts, so the
		// helper waits for the UserName row before returning.
		waitFor(() -> fragment(account) != null && fragment(account).findPreference("UserName") != null);
		return account;
	}

	/** Taps "Manage Account" in the drawer header's member popup. */
	private static void manageAccount(MainActivity main) {
		NavigationView nav = view(main, R.id.nav_view);
		// The header's nav_action view opens a popup window listing member actions.
		nav.getHeaderView(0).findViewById(R.id.nav_action).performClick();
		idle();
		// The first ListView in the popup's content, in depth-first order, holds the actions.
		ListView items = find(shadowOf(app()).getLatestPopupWindow().getContentView(), ListView.class);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Items are matched by title, so their order does not matter. With no match nothing is
			// clicked and the caller's later checks fail.
			if ("Manage Account".equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
				items.performItemClick(null, i, items.getAdapter().getItemId(i));
			}
		}
		idle();
	}

	/** Types into the latest input dialog and presses its OK button. */
	private static void enter(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The first EditText in the dialog's view tree gets the text.
		find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Reads the server's state under its lock. */
	private static boolean serverHas(BooleanSupplier condition) {
		// The server object itself is the lock, so the condition sees its maps while no other code
		// holding that monitor is changing them.
		synchronized (server()) {
			return condition.getAsBoolean();
		}
	}

	private static PreferenceFragmentCompat fragment(SettingsActivity settings) {
		// Returns null until the fragment is attached, which openAccountSettings waits out.
		return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/** Taps the row of the preference with this key, as a user does. */
	private static void tapRow(SettingsActivity settings, String key) {
		row(settings, key).performClick();
		idle();
	}

	/** The row that shows the preference with this key, scrolled into view. */
	private static View row(SettingsActivity settings, String key) {
		RecyclerView list = fragment(settings).getListView();
		// The preference list's adapter implements PreferencePositionCallback and maps a key to
		// its adapter position. A negative result means no shown preference has that key, and the
		// assert reports the key.
		int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
		assertTrue(key, pos >= 0);
		// RecyclerView only has view holders for laid-out rows, so the row is scrolled into view
		// and idled before its holder is looked up.
		list.scrollToPosition(pos);
		idle();
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(pos);
		assertNotNull(key, row);
		return row.itemView;
	}

	private static <T extends View> T find(View v, Class<T> type) {
		// Depth-first search: it returns the view itself if it matches, otherwise the first match
		// among its descendants in child order, or null.
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
