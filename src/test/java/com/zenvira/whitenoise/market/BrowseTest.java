/*
 * Drives the main screen's feeds against the test server and checks each list against the server's
 * own data: Featured paging and pull to refresh, Categories favourites and the in-place tag page,
 * Chatter on a later run, and an error body shown in place of the list. One test builds a
 * PagedAdapter with no views to trace the paging rule by item counts and requested offsets. Server
 * data is read through server() and edited under its monitor. Lists are read through their
 * adapter's items, and taps go through performClick followed by idle or waitFor.
 */
package com.zenvira.whitenoise.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpServer;
import com.zenvira.whitenoise.market.WebClient.MarketClient;
import com.zenvira.whitenoise.market.activity.SoundDetailsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import ads.mediation.NativeAdHelper;
import app.datacollection.PagedAdapter;
import app.marketdata.MarketJsonParser;
import marketserver.Store;

/** Browsing from the main screen: the Featured and Recent feeds, Categories and Chatter. */
public class BrowseTest extends MarketTestCase {

	/** The first run opens Featured, pages on to the server's last featured sound, refreshes, opens and hearts a sound. */
	@Test
	public void featuredShowsTheServersFeaturedSoundsPageByPage() throws Exception {
		MainActivity main = startApp();
		RecyclerView list = view(main, R.id.recycler_view);
		// Keeps the server's recent() order, filtered to sounds tagged "feature"; the feed must
		// show exactly this order. subList(0, 50) below needs more than 50 featured sounds, and
		// the single scroll after it expects all the rest to arrive in one page.
		List<String> featured = server().recent().stream().filter(s -> Store.tagList(s.tags).contains("feature"))
				.map(s -> s.uid).collect(Collectors.toList());
		waitFor(() -> list.getChildCount() > 0);
		assertEquals("Featured", main.getTitle().toString());
		assertEquals(featured.subList(0, 50), soundUids(list));

		// scrolling to the end loads the next (short, so last) page
		list.scrollBy(0, 1000000);
		// Advances the paused main looper's clock by 50 ms so any delayed messages posted by the
		// scroll run before the wait for the next page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		waitFor(() -> soundUids(list).size() == featured.size());
		assertEquals(featured, soundUids(list));
		// A trailing loading row makes the item count one more than the data count (51 for a full
		// first page in pagingEndsOnAShortPage), so equality shows the last page left no loading
		// row.
		assertEquals(list.getAdapter().getItemCount(), ((PagedAdapter<?>) list.getAdapter()).getDataCount());

		// pull to refresh shows what the server holds now
		list.scrollToPosition(0);
		// The rename is made while holding the server object's monitor, so it does not interleave
		// with other code that also synchronizes on it.
		synchronized (server()) {
			server().sounds.get(featured.get(0)).label = "Rain Renamed";
		}
		SwipeRefreshLayout refresh = view(main, R.id.swipe_refresh_layout);
		pullToRefresh(refresh);
		waitFor(() -> texts(list).contains("Rain Renamed"));
		// pullToRefresh switched the spinner on, so false here shows the app cleared it once the
		// reload finished.
		assertFalse(refresh.isRefreshing());

		// After scrollToPosition(0), child 0 is the first featured sound, so the details screen
		// must receive its uid as the soundId extra.
		list.getChildAt(0).performClick();
		assertEquals(featured.get(0), waitForStarted(main, SoundDetailsActivity.class).getStringExtra("soundId"));

		// Hearting needs a member; the heart is checked on the server's copy of the sound, not in
		// the row.
		Store.User member = registerMember(main, "fan@example.com");
		list.getChildAt(0).findViewById(R.id.toolbar_item_favorite).performClick();
		waitFor(() -> server().sounds.get(featured.get(0)).heartedBy.contains(member.id));
	}

