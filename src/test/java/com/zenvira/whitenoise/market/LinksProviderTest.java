/*
 * Checks market links handed to the app and the content provider queried by companion apps. Links
 * travel from the splash screen to the main screen and then to details or a profile, and a second
 * link reaches the running main screen through newIntent. The provider tests sign a member in,
 * place a file in the shared/ data directory, and then read the profile, login and downloads
 * through the ContentResolver before deleting. The last test checks that a delete request cannot
 * reach a file outside shared/.
 */
package com.zenvira.whitenoise.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.activity.ProfileActivity;
import com.zenvira.whitenoise.market.activity.SoundDetailsActivity;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.market.MarketUtils;
import marketserver.Store;

/** Market links handed to the app, and the content provider the companion apps query. */
public class LinksProviderTest extends MarketTestCase {
	/**
	 * Authority and base path of the market's data provider; the file URIs it lists use a
	 * different authority.
	 */
	private static final String PROVIDER = "content://com.zenvira.whitenoise.market.provider/";

	@Test
	public void soundLinkOpensItsDetailsAndUserLinkTheProfile() {
		// The link starts the splash screen, which passes it on to the main screen; each hop is
		// started by hand from the intent the previous one sent.
		Activity splash = start(MarketSplashActivity.class, link("/sound/soft-rain-on-leaves?id=s01"));
		MainActivity main = start(MainActivity.class, waitForStarted(splash, MainActivity.class));
		Activity details = start(SoundDetailsActivity.class, waitForStarted(main, SoundDetailsActivity.class));
		waitFor(() -> texts(details.getWindow().getDecorView()).contains("Soft Rain on Leaves"));

		// A user link sent to the running main screen opens that user's profile with the id as
		// user_id.
		controllerOf(main).newIntent(link("/user/u4"));
		Intent profile = waitForStarted(main, ProfileActivity.class);
		assertEquals("u4", profile.getStringExtra("user_id"));
		Activity shown = start(ProfileActivity.class, profile);
		waitFor(() -> texts(shown.getWindow().getDecorView()).contains("Rina Rain"));
	}

	@Test
	public void linkWithUnknownCommandIsLeftUnhandled() {
		MainActivity main = startApp();
		// An unknown command (lyrics) makes handleIntentUri return false and start nothing.
		assertFalse(MarketUtils.handleIntentUri(main, TestMarketApp.server.getBaseUrl() + "/lyrics/s01", null));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void providerGivesCompanionAppsTheProfileAndDownloadsAndDeletesOne() throws IOException {
		MainActivity main = startApp();
		Store.User member = registerMember(main, "companion@example.com");
		// A file in shared/ gives the downloads listing exactly one entry, looked up below by this
		// name.
		File wna = new File(MarketUtils.getDataFilePath("shared/"), "soft-rain-on-leaves.wna");
		wna.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(wna)) {
			out.write(new byte[] { 'P', 'K' });
		}
		ContentResolver resolver = app().getContentResolver();
		// The profile query needs the session's profile, which loads after registration.
		waitFor(() -> LoginManager.getInstance(main).getSession().hasProfile());

		try (Cursor profile = resolver.query(Uri.parse(PROVIDER + "data/profile"), null, null, null, null)) {
			assertTrue(profile.moveToFirst());
			assertEquals(member.id, profile.getString(profile.getColumnIndexOrThrow("userId")));
			assertEquals("companion@example.com", profile.getString(profile.getColumnIndexOrThrow("email")));
		}
		try (Cursor login = resolver.query(Uri.parse(PROVIDER + "data/login"), null, null, null, null)) {
			assertTrue(login.moveToFirst());
			assertEquals(member.id, login.getString(login.getColumnIndexOrThrow("userId")));
			// The member signed in by email, so the login row reports "email" as its type.
			assertEquals("email", login.getString(login.getColumnIndexOrThrow("loginType")));
		}
		try (Cursor downloads = resolver.query(Uri.parse(PROVIDER + "downloads"), null, null, null, null)) {
			assertEquals(1, downloads.getCount());
			assertTrue(downloads.moveToFirst());
			assertEquals("soft-rain-on-leaves.wna", downloads.getString(downloads.getColumnIndexOrThrow("name")));
			Uri uri = Uri.parse(downloads.getString(downloads.getColumnIndexOrThrow("uri")));
			// Each download is listed with a URI from the separate fileprovider authority, ending
			// in the file's name.
			assertEquals("com.zenvira.whitenoise.market.fileprovider", uri.getAuthority());
			assertEquals("soft-rain-on-leaves.wna", uri.getLastPathSegment());
		}
		// delete returns the number removed, 1 here, and the file is gone from disk.
		assertEquals(1, resolver.delete(Uri.parse(PROVIDER + "delete/soft-rain-on-leaves.wna"), null, null));
		assertFalse(wna.exists());
	}

	@Test
	public void providerDeletesOnlyFromShared() throws IOException {
		startApp();
		new File(MarketUtils.getDataFilePath("shared/")).mkdirs();
		File outside = new File(MarketUtils.getDataFilePath(""), "kept.wna");
		try (FileOutputStream out = new FileOutputStream(outside)) {
			out.write(new byte[] { 'P', 'K' });
		}
		// %2F decodes to a slash, so the requested name is ../kept.wna; the provider removes
		// nothing and the file above shared/ stays.
		assertEquals(0, app().getContentResolver().delete(Uri.parse(PROVIDER + "delete/..%2Fkept.wna"), null, null));
		assertTrue(outside.exists());
	}

	private static Intent link(String path) {
		// ACTION_VIEW on the server's base URL plus the path, as a browser would hand over a
		// market link.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(TestMarketApp.server.getBaseUrl() + path));
	}
}
