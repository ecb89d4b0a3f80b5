/*
 * Drives the app from its splash screen through the MarketTestCase helpers and checks four
 * features against the in-process server: audio previews in the feed and on a details page,
 * downloading a sound's .wna file and opening it in a companion app, keyword search, and the
 * similar-sounds list. Each test starts the app, runs the main looper with waitFor until the app's
 * network work lands, and then compares the screen with what the server's Store holds or answers.
 * The preview tests record every MediaPlayer Robolectric creates, so their assertions pick players
 * by creation index.
 */
package com.zenvira.whitenoise.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonParser;
import com.zenvira.whitenoise.market.WebClient.TransferManager;
import com.zenvira.whitenoise.market.activity.SearchActivity;
import com.zenvira.whitenoise.market.activity.SoundDetailsActivity;

import app.market.MarketUtils;
import app.market.SoundListStore;
import app.marketdata.CacheManager;

/** Preview, download, search and similar sounds, from the app's start against the in-process server. */
@Config(qualifiers = "h2000dp")
public class PreviewDownloadSearchTest extends MarketTestCase {

	/**
	 * The test passes this address to CacheManager.getCacheFile to locate the app's cached copy of
	 * a preview, so it has to be the same address the app fetches.
	 */
	private static String previewUrl(String uid) {
		return TestMarketApp.server.getBaseUrl() + "/preview/" + uid;
	}

	/** Sound titles the search screen lists. */
	private static List<String> results(SearchActivity search) {
		ListView list = search.findViewById(android.R.id.list);
		// Only laid-out children are read, so a result is counted once its row is on screen, not
		// merely in the adapter.
		waitFor(() -> list.isShown() && list.getChildCount() > 0);
		List<String> titles = new ArrayList<>();
		// The first visible non-empty text of each row is taken as its title; a row without any
		// text would make get(0) throw.
		for (int i = 0; i < list.getChildCount(); i++) titles.add(texts(list.getChildAt(i)).get(0));
		return titles;
	}

	@Test
	public void previewPlaysTheServersPreviewAfterTheOneTimePromptAndMutes() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Robolectric's MediaPlayer needs media info for each data source it is given; here every
		// source lasts 5000 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Shadows are appended in creation order, so players.get(n) is the (n+1)th player the app
		// made across both launches.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		MainActivity main = startApp();