	/** Favouring a tag groups it under the favourites and the server keeps it; a tag's sounds open in place. */
	@Test
	public void categoriesFavourAndOpenATag() {
		MainActivity main = startApp();
		Store.User member = registerMember(main, "tags@example.com");
		main.findViewById(R.id.nav_category).performClick();
		idle();
		View page = main.getSupportFragmentManager().findFragmentByTag("CategoryListFragment").getView();
		RecyclerView list = page.findViewById(R.id.recycler_view);
		ViewAnimator pages = page.findViewById(R.id.content_animator);
		waitFor(() -> texts(list).contains("Rain"));
		// Rain is listed before Ocean until a tag is favoured.
		assertEquals(List.of("Rain", "Ocean"), texts(list).subList(0, 2));

		row(list, "Ocean").findViewById(R.id.button).performClick();
		waitFor(() -> texts(list).contains("Favorite Categories"));
		// Favouring regroups the list under two header rows, favourites first, with each tag
		// listed only once.
		assertEquals(List.of("Favorite Categories", "Ocean", "All Categories", "Rain"), texts(list).subList(0, 4));
		// The row reads "Ocean" while the member's saved tag is the lowercase "ocean".
		assertEquals(List.of("ocean"), new ArrayList<>(member.favTags));

		// a header row opens nothing
		row(list, "Favorite Categories").performClick();
		idle();
		// Child 0 of the animator is the tag list and child 1 the tag's sound list; a header tap
		// leaves child 0 in view.
		assertEquals(0, pages.getDisplayedChild());

		row(list, "Ocean").performClick();
		idle();
		assertEquals(1, pages.getDisplayedChild());
		assertEquals("Ocean Sounds", main.getTitle().toString());
		RecyclerView sounds = pages.getChildAt(1).findViewById(R.id.recycler_view);
		waitFor(() -> texts(sounds).contains("Harbour Waves"));
		shadowOf(main).clickMenuItem(R.id.menu_item_info);
		idle();
		assertEquals("Waves, surf and harbours.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Back leaves the activity running, swaps the animator back to the list and restores the
		// Categories title.
		main.onBackPressed();
		idle();
		assertEquals(0, pages.getDisplayedChild());
		assertEquals("Categories", main.getTitle().toString());
	}

	/** Later runs open Chatter: the server's latest comments; a tap opens the sound at its comments. */
	@Test
	public void chatterShowsTheServersRecentComments() {
		// The flag is committed synchronously into the default preferences file (package name plus
		// "_preferences") before the start, so the app opens Chatter instead of Featured.
		app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean("PROPERTY_APP_RUN_BEFORE", true).commit();
		MainActivity main = startApp();
		assertEquals("Chatter", main.getTitle().toString());
		RecyclerView list = view(main, R.id.recycler_view);
		waitFor(() -> list.getChildCount() > 0);
		List<Store.Comment> latest = server().comments.values().stream()
				.sorted(Comparator.comparingLong((Store.Comment c) -> -c.posted)).collect(Collectors.toList());
		@SuppressWarnings("unchecked")
		List<JSONObject> shown = ((PagedAdapter<JSONObject>) list.getAdapter()).getItems();
		assertEquals(latest.stream().map(c -> c.message).collect(Collectors.toList()),
				shown.stream().map(MarketJsonParser::getMessage).collect(Collectors.toList()));
		assertTrue(texts(list.getChildAt(0)).contains(latest.get(0).message));

		list.getChildAt(0).performClick();
		Intent details = waitForStarted(main, SoundDetailsActivity.class);
		assertEquals(latest.get(0).soundUid, details.getStringExtra("soundId"));
		// The startComment extra asks the details screen to open at its comments.
		assertTrue(details.getBooleanExtra("startComment", false));
	}

	/** A full page, or half of one, pages on; a shorter page is the last: no loading row, no further request. */
	@Test
	public void pagingEndsOnAShortPage() {
		// Records the offset of each page request; the lambda stands as the adapter's loader and
		// never answers, so only onPageResult adds items.
		List<Integer> offsets = new ArrayList<>();
		PagedAdapter<JSONObject> adapter = new PagedAdapter<JSONObject>(app(), (a, offset, limit) -> offsets.add(offset)) {
			@Override
			public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				// Nothing attaches the adapter to a RecyclerView, so no view holder is ever asked
				// for.
				return null;
			}
		};
		adapter.requestMoreIfIdle();
		adapter.onPageResult(page(50), true);
		// 50 items plus one loading row, because a full page of 50 pages on.
		assertEquals(51, adapter.getItemCount());
		adapter.requestMoreIfIdle();
		adapter.onPageResult(page(25), true);
		// 50 + 25 + 1: half a page (25) still counts as a full enough page to request more.
		assertEquals(76, adapter.getItemCount());
		adapter.requestMoreIfIdle();
		adapter.onPageResult(page(24), true);
		// 50 + 25 + 24 with no loading row: 24 is below half a page, so this is the last page.
		assertEquals(99, adapter.getItemCount());
		adapter.requestMoreIfIdle();
		// Offsets advance by 50 per request whatever came back (25 did not make it 75), and the
		// fourth call requests nothing.
		assertEquals(List.of(0, 50, 100), offsets);
	}

	/** A feed the server answers with an error shows the server's message in place of the list. */
	@Test
	public void aServerErrorShowsItsMessageInTheList() throws Exception {
		MainActivity main = startApp();
		// Port 0 lets the system pick a free port on loopback; the chosen port is read back for
		// setHost.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			byte[] body = "{\"Type\":\"Error\",\"Message\":\"maintenance\"}".getBytes(StandardCharsets.UTF_8);
			// The status code and the body's Message both appear in the text the list shows: "503:
			// maintenance".
			exchange.sendResponseHeaders(503, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		failing.start();
		try {
			MarketClient.getInstance(main).setHost("http://127.0.0.1:" + failing.getAddress().getPort());
			main.findViewById(R.id.nav_recent).performClick();
			String message = "There was a problem communicating with the Market: 503: maintenance";
			waitFor(() -> texts(view(main, R.id.mainFrame)).contains(message));
			// The list is hidden (GONE) while the message fills the frame.
			assertEquals(View.GONE, view(main, R.id.recycler_view).getVisibility());
		}
		finally {
			failing.stop(0);
		}
	}

	/**
	 * Empty JSON objects are enough, since the paging test checks only counts and offsets.
	 */
	private static List<JSONObject> page(int size) {
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < size; i++) items.add(new JSONObject());
		return items;
	}

	/**
	 * Pull to refresh: the spinner shows and the list's refresh listener runs (the layout calls it at
	 * the end of a spinner animation that Robolectric never draws).
	 */
	private static void pullToRefresh(SwipeRefreshLayout layout) throws ReflectiveOperationException {
		// Reads the listener the app registered from the layout's private mListener field;
		// getDeclaredField throws NoSuchFieldException if the field is absent.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// The spinner goes on before the listener runs, as a real pull would leave it, so the test
		// can later check that the app turned it off.
		layout.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	private static View row(RecyclerView list, String text) {
		// Only attached children are searched, so a row scrolled off screen fails with the texts
		// that are shown.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
		}
		throw new AssertionError("No row " + text + " in " + texts(list));
	}

	@SuppressWarnings("unchecked")
	private static List<String> soundUids(RecyclerView list) {
		// Ad items are dropped so the uids compare one to one with the server's featured list.
		return ((PagedAdapter<JSONObject>) list.getAdapter()).getItems().stream().filter(o -> !NativeAdHelper.isAdItem(o))
				.map(MarketJsonParser::getResolvedUid).collect(Collectors.toList());
	}
}
