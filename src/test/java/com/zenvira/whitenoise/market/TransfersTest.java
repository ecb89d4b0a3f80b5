/*
 * Checks the transfers screen end to end against the test market server. Each test starts the app,
 * usually registers a member, and sends a market link to the running main screen. That link opens
 * TransfersActivity, and the test then polls the list's visible text. Side effects are checked in
 * the server's store, read through server(). Uploads get their input from sceneExtras, which
 * writes a scene's plist, image and sound files into the cache directory and passes their file
 * URIs as the uploadFiles extra.
 */
package com.zenvira.whitenoise.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.zenvira.whitenoise.market.WebClient.TransferManager;
import com.zenvira.whitenoise.market.activity.LoginActivity;
import com.zenvira.whitenoise.market.activity.TransfersActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.market.MarketUtils;
import app.market.SoundListStore;
import marketserver.Store;

/** The transfers list (downloads, uploads sent by the companion app, retry, delete) and the share card. */
public class TransfersTest extends MarketTestCase {

	@Test
	public void finishedDownloadShowsUnderDownloadedAndDeleteRemovesItsFile() {
		MainActivity main = startApp();
		registerMember(main, "listener@example.com");
		// The count is read before the link is opened, so the later check proves this download
		// raised it by exactly one.
		int downloads = server().sounds.get("s01").downloads;
		TransfersActivity transfers = openLink(main, "/download/s01", null);
		ListView list = view(transfers, android.R.id.list);

		waitFor(() -> texts(list).contains("Downloaded") && texts(list).contains("Soft Rain on Leaves"));
		// get(0) relies on this being the only finished download, which holds because
		// TestMarketApp clears SoundListStore's static state for each test.
		File file = MarketUtils.getSoundFile(SoundListStore.getSuccessfulDownloads().get(0));
		assertTrue(file.exists());
		assertEquals(downloads + 1, server().sounds.get("s01").downloads);

		AlertDialog menu = longPressRow(list, "Soft Rain on Leaves");
		assertEquals(List.of("Open", "View", "Delete", "Cancel"), menuTitles(menu));
		// The click position comes from the menu's own titles, so the test still finds Delete if
		// items are reordered.
		menu.getListView().performItemClick(null, menuTitles(menu).indexOf("Delete"), 0);
		idle();
		assertFalse(file.exists());
		assertFalse(texts(list).contains("Soft Rain on Leaves"));
	}

	@Test
	public void sceneSentByCompanionAppBecomesAServerSoundShownUnderUploadedWithShareCard() throws IOException {
		MainActivity main = startApp();
		Store.User member = registerMember(main, "recordist@example.com");
		TransfersActivity transfers = openLink(main, "/share/scene-one", sceneExtras("scene-one", 2));
		ListView list = view(transfers, android.R.id.list);

		// The share card is a CustomAdActivity started by the transfers screen once the upload is
		// done. Its sound.url extra ends in /sound/<slug>?id=<uid>, for example ?id=scene-one
		// here.
		Intent card = waitForStarted(transfers, CustomAdActivity.class);
		Store.Sound sound = server().sounds.get("scene-one");
		assertEquals("Creek at Dawn", sound.label);
		// The server must credit the upload to the member who registered, not just store it.
		assertEquals(member.id, sound.userId);
		assertTrue(card.getStringExtra("sound.url").endsWith("/sound/" + sound.slug + "?id=scene-one"));
		waitFor(() -> texts(list).contains("Uploaded") && texts(list).contains("Creek at Dawn"));

		// The card intent captured above is launched on its own to check that its layout shows the
		// share action.
		Activity shown = start(CustomAdActivity.class, card);
		assertTrue(texts(shown.getWindow().getDecorView()).contains("Share Sound"));
	}

	@Test
	public void sceneWithMoreThanFiveSoundsIsRefusedWithTheAppsMessage() throws IOException {
		MainActivity main = startApp();
		registerMember(main, "crowded@example.com");
		// Six layers go into the scene's sounds array, against two in the upload test that
		// succeeds. The app must refuse it with its read-failure message and queue no transfer.
		openLink(main, "/share/scene-six", sceneExtras("scene-six", 6));

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertEquals("Market failed to read necessary files for upload.", shadowOf(alert).getMessage().toString());
		TransferManager transfers = TransferManager.getInstance(main);
		assertTrue(transfers.getActiveTasks().isEmpty() && transfers.getPendingTasks().isEmpty());
	}

