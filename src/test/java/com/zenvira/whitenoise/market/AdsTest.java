/*
 * Robolectric tests that start the app against the test server and check how ads appear: promo and
 * native rows in the Featured feed, the bottom banner, the remote-config switch for the banner,
 * and the consent dialog opened by a debug link. Each test writes remote_config.json before
 * startApp, because the app reads that file at launch. The helpers wait until the feed holds more
 * than 40 items and tell ad rows from sound cards by their view type.
 */
package com.zenvira.whitenoise.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.ump.UserMessagingPlatform;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.whitenoise.market.WebClient.LoginManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ads.mediation.BannerAdView;
import marketserver.Store;

/** Banner, native rows and consent for non-subscribers; none of it for subscribers. */
public class AdsTest extends MarketTestCase {

	@Test
	public void nonSubscriberGetsConsentAskedPromoRowsEveryTwentyItemsAndBanner() throws Exception {
		remoteConfig("{\"ad_banner\": true}");
		MainActivity main = startApp();
		RecyclerView feed = featuredFeed(main);

		// Ad rows are the items whose view type is 10 or more. With more than 40 items they fall
		// at positions 20 and 40.
		assertEquals(List.of(20, 40), adRows(feed));
		// Scrolling brings row 20 into the layout so that its view holder can be found; positions
		// that are off screen have no holder.
		feed.scrollToPosition(20);
		idle();
		assertTrue(texts(feed.findViewHolderForAdapterPosition(20).itemView).contains(main.getString(R.string.promo_headline)));
		ViewGroup banner = view(main, R.id.ad_bottom_container);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner.getChildAt(0) instanceof BannerAdView);
		assertTrue(UserMessagingPlatform.getConsentInformation(main).canRequestAds());
	}

	@Test
	public void subscriberOnTheServerGetsNoAdRowsNorBanner() throws Exception {
		remoteConfig("{\"ad_banner\": true}");
		MainActivity main = startApp();
		RecyclerView feed = featuredFeed(main);
		// The member is registered and then logged out so that its subscription expiry can be set
		// in the server store before the next login reads it. 86400000 ms is one day, so the
		// subscription runs for 30 days.
		Store.User user = registerMember(main, "fan@example.com");
		LoginManager.getInstance(main).logout();
		user.subExpires = System.currentTimeMillis() + 86400000L * 30;

		logIn(main, "fan@example.com");
		// Ad rows disappear asynchronously once the login reports a subscriber, so the test polls
		// instead of asserting at once.
		waitFor(() -> adRows(feed).isEmpty());
		assertEquals(0, ((ViewGroup) view(main, R.id.ad_bottom_container)).getChildCount());
		assertFalse(AppContext.getAdController().hasBanner());
	}

	@Test
	public void remoteConfigAdBannerFalseKeepsTheBannerOff() throws Exception {
		remoteConfig("{\"ad_banner\": false}");
		MainActivity main = startApp();
		featuredFeed(main);
		assertEquals(View.GONE, view(main, R.id.ad_bottom_container).getVisibility());
		assertFalse(AppContext.getAdController().hasBanner());
	}

	@Test
	public void consentDialogOfTheDebugLinkOpensAgainAfterTheScreenIsRotated() throws Exception {
		// the service menu's banner mediation set to MAX
		app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
				.putString("service_banner_mediation", "max").putBoolean("chatter_prompt_displayed", true).commit();
		MainActivity main = startApp();
		String message = main.getString(R.string.consent_dialog_message);
		debugLink(main, "/debug/gdpr");
		assertEquals(message, dialogMessage());
		Dialog first = ShadowDialog.getLatestDialog();

		// Rotation recreates the activity, so the link is sent to the new instance. The dialog
		// that shows afterwards must be a new one, not the one from before the rotation.
		main = rotate(main, created -> { });
		debugLink(main, "/debug/gdpr");
		assertNotSame(first, ShadowDialog.getLatestDialog());
		assertEquals(message, dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Pressing the dialog's positive button must record consent in AppLovin's privacy
		// settings.
		assertTrue(AppLovinPrivacySettings.hasUserConsent(main));
	}

	// ---- helpers ----

	/** A link handed to the running main screen, as Android hands its single-task activity a new intent. */
	private void debugLink(MainActivity main, String path) {
		controllerOf(main).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(TestMarketApp.server.getBaseUrl() + path)));
		idle();
	}

	/** The remote config values the app reads when it opens remote config (at launch). */
	private static void remoteConfig(String json) throws Exception {
		Files.write(new File(app().getFilesDir(), "remote_config.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	/** The Featured feed the main screen opens with, once the server's sounds are in. */
	private static RecyclerView featuredFeed(Activity main) {
		RecyclerView feed = view(main, R.id.recycler_view);
		// Waiting for more than 40 items leaves room for the ad row at position 40 that the first
		// test checks.
		waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 40);
		return feed;
	}

	/** Positions of the rows that are not sound cards (promo or native ad rows). */
	private static List<Integer> adRows(RecyclerView feed) {
		List<Integer> rows = new ArrayList<>();
		for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
			if (feed.getAdapter().getItemViewType(i) >= 10) rows.add(i);
		}
		return rows;
	}

	/** Email sign-in of an existing member through the app's own login. */
	private static void logIn(Activity activity, String email) {
		Bundle extra = new Bundle();
		extra.putString("extra.user", email);
		extra.putString("extra.password", "secret-" + email);
		LoginManager login = LoginManager.getInstance(activity);
		login.login(activity, "email", extra);
		// Waits for subscriber status rather than plain login, so the caller sees the subscription
		// already applied.
		waitFor(login::isSubscriber);
	}
}
