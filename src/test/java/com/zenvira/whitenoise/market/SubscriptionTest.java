/*
 * Tests the subscription page reached from Settings, whose HTML comes from a remote_config.json
 * written to the app's files folder before the app starts. It follows the flow from a tapped link
 * through the billing helper to a receipt stored on the server. installTestStore must run before
 * startApp. It replaces the billing callbacks so that getPurchaseHelper returns TestStore, while
 * the other callbacks delegate to the app's originals. A tap is simulated by calling the web view
 * client directly, and the shown page is read back from the last loadData call.
 */
package com.zenvira.whitenoise.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.whitenoise.market.activity.LoginActivity;
import com.zenvira.whitenoise.market.activity.SubscriptionActivity;
import com.zenvira.whitenoise.market.settings.SettingsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;

import marketserver.Store;

/** The subscription page, its store links and the receipt sync to the server. */
public class SubscriptionTest extends MarketTestCase {
	/**
	 * [price_market_sub_01] is filled with the store's price for that product, as the purchase
	 * test shows it becoming TestStore's $0.99.
	 */
	private static final String BODY = "<p>No ads for [price_market_sub_01] a month</p><a href=\"subscribe://store/market_sub_01\">Subscribe</a>";
	private static final String DISABLED = "<p>The store is unavailable.</p><a href=\"subscription://store/manage\">Manage</a>";
	/**
	 * [expiration] is replaced by the subscription's end date in the medium date format.
	 */
	private static final String SUBSCRIBED = "<p>Subscribed until [expiration]</p>";

	/**
	 * Without installTestStore the app's own billing helper stays in place, and the test expects
	 * the disabled page. Its manage link opens the subscriptions page in the platform store.
	 */
	@Test
	public void standInStoreShowsUnavailablePageWhoseManageLinkOpensTheStore() throws Exception {
		storePages();
		MainActivity main = startApp();
		Store.User user = registerMember(main, "reader@example.com");
		SubscriptionActivity page = openSubscriptionPage(main);
		assertEquals(DISABLED, shownPage(page));

		tapLink(page, "subscription://store/manage");
		Intent store = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/account/subscriptions", store.getDataString());
		// Opening the store page records no subscription for the user.
		assertEquals(0, user.isSubscriber());
	}

