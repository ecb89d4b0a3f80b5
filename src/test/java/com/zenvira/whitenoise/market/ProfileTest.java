/*
 * Checks profile screens and the badge grid, each test starting from the splash. A profile opens
 * either from a shared /user/<id> link handed to MainActivity.onNewIntent or from the drawer's My
 * Profile item. Its RecyclerView keeps a header at position 0 (title, website, counts, badge
 * tiles, sort buttons), and every later position is a sound row or another row without visible
 * content. RecyclerView binds only rows on screen, so the helpers scroll to each position and idle
 * before reading its view holder. Expected values are read from the server's Store under its lock,
 * not typed in, so they follow whatever data the server is seeded with.
 */
package com.zenvira.whitenoise.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.activity.BadgeActivity;
import com.zenvira.whitenoise.market.activity.LoginActivity;
import com.zenvira.whitenoise.market.activity.ProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import marketserver.Store;

/** Profile (ProfileActivity, ProfileFragment, ProfileAdapter) and badges (BadgeActivity, BadgeFragment). */
public class ProfileTest extends MarketTestCase {

	@Test
	public void anotherUsersProfileShowsTheirSoundsAndFollowsThem() {
		MainActivity main = startApp();
		// The follow below is sent from this registered member's session, and its effect is
		// checked on this Store.User.
		Store.User fan = registerMember(main, "fan@example.com");
		ProfileActivity profile = openUserLink(main, "u4");

		Store.User rina = server().users.get("u4");
		assertEquals(rina.displayName, profile.getSupportActionBar().getTitle().toString());
		assertEquals(rina.website.replaceFirst("^https?://", ""), headerText(profile, R.id.website_view));
		assertEquals(String.valueOf(serverSounds("u4", null).size()), headerText(profile, R.id.uploads_count_view));
		// The first child of the thumbnail row holds one tile per badge, so its child count is
		// compared with the user's badge list.
		ViewGroup badgeTiles = (ViewGroup) ((ViewGroup) headerView(profile, R.id.thumbnail_row_layout)).getChildAt(0);
		assertEquals(Store.tagList(rina.badges).size(), badgeTiles.getChildCount());
		assertEquals(serverSounds("u4", null), soundTitles(profile));

		// Waits for the follow item to be visible, then checks that edit-profile is hidden on
		// someone else's profile.
		assertFalse(optionsMenu(profile, R.id.action_favorite).findItem(R.id.item_action_editprofile).isVisible());
		tapMenuItem(profile, R.id.action_favorite);
		// The follow counts once the server records it on the member's follows.
		waitFor(() -> fan.follows.contains("u4"));
	}

	@Test
	public void ownProfileDeletesASoundOnTheServerAndFromTheList() {
		MainActivity main = startApp();
		Store.User owner = registerMember(main, "owner@example.com");
		// At 2 and 1 days old, "Kettle Hum" is the newer and is listed first.
		addSound(owner, "Rain On Tin", 2);
		addSound(owner, "Kettle Hum", 1);

		tapDrawer(main, R.id.nav_my_profile);
		ProfileActivity profile = start(ProfileActivity.class, waitForStarted(main, ProfileActivity.class));
		// Three items: the header plus the two sounds just added.
		waitFor(() -> list(profile).getAdapter().getItemCount() == 3);
		// "My Sounds" starts at the sounds, below the header
		assertEquals(1, ((LinearLayoutManager) list(profile).getLayoutManager()).findFirstVisibleItemPosition());
		assertEquals(List.of("Kettle Hum", "Rain On Tin"), soundTitles(profile));
		assertFalse(optionsMenu(profile, R.id.item_action_editprofile).findItem(R.id.action_favorite).isVisible());

		// Delete is reached through a long-press on the row, then a confirmation dialog.
		tapSoundMenuItem(profile, "Kettle Hum", R.id.action_delete_sound);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> soundTitles(profile).equals(List.of("Rain On Tin")));
		// The sound is gone from the server too, not just from the list.
		assertEquals(List.of("Rain On Tin"), serverSounds(owner.id, null));
		assertEquals("Sound deleted.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changingTheSortReordersAndIsRemembered() {
		MainActivity main = startApp();
		ProfileActivity profile = openUserLink(main, "u2");
		assertEquals(serverSounds("u2", null), soundTitles(profile));

		headerView(profile, R.id.button_hearts).performClick();
		// Negated hearts sort highest first; List.sort is stable, so sounds with equal hearts keep
		// their newest-first order.
		List<String> byHearts = serverSounds("u2", Comparator.comparingInt(s -> -s.hearts));
		waitFor(() -> soundTitles(profile).equals(byHearts));
		// The second open below is a new ProfileActivity, so a matching order there shows the sort
		// choice was kept.
		profile.finish();

		ProfileActivity again = openUserLink(main, "u2");
		assertEquals(byHearts, soundTitles(again));
		// The restored sort also shows as the selected header button.
		assertTrue(headerView(again, R.id.button_hearts).isSelected());

		headerView(again, R.id.button_minutes).performClick();
		List<String> byMinutes = serverSounds("u2", Comparator.comparingInt(s -> -s.minutes));
		waitFor(() -> soundTitles(again).equals(byMinutes));
	}

