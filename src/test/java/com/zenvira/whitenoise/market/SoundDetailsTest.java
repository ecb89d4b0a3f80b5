/*
 * Exercises the sound details screen opened from the first Featured card, against the in-process
 * market server. Tests register a member, log in a guest or change server data directly, then act
 * on the header, the comment rows and the comment box. They check both the rows shown and the
 * server's sounds and comments, reading the latter under the server's monitor. row finds a comment
 * row by the start of its first text, which is the author's name followed by the message; post
 * fills the comment box and presses send. The tall-screen qualifier lets the list lay out every
 * row at once, so row, which scans only laid-out children, can reach all comments.
 */
package com.zenvira.whitenoise.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.activity.LoginActivity;
import com.zenvira.whitenoise.market.activity.SoundDetailsActivity;

import marketserver.MarketServer;
import marketserver.Store;

/** A sound's details page, reached by a tap on a Featured card, against the in-process server. */
@Config(qualifiers = "h2000dp")
public class SoundDetailsTest extends MarketTestCase {

	/** The comment row shown whose text starts with the given name (and message), or null. */
	private static View row(SoundDetailsActivity details, String text) {
		// Only children the ListView has laid out are scanned; rows scrolled away would not be
		// found.
		ListView list = details.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			// Only rows holding a sound_row_fav_button count as comment rows, and the first text
			// of such a row carries the author and the message.
			if (v.findViewById(R.id.sound_row_fav_button) != null && texts(v).get(0).startsWith(text)) return v;
		}
		return null;
	}

	private static void post(SoundDetailsActivity details, String message) {
		EditText edit = view(details, R.id.sound_comment_edittext);
		edit.setText(message);
		tap(view(details, R.id.send_comment_button));
	}

	/**
	 * The comment is matched by exact message and is null when none matches, which tests use to
	 * prove that a comment was never sent or was deleted.
	 */
	private static Store.Comment serverComment(String message) {
		synchronized (server()) {
			return server().comments.values().stream().filter(c -> c.message.equals(message)).findFirst().orElse(null);
		}
	}

	/**
	 * Checks the header counts, the description with its tags, and that a reply is listed directly
	 * under its parent comment.
	 */
	@Test
	public void detailsShowTheServersSoundAndThreadedComments() {
		SoundDetailsActivity details = openFirstFeatured(startApp());

		assertEquals("Soft Rain on Leaves", details.getTitle().toString());
		List<String> shown = texts(view(details, android.R.id.list));
		// header: title, hearts, comments, downloads; then the description with its tags
		assertEquals(List.of("Soft Rain on Leaves", "Preview", "42", "2", "310"), shown.subList(0, 5));
		// The description and its tag list share one text entry, so both are checked on it.
		assertTrue(shown.get(6), shown.get(6).startsWith("Light rain on a forest canopy.") && shown.get(6).contains("Tags: [ Rain ] [ Nature ]"));
		// the comments, the reply c2 right under its parent c1
		int parent = shown.indexOf("Sam Sleeper Perfect for falling asleep, thank you!\n");
		assertTrue(shown.toString(), parent > 6);
		// The reply's text is expected exactly three entries after its parent's, which pins it
		// directly under the parent.
		assertEquals("Rina Rain Glad you like it, recorded it last week.\n", shown.get(parent + 3));
	}

	/**
	 * The header's share button sends a heart for the sound, as the count moving from 42 to 43
	 * shows. The comment row's fav button hearts the comment.
	 */
	@Test
	public void memberHeartsTheSoundAndAComment() {
		MainActivity main = startApp();
		Store.User me = registerMember(main, "hearts@example.com");
		SoundDetailsActivity details = openFirstFeatured(main);
		View header = ((ListView) view(details, android.R.id.list)).getChildAt(0);

		tap(header.findViewById(R.id.sound_header_share_button));
		// Waits for the header to show one more than the seeded 42 hearts.
		waitFor(() -> texts(header).contains("43"));
		synchronized (server()) {
			assertTrue(server().sounds.get("s01").heartedBy.contains(me.id));
			assertEquals(43, server().sounds.get("s01").hearts);
		}

		tap(row(details, "Sam Sleeper").findViewById(R.id.sound_row_fav_button));
		// Waits until the comment row shows the updated heart count.
		waitFor(() -> texts(row(details, "Sam Sleeper")).contains("2"));
		synchronized (server()) {
			assertTrue(server().comments.get("c1").heartedBy.contains(me.id));
		}
	}

	/**
	 * Posts a top-level comment, replies to another user's comment, then deletes the member's own
	 * comment, checking the server after each step.
	 */
	@Test
	public void memberCommentsRepliesAndDeletesOwnComment() {
		MainActivity main = startApp();
		Store.User me = registerMember(main, "talk@example.com");
		// replying asks for a verified address
		LoginManager login = LoginManager.getInstance(main);
		// Verification is polled through isEmailVerified and completes before the screen opens, so
		// the reply path is available.
		login.sendVerificationEmail();
		waitFor(login::isEmailVerified);
		SoundDetailsActivity details = openFirstFeatured(main);

		post(details, "Lovely rain for a long night.");
		// The new row starts with the member's display name followed by the message.
		waitFor(() -> row(details, "talk Lovely rain for a long night.") != null);
		Store.Comment mine = serverComment("Lovely rain for a long night.");
		assertEquals(me.id, mine.userId);
		// A top-level comment has an empty replyUid.
		assertEquals("", mine.replyUid);

		// a reply lands under its parent; the parent is left as it was
		tap(row(details, "Sam Sleeper").findViewById(R.id.sound_row_options_button));
		assertEquals("@Sam Sleeper ", ((TextView) view(details, R.id.sound_replying_to)).getText().toString());
		post(details, "Same here, it works every time.");
		waitFor(() -> row(details, "talk Same here") != null);
		// The reply's replyUid holds its parent's id.
		assertEquals("c1", serverComment("Same here, it works every time.").replyUid);
		synchronized (server()) {
			assertEquals("Perfect for falling asleep, thank you!", server().comments.get("c1").message);
		}
		List<String> shown = texts(view(details, android.R.id.list));
		// The same three-entry spacing as in the first test places the reply directly under its
		// parent.
		assertEquals(shown.indexOf("Sam Sleeper Perfect for falling asleep, thank you!\n") + 3, shown.indexOf("talk Same here, it works every time.\n"));

		// delete is offered on one's own comments only
		assertEquals(View.GONE, row(details, "Sam Sleeper").findViewById(R.id.sound_row_play_button).getVisibility());
		// sound_row_play_button acts as the delete button on comment rows and is hidden on other
		// users' rows.
		tap(row(details, "talk Lovely").findViewById(R.id.sound_row_play_button));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row disappears only after the server has answered the delete.
		waitFor(() -> row(details, "talk Lovely") == null);
		assertNull(serverComment("Lovely rain for a long night."));
	}

	/**
	 * Makes the first request for the sound's comments fail, then checks that a comment posted
	 * afterwards still appears.
	 */
	@Test
	public void commentPostedAfterTheCommentsFailedToLoadShows() throws Exception {
		MainActivity main = startApp();
		registerMember(main, "late@example.com");
		// the server fails the sound's comments once
		Field field = MarketServer.class.getDeclaredField("http");
		field.setAccessible(true);
		HttpServer http = (HttpServer) field.get(TestMarketApp.server);
		AtomicBoolean failed = new AtomicBoolean();
		HttpContext failing = http.createContext("/api/comments/s01", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
			failed.set(true);
		});
		feed(main).getChildAt(0).performClick();
		SoundDetailsActivity details = next(SoundDetailsActivity.class, waitForStarted(main, SoundDetailsActivity.class));
		// Waits until the failing handler has run and the content is showing, then removes the
		// context so later requests reach the normal handler.
		waitFor(() -> failed.get() && view(details, R.id.sound_content_layout).isShown());
		http.removeContext(failing);

		post(details, "Lovely rain for a long night.");
		waitFor(() -> row(details, "late Lovely rain for a long night.") != null);
	}

	/**
	 * Leaves the screen right after sending and checks that the text is saved as a draft
	 * meanwhile, then removed once the server stores the comment.
	 */
	@Test
	public void commentPostedAsTheUserLeavesIsNotKeptAsADraft() {
		MainActivity main = startApp();
		registerMember(main, "leaving@example.com");
		SoundDetailsActivity details = openFirstFeatured(main);
		// The default preferences file is named after the package with a "_preferences" suffix.
		SharedPreferences prefs = app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_PRIVATE);

		// back to the feed before the server answers: the text is kept as a draft meanwhile
		synchronized (server()) {
			// While the test holds the server's monitor, server code that locks on it cannot store
			// the comment, so the draft can be checked before the post completes.
			post(details, "Lovely rain for a long night.");
			// The last entry of the inherited controllers list drives the details screen, which is
			// paused, stopped and destroyed as when the user leaves.
			controllers.get(controllers.size() - 1).pause().stop().destroy();
			assertTrue(prefs.contains("comment.msg.s01"));
		}
		waitFor(() -> serverComment("Lovely rain for a long night.") != null);
		// The draft key, made of "comment.msg." and the sound id, is cleared once the post
		// succeeds.
		waitFor(() -> !prefs.contains("comment.msg.s01"));
	}

	/**
	 * Gives a member the moderator flag on the server, logs in again, and deletes another user's
	 * comment.
	 */
	@Test
	public void moderatorDeletesAnyComment() {
		MainActivity main = startApp();
		Store.User me = registerMember(main, "mod@example.org");
		synchronized (server()) {
			// Set under the server's lock because server code reads the same user record.
			me.isModerator = 1;
		}
		// signs in again, so the app learns the role
		LoginManager login = LoginManager.getInstance(main);
		Bundle extra = new Bundle();
		extra.putString("extra.user", "mod@example.org");
		extra.putString("extra.password", "secret-mod@example.org");
		login.login(main, "email", extra);
		waitFor(login::isModerator);
		SoundDetailsActivity details = openFirstFeatured(main);

		// For a moderator the delete button is shown on another user's comment as well.
		tap(row(details, "Sam Sleeper").findViewById(R.id.sound_row_play_button));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> row(details, "Sam Sleeper") == null);
		synchronized (server()) {
			assertFalse(server().comments.containsKey("c1"));
		}
	}

	/**
	 * Checks the share intent's subject and link, and that only the store buttons the server
	 * provides are shown.
	 */
	@Test
	public void infoRowSharesAndOpensStoreLinks() {
		SoundDetailsActivity details = openFirstFeatured(startApp());
		ListView list = view(details, android.R.id.list);

		tap(list.findViewById(R.id.action_detail_share));
		// Sharing goes through a chooser, and the actual share intent rides in its EXTRA_INTENT
		// extra.
		Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Soft Rain on Leaves", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/sound/soft-rain-on-leaves?id=s01"));

		// the server's store links show as buttons; the others stay hidden
		assertEquals(View.GONE, list.findViewById(R.id.more_in_amazon_button).getVisibility());
		// A shown store button starts an activity whose data is that store's link.
		tap(list.findViewById(R.id.more_in_play_button));
		assertEquals("https://play.example/store/soft-rain-on-leaves", shadowOf(details).getNextStartedActivity().getDataString());
		tap(list.findViewById(R.id.more_in_spotify_button));
		assertEquals("https://spotify.example/track/soft-rain-on-leaves", shadowOf(details).getNextStartedActivity().getDataString());
	}

	/**
	 * A guest's heart opens a login screen without the guest option. Once the guest returns, a
	 * dialog explains the limits, and neither hearts nor comments reach the server.
	 */
	@Test
	public void guestCannotHeartOrComment() {
		MainActivity main = startApp();
		loginGuest(main);
		SoundDetailsActivity details = openFirstFeatured(main);

		// a heart opens the login screen without the guest choice
		tap(view(details, R.id.sound_header_share_button));
		Intent login = waitForStarted(details, LoginActivity.class);
		// The default of true makes the check fail if the extra is missing altogether.
		assertFalse(login.getBooleanExtra("showGuest", true));
		// back from it still a guest: the app says what a guest can't do
		shadowOf(details).receiveResult(login, Activity.RESULT_OK, null);
		idle();
		assertTrue(dialogMessage(), dialogMessage().contains("you cannot leave comments or send hearts"));

		post(details, "Lovely rain for a long night.");
		// Posting as a guest opens the login screen again instead of sending.
		waitForStarted(details, LoginActivity.class);
		synchronized (server()) {
			// Hearts stay at the seeded 42.
			assertEquals(42, server().sounds.get("s01").hearts);
		}
		assertNull(serverComment("Lovely rain for a long night."));
	}

	@Test
	public void tooShortCommentIsNotSent() {
		MainActivity main = startApp();
		registerMember(main, "short@example.com");
		SoundDetailsActivity details = openFirstFeatured(main);

		post(details, "Nice!");
		// The comment is refused before sending, and the text stays in the box so the user can
		// extend it.
		assertEquals("Tell us a little more detail in your comment.", dialogMessage());
		assertEquals("Nice!", ((EditText) view(details, R.id.sound_comment_edittext)).getText().toString());
	}

	@Test
	public void unknownSoundShowsTheServersError() {
		MainActivity main = startApp();
		// The feed is fetched before the deletion, so the card for the deleted sound is still
		// there to tap.
		RecyclerView feed = feed(main);
		// the sound is gone from the server since the feed was loaded
		synchronized (server()) {
			server().deleteSound(server().sounds.get("s01"));
		}
		feed.getChildAt(0).performClick();
		SoundDetailsActivity details = next(SoundDetailsActivity.class, waitForStarted(main, SoundDetailsActivity.class));

		// loading_view shows the server's error text while the content layout stays GONE.
		waitFor(() -> texts(view(details, R.id.loading_view)).contains("The requested sound is not available."));
		assertEquals(View.GONE, view(details, R.id.sound_content_layout).getVisibility());
	}
}