	@Test
	public void purchaseSendsReceiptToServerAndShowsSubscribedPage() throws Exception {
		storePages();
		installTestStore();
		MainActivity main = startApp();
		Store.User user = registerMember(main, "buyer@example.com");
		SubscriptionActivity page = openSubscriptionPage(main);
		// The price placeholder has been replaced with TestStore's price for market_sub_01.
		assertEquals("<p>No ads for $0.99 a month</p><a href=\"subscribe://store/market_sub_01\">Subscribe</a>", shownPage(page));

		tapLink(page, "subscribe://store/market_sub_01");
		// TestStore records the SKU and broadcasts a purchases update; the app then sends the
		// receipt, and the server marks the user as a subscriber.
		waitFor(() -> user.isSubscriber() == 1);
		// The receipt fields match the JSON that TestStore.getRecentSubPurchaseAfter builds.
		assertEquals("market_sub_01", user.receipts.get(0).get("productId").getAsString());
		assertEquals("token-market_sub_01", user.receipts.get(0).get("purchaseToken").getAsString());
		waitFor(() -> shownPage(page).startsWith("<p>Subscribed"));
		// The expiry is cut to whole seconds before formatting, as the page shows it: 12345 ms
		// becomes 12000.
		String until = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(user.subExpires / 1000 * 1000));
		assertEquals("<p>Subscribed until " + until + "</p>", shownPage(page));
		assertEquals("Thank you for subscribing, " + user.displayName + "!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void guestIsAskedToLogInBeforeBuying() throws Exception {
		storePages();
		TestStore store = installTestStore();
		MainActivity main = startApp();
		loginGuest(main);
		SubscriptionActivity page = openSubscriptionPage(main);

		tapLink(page, "subscribe://store/market_sub_01");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.iap_subscribe_guest_not_supported), shadowOf(dialog).getMessage().toString());
		// The dialog's positive button leads to LoginActivity, checked next.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		// The store was never asked to buy anything.
		assertNull(store.paidSku);
		assertTrue(server().users.values().stream().allMatch(u -> u.receipts.isEmpty()));
	}

	@Test
	public void rotatedPageKeepsTheFragmentItRestored() throws Exception {
		storePages();
		MainActivity main = startApp();
		Fragment[] restored = new Fragment[1];
		// The inherited rotate helper passes each recreated activity to the callback, which
		// captures the fragment restored under the SubscriptionFragment tag.
		SubscriptionActivity page = rotate(openSubscriptionPage(main),
				created -> restored[0] = created.getSupportFragmentManager().findFragmentByTag("SubscriptionFragment"));
		assertNotNull(restored[0]);
		// assertSame shows the page kept the restored fragment instead of adding a second one.
		assertSame(restored[0], page.getSupportFragmentManager().findFragmentByTag("SubscriptionFragment"));
		assertEquals(DISABLED, shownPage(page));
	}

	// ---- helpers ----

	/** The store pages as remote config serves them; read when the app opens remote config. */
	private static void storePages() throws Exception {
		// iap_store_enabled turns on the store page; the three bodies are the pages for buying,
		// unavailable and subscribed.
		JSONObject config = new JSONObject().put("iap_store_enabled", true).put("iap_store_body", BODY)
				.put("iap_store_body_disabled", DISABLED).put("iap_store_body_subscribed", SUBSCRIBED);
		Files.write(new File(app().getFilesDir(), "remote_config.json").toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Main screen's options menu, Settings, the Subscription row. */
	private SubscriptionActivity openSubscriptionPage(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.options_settings);
		SettingsActivity settings = start(SettingsActivity.class, waitForStarted(main, SettingsActivity.class));
		RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).getListView();
		int row = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition("market_sub");
		// Unlike SettingsTest's row helper this does not scroll, so the market_sub row must
		// already be laid out.
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		return start(SubscriptionActivity.class, waitForStarted(settings, SubscriptionActivity.class));
	}

	/** The HTML last loaded into the page's web view. */
	private static String shownPage(Activity page) {
		WebView web = page.findViewById(R.id.webView);
		// The shadow records the last loadData call, whose data the app passes Base64-encoded; it
		// is decoded here as UTF-8.
		return new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	/** A tap on a link of the loaded page: the web view asks its client before it navigates. */
	private static void tapLink(Activity page, String url) {
		WebView web = page.findViewById(R.id.webView);
		// The link must be present in the page, so that the test only taps what a user could.
		assertTrue(shownPage(page).contains("href=\"" + url + "\""));
		// The client gets onPageFinished first, as a real load would deliver before any tap.
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		// true means the client handled the URL itself instead of letting the web view navigate.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		idle();
	}

	/** The app's billing callbacks with this test's store in place of the stand-in. */
	private static TestStore installTestStore() {
		// The app's callbacks are kept so the replacement can delegate every method except
		// getPurchaseHelper.
		BillingBridge.BillingCallbacks app = BillingBridge.getCallbacks();
		TestStore store = new TestStore(app());
		BillingBridge.setCallbacks(new BillingBridge.BillingCallbacks() {
			@Override
			public boolean launchMapActivity(Bundle data) {
				return app.launchMapActivity(data);
			}

			@Override
			public boolean syncPurchases() {
				return app.syncPurchases();
			}

			@Override
			public boolean isGooglePlayAvailable() {
				return app.isGooglePlayAvailable();
			}

			@Override
			public PurchaseHelper getPurchaseHelper() {
				return store;
			}
		});
		return store;
	}

	/** Test-only store: available, with both products; paid once a subscription is bought. */
	private static class TestStore extends PurchaseHelper {
		String paidSku;
		long paidAt;

		TestStore(Context context) {
			super(context);
		}

		@Override
		public void initIAP(String publicKey) {
		}

		@Override
		public void requestAppStoreInfo(boolean restore) {
			// Store info requests answer at once with a purchases-updated broadcast, so the app
			// goes on as if the store had replied.
			sendResult(ACTION_PURCHASES_UPDATED);
		}

		@Override
		public void restoreAppStorePurchases() {
			sendResult(ACTION_PURCHASES_UPDATED);
		}

		@Override
		public boolean isAppStoreAvailable() {
			return true;
		}

		@Override
		public boolean isSubscriptionSupported() {
			return true;
		}

		@Override
		public boolean haveSubscriptions() {
			return true;
		}

		@Override
		public boolean isAppStoreBusy() {
			return false;
		}

		@Override
		public boolean havePurchasedSubscription() {
			return paidSku != null;
		}

		@Override
		public boolean haveAppStoreInfo(String sku) {
			// Any SKU the helper lists as a product counts as having store info.
			return getProductSkus().contains(sku);
		}

		@Override
		public String getAppStoreInfoPrice(String sku) {
			// market_sub_01 costs $0.99 and any other SKU $9.99.
			return "market_sub_01".equals(sku) ? "$0.99" : "$9.99";
		}

		@Override
		public JSONObject getRecentSubPurchaseAfter(Date after) {
			// Returns null before any purchase; the after date is not consulted.
			if (paidSku == null) return null;
			try {
				return new JSONObject().put("productId", paidSku).put("purchaseToken", "token-" + paidSku)
						.put("purchaseState", 0).put("purchaseTime", paidAt);
			} catch (Exception e) {
				// JSONObject.put declares the checked JSONException, so it is rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void purchaseSubscription(Activity activity, String sku) {
			// Records the purchase and its time, then broadcasts so the app syncs the receipt.
			paidSku = sku;
			paidAt = System.currentTimeMillis();
			sendResult(ACTION_PURCHASES_UPDATED);
		}

		@Override
		public void openSubManager(Context context, String sku) {
		}
	}
}