	@Test
	public void uploadWhileLoggedOutAsksToLogInAndRetriesAfter() throws IOException {
		MainActivity main = startApp();
		// No member is registered, so the upload cannot authenticate. The screen opens login and
		// marks the row for retry, and the server gets no sound.
		TransfersActivity transfers = openLink(main, "/share/scene-late", sceneExtras("scene-late", 1));
		ListView list = view(transfers, android.R.id.list);

		Intent login = waitForStarted(transfers, LoginActivity.class);
		waitFor(() -> texts(list).contains("Upload failed. Tap to retry."));
		assertNull(server().sounds.get("scene-late"));

		registerMember(transfers, "late@example.com");
		// The login result is delivered to the transfers screen only after the member exists. That
		// result is what triggers the retry, which then reaches the server.
		shadowOf(transfers).receiveResult(login, Activity.RESULT_OK, null);
		waitFor(() -> server().sounds.containsKey("scene-late"));
		waitFor(() -> texts(list).contains("Uploaded"));
	}

	@Test
	public void rotatedListKeepsTheFragmentItRestored() {
		MainActivity main = startApp();
		registerMember(main, "turner@example.com");
		// A one-element array lets the lambda store the fragment, since a captured local variable
		// must be effectively final.
		Fragment[] restored = new Fragment[1];
		// The callback sees the recreated activity during rotation. The assertSame below proves
		// the fragment found there is the one still attached afterwards, not a second instance.
		TransfersActivity transfers = rotate(openLink(main, "/download/s01", null),
				created -> restored[0] = created.getSupportFragmentManager().findFragmentByTag("TransfersFragment"));
		assertNotNull(restored[0]);
		assertSame(restored[0], transfers.getSupportFragmentManager().findFragmentByTag("TransfersFragment"));
		ListView list = view(transfers, android.R.id.list);
		waitFor(() -> texts(list).contains("Downloaded") && texts(list).contains("Soft Rain on Leaves"));
	}

	/**
	 * A market link (path on the server's web address) sent to the running main screen, as Android hands its
	 * single-task activity a new intent; returns the transfers screen the link opens.
	 */
	private TransfersActivity openLink(MainActivity main, String path, Bundle extras) {
		// The link uses the same base URL that TestMarketApp stored as service_dev_host, so the
		// app treats it as its own market's address.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(TestMarketApp.server.getBaseUrl() + path));
		if (extras != null) link.putExtras(extras);
		// newIntent goes to the existing main activity instead of creating a new one.
		controllerOf(main).newIntent(link);
		// The intent the main screen fires is captured and then used to start the transfers
		// screen.
		return start(TransfersActivity.class, waitForStarted(main, TransfersActivity.class));
	}

	/**
	 * The files a companion app hands over for a scene (.uid.plist, .uid.jpg, .uid.wnd) as the
	 * `uploadFiles` extra.
	 */
	private static Bundle sceneExtras(String uid, int sounds) throws IOException {
		// The array is sized up front and each slot filled, so its length equals the sounds
		// argument. Every layer gets the same label pattern and coordinates.
		NSArray layers = new NSArray(sounds);
		for (int i = 0; i < sounds; i++) {
			NSDictionary layer = new NSDictionary();
			layer.put("label", "Layer " + i);
			layer.put("lat", 44.5);
			layer.put("long", -71.2);
			layers.setValue(i, layer);
		}
		NSDictionary scene = new NSDictionary();
		scene.put("version", 2);
		scene.put("label", "Creek at Dawn");
		scene.put("description", "Water over stones.");
		scene.put("uuid", uid);
		scene.put("modifyDate", "2024-05-01T06:30:00");
		scene.put("contentType", 0);
		scene.put("sounds", layers);

		// File names are the uid with a leading dot, such as .scene-one.plist. The plist URI comes
		// first, then .jpg and .wnd, whose contents are only their own names as text.
		File dir = new File(app().getCacheDir(), "companion");
		dir.mkdirs();
		File plist = new File(dir, "." + uid + ".plist");
		PropertyListParser.saveAsXML(scene, plist);
		List<String> files = new ArrayList<>();
		files.add(Uri.fromFile(plist).toString());
		for (String ext : new String[] { ".jpg", ".wnd" }) {
			File f = new File(dir, "." + uid + ext);
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write((uid + ext).getBytes());
			}
			files.add(Uri.fromFile(f).toString());
		}
		Bundle extras = new Bundle();
		extras.putStringArray("uploadFiles", files.toArray(new String[0]));
		return extras;
	}

	/** Long-presses the list row showing the text and returns the context menu dialog it opens. */
	private static AlertDialog longPressRow(ListView list, String text) {
		// Only rows currently laid out as children are searched, so the row must be on screen. If
		// no row matches, an AssertionError is thrown.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				list.showContextMenuForChild(list.getChildAt(i));
				idle();
				return ShadowAlertDialog.getLatestAlertDialog();
			}
		}
		throw new AssertionError("No row shows " + text);
	}

	private static List<String> menuTitles(AlertDialog menu) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// Each adapter item is cast to MenuItem, so this works only for a dialog built from a
			// context menu.
			titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
		}
		return titles;
	}
}
