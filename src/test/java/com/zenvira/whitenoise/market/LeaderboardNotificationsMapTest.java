/*
 * Checks the screens reached from the drawer and from push messages against the test server: the
 * leaderboard's ranking and sort dialog, the user's notifications, posted push notifications, and
 * the map's markers. Expected rankings are recomputed from the server's users and stats, in the
 * order ranking() gives. Push messages are built as Bundles and handed to the app's messaging
 * service directly. The map's markers are read through reflection on the map fragment. Whether the
 * map is offered depends on a fake Play services package installed before startApp.
 */
package com.zenvira.whitenoise.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.zenvira.whitenoise.market.activity.ProfileActivity;
import com.zenvira.whitenoise.market.activity.SoundDetailsActivity;
import com.zenvira.whitenoise.market.firebase.MarketNotificationReceiver;
import com.zenvira.whitenoise.market.leaderboard.LeaderboardActivity;
import com.zenvira.whitenoise.market.map.MapActivity;
import com.zenvira.whitenoise.market.notifications.UserNotificationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.market.MarketUtils;
import marketserver.Store;

/** Leaderboard, notifications and push, and the map, from the program's start. */
public class LeaderboardNotificationsMapTest extends MarketTestCase {

	@Test
	public void leaderboardRanksUsersByChosenStatFollowsAndOpensProfile() {
		MainActivity main = startApp();
		Store.User me = registerMember(main, "board@example.com");
		// The leaderboard opens sorted by zen, so the first wait compares the rows with the zen
		// ranking.
		Activity board = openFromDrawer(main, R.id.nav_leaderboard, LeaderboardActivity.class);
		RecyclerView list = view(board, R.id.recycler_view);
		List<Store.User> byZen = ranking("zen");
		waitFor(() -> names(list).equals(displayNames(byZen)));

		shadowOf(board).clickMenuItem(R.id.menu_item_sort);
		ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Index 2 of the sort dialog must be Hearts; clicking it re-sorts the board by that stat.
		assertEquals("Hearts", options.getItemAtPosition(2).toString());
		shadowOf(options).performItemClick(2);
		List<Store.User> byHearts = ranking("hearts");
		waitFor(() -> names(list).equals(displayNames(byHearts)));

		shadowOf(board).clickMenuItem(R.id.menu_item_help);
		// The help text names the stat currently chosen.
		assertEquals("Users are ranked by Hearts. Share, heart and comment on sounds to climb the board.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The top user is read before the follow, from the same ranking the board now shows.
		String top = byHearts.get(0).id;
		list.getChildAt(0).findViewById(R.id.followButton).performClick();
		waitFor(() -> me.follows.contains(top));
		list.getChildAt(0).performClick();
		assertEquals(top, waitForStarted(board, ProfileActivity.class).getStringExtra("user_id"));
	}

	@Test
	public void notificationsShowTheUsersNotificationsAndATapOpensItsLink() {
		MainActivity main = startApp();
		Store.User me = registerMember(main, "note@example.com");
		Store.Sound rain = server().sounds.get("s01"), fire = server().sounds.get("s06");
		String hearted = "Rina Rain hearted your comment on Soft Rain on Leaves", posted = "Marco Mod posted a new sound: Campfire Crackle";
		// Arguments: recipient id, acting user, text, image and link; the link is the sound's page
		// on the server.
		server().notify(me.id, server().users.get("u4"), hearted, rain.image, server().soundLink(rain));
		server().notify(me.id, server().users.get("u2"), posted, fire.image, server().soundLink(fire));
		Activity notes = openFromDrawer(main, R.id.nav_notification, UserNotificationActivity.class);
		RecyclerView list = view(notes, R.id.recycler_view);
		// A freshly registered member has no other notifications, so exactly these two rows
		// appear.
		waitFor(() -> list.getChildCount() == 2);
		assertTrue(texts(list).containsAll(List.of(hearted, posted)));

		// Row order is not asserted, so the row holding the hearted text is chosen by its content.
		View rainRow = texts(list.getChildAt(0)).contains(hearted) ? list.getChildAt(0) : list.getChildAt(1);
		rainRow.performClick();
		assertEquals("s01", waitForStarted(notes, SoundDetailsActivity.class).getStringExtra("soundId"));
	}

	@Test
	public void pushWithUrlPostsNotificationWhoseIntentOpensTheSound() {
		MainActivity main = startApp();
		Bundle message = push("New rain sound from Rina Rain");
		// Adding a url makes the notification open that sound instead of just the app.
		message.putString("url", server().soundLink(server().sounds.get("s01")));
		receive(message);
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(manager).size() == 1);
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("market_push", shown.getChannelId());
		assertEquals("New rain sound from Rina Rain", shadowOf(shown).getContentText().toString());

		// Tapping it starts MainActivity (single top: the running one gets the intent).
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// newIntent hands the saved intent to the running activity, which then starts the sound's
		// details.
		controllerOf(main).newIntent(open);
		assertEquals("s01", waitForStarted(main, SoundDetailsActivity.class).getStringExtra("soundId"));
	}