	@Test
	public void aGuestCannotUseASoundImageAsAvatar() {
		MainActivity main = startApp();
		Store.User guest = loginGuest(main);
		ProfileActivity profile = openUserLink(main, "u2");

		// Any sound of u2's works; the first title is taken from the list as shown.
		tapSoundMenuItem(profile, soundTitles(profile).get(0), R.id.action_change_avatar);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sign In Required", shadowOf(error).getTitle().toString());
		assertEquals("Guests cannot change their avatar. Sign in with an account first.", shadowOf(error).getMessage().toString());
		// Lets anything the error path posts run before the avatar is checked; it must stay the
		// empty string.
		idle();
		assertEquals("", guest.avatar);
	}

	@Test
	public void followingWhileLoggedOutAsksToLogIn() {
		MainActivity main = startApp();
		ProfileActivity profile = openUserLink(main, "u2");

		tapMenuItem(profile, R.id.action_favorite);
		// Following needs a session, so with none the profile starts LoginActivity and the user
		// stays logged out.
		waitForStarted(profile, LoginActivity.class);
		assertFalse(LoginManager.getInstance(main).isLoggedIn());
	}

	@Test
	public void badgesScreenMarksTheEarnedBadges() {
		MainActivity main = startApp();
		Store.User member = registerMember(main, "badges@example.com");
		synchronized (server()) {
			// With zen at 150, award gives the member their badges on the server.
			member.zen = 150;
			server().award(member);
		}
		// the app refreshes the member's profile (as Settings does when it opens)
		boolean[] refreshed = {false};
		// A one-element array is used because the lambda cannot assign a local variable.
		LoginManager.getInstance(main).refreshProfile(() -> refreshed[0] = true);
		waitFor(() -> refreshed[0]);

		tapDrawer(main, R.id.nav_badges);
		BadgeActivity badges = start(BadgeActivity.class, waitForStarted(main, BadgeActivity.class));
		RecyclerView grid = view(badges, R.id.badgeGrid);
		List<Store.Badge> table = server().badges;
		// Waits until every badge of the server's table is a laid-out cell of the grid.
		waitFor(() -> grid.getChildCount() == table.size());

		List<String> labels = new ArrayList<>();
		List<String> earned = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			String label = ((TextView) cell.findViewById(R.id.badgeLabel)).getText().toString();
			labels.add(label);
			// Earned badges are drawn at full alpha; any other alpha is taken as not earned.
			if (cell.getAlpha() == 1.0f) earned.add(label);
		}
		assertEquals(table.stream().map(b -> b.label).collect(Collectors.toList()), labels);
		assertEquals(List.of("Newcomer", "Zen Seeker"), earned);