		// the one-time prompt, then the centred card's preview plays
		waitFor(() -> dialogMessage() != null && dialogMessage().startsWith("Enable audio previews?"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Exactly one player, and it has started: accepting the prompt leads to playback without a
		// second tap.
		waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		String file = CacheManager.getCacheFile(previewUrl("s01"), "raw", null);
		// The player reads the local cache file, not the server address, and the next line checks
		// that the file holds the server's preview.mp3 bytes.
		assertEquals(DataSource.toDataSource(file), players.get(0).getDataSource());
		assertArrayEquals(server().files.get("preview.mp3").data, Files.readAllBytes(new File(file).toPath()));

		// the next launch plays without asking again
		controllers.get(controllers.size() - 1).pause().stop();
		// The first MainActivity stays stopped in controllers; this second launch goes through the
		// splash again.
		main = startApp();
		waitFor(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
		// Counted over every dialog shown in both launches: a count of 1 shows the answer to the
		// prompt was kept.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& shadowOf((AlertDialog) d).getMessage().toString().startsWith("Enable audio previews?")).count());

		// the mute toggle on the playing card stops it
		tap(feed(main).getChildAt(0).findViewById(R.id.feed_action_btn));
		// END is the state a released player is in, so the mute tap released it rather than
		// pausing it.
		waitFor(() -> players.get(1).getState() == ShadowMediaPlayer.State.END);

		// details page: the header's preview button plays the sound's preview
		SoundDetailsActivity details = openFirstFeatured(main);
		// Tapping this header view starts a third player.
		tap(view(details, R.id.sound_header_like_button));
		waitFor(() -> players.size() == 3 && players.get(2).getState() == ShadowMediaPlayer.State.STARTED);
		// The details page plays the same cached file, so the preview is not fetched a second
		// time.
		assertEquals(DataSource.toDataSource(file), players.get(2).getDataSource());
	}

	@Test
	public void previewArrivingAfterMuteStaysSilent() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		MainActivity main = startApp();
		waitFor(() -> dialogMessage() != null && dialogMessage().startsWith("Enable audio previews?"));

		// audio on queues the preview's download (held back, as on a slow network); the user mutes before it arrives
		TransferManager transfers = TransferManager.getInstance(main);
		// A limit of zero lets the preview's transfer be queued but not run.
		transfers.setMaxActive(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The mute tap comes while the download is still held back.
		tap(feed(main).getChildAt(0).findViewById(R.id.feed_action_btn));
		transfers.setMaxActive(5);
		String file = CacheManager.getCacheFile(previewUrl("s01"), "raw", null);
		// Done means the file is on disk and the transfer is no longer tracked under its address.
		waitFor(() -> new File(file).exists() && transfers.getTask(previewUrl("s01")) == null);
		// One more pass so that anything posted when the transfer finished runs before players are
		// counted.
		idle();
		assertEquals(0, players.size());
	}

	@Test
	public void downloadLeavesTheWnaFileAndOpensInWhiteNoise() throws Exception {
		// a device with free storage (Robolectric reports none by default)
		ShadowStatFs.registerStats("/", 100000, 50000, 50000);
		MainActivity main = startApp();
		loginGuest(main);
		SoundDetailsActivity details = openFirstFeatured(main);
		// Child 1 of the details list is the row holding the download button; info keeps that row
		// for the three taps below.
		View info = ((ListView) view(details, android.R.id.list)).getChildAt(1);

		tap(info.findViewById(R.id.sound_header_download_button));
		// Waits until the app records exactly one successful download.
		waitFor(() -> SoundListStore.getSuccessfulDownloads().size() == 1);
		assertEquals("s01", SoundListStore.getSuccessfulDownloads().get(0).getString("Uid"));
		File wna = new File(MarketUtils.getDataFilePath("shared"), "soft-rain-on-leaves.wna");
		assertArrayEquals(server().files.get("sample.wna").data, Files.readAllBytes(wna.toPath()));
		// Server threads update the Store, so its counters are read while holding its lock.
		synchronized (server()) {
			assertEquals(311, server().sounds.get("s01").downloads);
		}
		// the hook after a download: the first one gets its own notice instead of an interstitial
		assertEquals("The sound is now in your downloads. Open White Noise to play it.", dialogMessage());
		waitFor(() -> texts(info).contains("Open in White Noise"));

		// no companion app: the install prompt
		tap(info.findViewById(R.id.sound_header_download_button));
		// With no companion package installed, a second tap asks to install it instead of opening
		// the file.
		assertEquals("White Noise is required for playback. Would you like to download the free version?", dialogMessage());

		// with White Noise installed: the .wna opens in it
		PackageInfo companion = new PackageInfo();
		companion.packageName = "com.zenvira.whitenoise.full";
		companion.versionCode = 100;
		shadowOf(main.getPackageManager()).installPackage(companion);
		ComponentName player = new ComponentName(companion.packageName, "com.zenvira.whitenoise.full.Player");
		// The filter matches ACTION_VIEW with a content URI of type application/whitenoise, so the
		// app's open intent resolves to the fake Player activity.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType("application/whitenoise");
		filter.addDataScheme("content");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(player);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(player, filter);
		tap(info.findViewById(R.id.sound_header_download_button));
		Intent open = shadowOf(details).getNextStartedActivity();
		assertEquals(player, open.getComponent());
		// The file is handed over as a content URI from the app's FileProvider, under its
		// shared_internal path, not as a raw file path.
		assertEquals("content://com.zenvira.whitenoise.market.fileprovider/shared_internal/soft-rain-on-leaves.wna", open.getDataString());
	}

	@Test
	public void searchShowsMatchingSounds() {
		MainActivity main = startApp();
		NavigationView drawer = view(main, R.id.nav_view);
		// Runs the drawer item's action directly, without opening the drawer.
		drawer.getMenu().performIdentifierAction(R.id.nav_search, 0);
		SearchActivity search = next(SearchActivity.class, waitForStarted(main, SearchActivity.class));

		// the search icon in the action bar opens the field
		tap(find(search.getWindow().getDecorView(), ActionMenuItemView.class));
		SearchView field = find(search.getWindow().getDecorView(), SearchView.class);
		// Passing true submits the query as the keyboard's search key would.
		field.setQuery("tin roof", true);
		assertEquals(List.of("Rain on a Tin Roof"), results(search));
		assertEquals("Search: tin roof", search.getTitle().toString());
	}

	@Test
	public void similarSoundsShowTheServersRecommendations() throws Exception {
		MainActivity main = startApp();
		SoundDetailsActivity details = openFirstFeatured(main);
		tap(view(details, R.id.action_recommend_sound));
		SearchActivity similar = next(SearchActivity.class, waitForStarted(details, SearchActivity.class));

		// Expected titles come from the server's own recommend answer for s01, so the test does
		// not depend on how the server chooses them.
		assertEquals(serverLabels("/api/recommend/s01"), results(similar));
	}

	/** The labels of the sounds the server answers a GET with. */
	private static List<String> serverLabels(String path) throws Exception {
		URLConnection c = new URL(TestMarketApp.server.getBaseUrl() + path).openConnection();
		try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
			List<String> labels = new ArrayList<>();
			// Reads Results[*].Label from the JSON body, keeping the server's order.
			JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("Results").forEach(e -> labels.add(e.getAsJsonObject().get("Label").getAsString()));
			return labels;
		}
	}

	/**
	 * Depth first: returns the first view of the type, the root included, or null when there is
	 * none.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