	@Test
	public void pushWithoutNotificationPayloadIsDropped() {
		MainActivity main = startApp();
		// No gcm.notification.* keys, only data keys, so the message carries no notification
		// payload.
		Bundle message = new Bundle();
		message.putString("from", "/topics/market");
		message.putString("url", server().soundLink(server().sounds.get("s01")));
		message.putString("message", "Data only");
		receive(message);
		// Idling first lets any notification the service would post be counted before the zero
		// check.
		idle();
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void mapPlacesGeotaggedSoundsAndInfoWindowOpensDetails() {
		// The package must be in place before startApp, since mapIsUnavailableWithoutPlayServices
		// shows that without it the map item is removed.
		installPlayServices();
		MainActivity main = startApp();
		FragmentActivity map = openFromDrawer(main, R.id.nav_map, MapActivity.class);
		// Every sound with a latitude must get a marker, and the first wait expects no other
		// markers.
		long geotagged = server().sounds.values().stream().filter(s -> s.lat != null).count();
		waitFor(() -> markers(map).size() == geotagged);

		// The details screen's location link: the open map moves there and asks for the sounds near it.
		MarketUtils.sendLocationBroadcast(main, 47.61, -122.33);
		controllerOf(map).newIntent(waitForStarted(main, MapActivity.class));
		waitFor(() -> markers(map).size() == 1);
		Marker rain = markers(map).keySet().iterator().next();
		assertEquals("Soft Rain on Leaves", rain.getTitle());
		// The delta of 1e-4 degrees allows for rounding in the stored coordinates.
		assertEquals(47.61, rain.getPosition().latitude, 1e-4);
		assertEquals(-122.33, rain.getPosition().longitude, 1e-4);

		rain.showInfoWindow();
		ViewGroup mapView = view(map, R.id.mapview);
		// The test takes the mapview's last child as the shown info window; clicking it opens the
		// marker's sound.
		mapView.getChildAt(mapView.getChildCount() - 1).performClick();
		assertEquals("s01", waitForStarted(map, SoundDetailsActivity.class).getStringExtra("soundId"));
	}

	@Test
	public void mapIsUnavailableWithoutPlayServices() {
		MainActivity main = startApp();
		NavigationView nav = view(main, R.id.nav_view);
		// Without Play services the drawer has no map item, the leaderboard item stays, and the
		// location broadcast starts nothing.
		assertNull(nav.getMenu().findItem(R.id.nav_map));
		assertNotNull(nav.getMenu().findItem(R.id.nav_leaderboard));
		MarketUtils.sendLocationBroadcast(main, 47.61, -122.33);
		idle();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** The server's members with some of the stat, most first (ties by name), as the board must show them. */
	private static List<Store.User> ranking(String stat) {
		// Guests and users with zero of the stat are left out; negating the stat sorts highest
		// first and display names break ties, so two users with 5 hearts each come in name order.
		return server().users.values().stream().filter(u -> !u.isGuest() && server().stats(u).get(stat) > 0)
				.sorted(Comparator.comparingLong((Store.User u) -> -server().stats(u).get(stat)).thenComparing(u -> u.displayName))
				.collect(Collectors.toList());
	}

	private static List<String> displayNames(List<Store.User> users) {
		return users.stream().map(u -> u.displayName).collect(Collectors.toList());
	}

	/** The markers the map fragment placed, with their sounds (the fragment's own state). */
	@SuppressWarnings("unchecked")
	private static Map<Marker, JSONObject> markers(FragmentActivity map) {
		// The map screen adds its fragment under the tag "MapFragment"; reflection reads its
		// markerSounds map, and a missing field becomes an IllegalStateException.
		Fragment fragment = map.getSupportFragmentManager().findFragmentByTag("MapFragment");
		try {
			Field field = fragment.getClass().getDeclaredField("markerSounds");
			field.setAccessible(true);
			return (Map<Marker, JSONObject>) field.get(fragment);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void installPlayServices() {
		// A bare package record is enough for the app to find the Play services package by name.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		shadowOf(app().getPackageManager()).installPackage(gms);
	}

	/** An FCM message with a notification payload, from the market's topic. */
	private static Bundle push(String body) {
		Bundle message = new Bundle();
		message.putString("from", "/topics/market");
		message.putString("gcm.notification.body", body);
		return message;
	}

	/** Delivers the message to the app's messaging service as the Firebase stand-in does. */
	private static void receive(Bundle message) {
		// Robolectric builds the service and runs its create step; the messaging-event intent then
		// carries the bundle's keys as extras.
		MarketNotificationReceiver service = Robolectric.setupService(MarketNotificationReceiver.class);
		service.handleIntent(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtras(message));
	}

	/** Taps a drawer item and starts the activity it opens. */
	private <T extends Activity> T openFromDrawer(MainActivity main, int item, Class<T> type) {
		tapDrawer(main, item);
		// The started intent is turned into a running activity, so the caller can read its views.
		return start(type, waitForStarted(main, type));
	}

	/** The user names shown in the leaderboard's rows, top down. */
	private static List<String> names(RecyclerView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.nameView);
			// Rows without a nameView, or where it is not shown, are skipped so only user names
			// are listed.
			if (name != null && name.isShown()) out.add(name.getText().toString());
		}
		return out;
	}
}