		Store.Badge zenMaster = table.get(labels.indexOf("Zen Master"));
		// Tapping a badge, earned or not, opens a dialog with its label and description.
		grid.getChildAt(labels.indexOf("Zen Master")).performClick();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(zenMaster.label, shadowOf(info).getTitle().toString());
		assertEquals(zenMaster.description, shadowOf(info).getMessage().toString());
	}

	/** Opens a user's shared profile link (the address shareProfile builds) on the main screen. */
	private ProfileActivity openUserLink(MainActivity main, String userId) {
		// The Intent is handed to onNewIntent directly, as the system would for a link opened
		// while the main screen is running.
		main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(TestMarketApp.server.getBaseUrl() + "/user/" + userId)));
		ProfileActivity profile = start(ProfileActivity.class, waitForStarted(main, ProfileActivity.class));
		// Returns once at least one sound row has been bound, which also means the adapter is set.
		waitFor(() -> !soundTitles(profile).isEmpty());
		return profile;
	}

	/** The server's sounds of a user, newest first, then (stable) in the given order. */
	private static List<String> serverSounds(String userId, Comparator<Store.Sound> order) {
		synchronized (server()) {
			List<Store.Sound> list = server().recent().stream().filter(s -> s.userId.equals(userId)).collect(Collectors.toList());
			// Sorting after filtering keeps the recent() order among equal keys, since List.sort
			// is stable.
			if (order != null) list.sort(order);
			return list.stream().map(s -> s.label).collect(Collectors.toList());
		}
	}

	private static void addSound(Store.User user, String label, int daysOld) {
		synchronized (server()) {
			Store.Sound s = new Store.Sound();
			// The id and slug come from the Store, so they cannot clash with seeded sounds or
			// earlier additions.
			s.uid = server().newId("s");
			s.label = label;
			s.slug = server().uniqueSlug(label);
			s.userId = user.id;
			// Posting time is now minus whole days, so a larger daysOld places the sound further
			// down a newest-first list.
			s.posted = System.currentTimeMillis() - daysOld * Store.DAY;
			s.image = "cover.png";
			s.preview = "preview.mp3";
			s.wna = "sample.wna";
			server().sounds.put(s.uid, s);
		}
	}

	private static RecyclerView list(ProfileActivity profile) {
		return profile.findViewById(R.id.recycler_view);
	}

	private static View headerView(ProfileActivity profile, int id) {
		RecyclerView list = list(profile);
		// Scrolls the header back on screen and lets layout run; otherwise the holder lookup below
		// could return null.
		list.scrollToPosition(0);
		idle();
		return list.findViewHolderForAdapterPosition(0).itemView.findViewById(id);
	}

	private static String headerText(ProfileActivity profile, int id) {
		return ((TextView) headerView(profile, id)).getText().toString();
	}

	/** The titles of the sound rows, scrolling down the list as a user does. */
	private static List<String> soundTitles(ProfileActivity profile) {
		RecyclerView list = list(profile);
		List<String> titles = new ArrayList<>();
		// Starts at 1 to skip the header; with no adapter yet the result is an empty list, which
		// the waits in the tests rely on.
		for (int i = 1; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
			View row = soundRow(list, i);
			// Rows that soundRow rejects are skipped, so only sound titles are collected.
			if (row != null) titles.add(((TextView) row.findViewById(R.id.title_view2)).getText().toString());
		}
		return titles;
	}

	/** Scrolls to a row: its view if it shows a sound (not an ad row or the trailing loading row), else null. */
	private static View soundRow(RecyclerView list, int position) {
		list.scrollToPosition(position);
		idle();
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
		View content = row == null ? null : row.itemView.findViewById(R.id.content_group);
		// A row counts as a sound only if its content group exists and is visible; rows bound
		// without it yield null.
		return content != null && content.getVisibility() == View.VISIBLE ? row.itemView : null;
	}

	/** The profile's options menu once it shows the given item (the menu is rebuilt as the profile loads). */
	private static Menu optionsMenu(ProfileActivity profile, int itemId) {
		// The menu is read again on each pass, since the shadow's options menu changes as the
		// profile loads.
		waitFor(() -> {
			Menu menu = shadowOf(profile).getOptionsMenu();
			return menu != null && menu.findItem(itemId) != null && menu.findItem(itemId).isVisible();
		});
		return shadowOf(profile).getOptionsMenu();
	}

	private static void tapMenuItem(ProfileActivity profile, int itemId) {
		// performIdentifierAction returns true only if the item's action was handled.
		assertTrue(optionsMenu(profile, itemId).performIdentifierAction(itemId, 0));
		idle();
	}

	/** Long-presses a sound row and taps an item of the menu that pops up. */
	private static void tapSoundMenuItem(ProfileActivity profile, String title, int itemId) {
		RecyclerView list = list(profile);
		for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
			View row = soundRow(list, i);
			if (row != null && title.equals(((TextView) row.findViewById(R.id.title_view2)).getText().toString())) {
				// The long-press opens a popup menu for this row.
				assertTrue(row.performLongClick());
				break;
			}
		}
		idle();
		// The popup is read from the application's shadow as the most recent PopupWindow shown.
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertNotNull(popup);
		ListView items = findList(popup.getContentView());
		ListAdapter adapter = items.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
				// Each item is clicked through the list with a freshly built row view, as a tap on
				// that entry would be.
				items.performItemClick(adapter.getView(i, null, items), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		// Reached when the popup lists no item with this id.
		throw new AssertionError("No menu item " + itemId);
	}

	/**
	 * Depth first: returns the first ListView, the root included, or null when there is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}
}
