// Replacement for the maker's library class com.zenvira.library.billing.PurchaseHelper, written from its callers.
package com.zenvira.library.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An app store's in-app purchase service, as the app sees it. Results are reported with local
 * broadcasts: {@link #ACTION_PURCHASES_UPDATED} when product and purchase information has been
 * (re)loaded, {@link #ACTION_PURCHASE_FAILED} when a purchase did not complete. A store
 * implementation extends this class.
 */
public abstract class PurchaseHelper {

	public static final String ACTION_PURCHASES_UPDATED = "com.zenvira.library.PURCHASES_UPDATED";
	public static final String ACTION_PURCHASE_FAILED = "com.zenvira.library.PURCHASE_FAILED";

	protected final Context context;
	private final List<String> productSkus = new ArrayList<>();

	protected PurchaseHelper(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Registers receiver (local broadcasts) for both result actions.
	 */
	public void registerPurchasesReceiver(BroadcastReceiver receiver) {
		if(receiver == null) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_PURCHASES_UPDATED);
		filter.addAction(ACTION_PURCHASE_FAILED);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	/**
	 * Adds a subscription product id to query; call before {@link #initIAP}.
	 */
	public synchronized void addAppStoreProduct(String sku) {
		if(sku != null && !productSkus.contains(sku)) {
			productSkus.add(sku);
		}
	}

	/**
	 * The registered product ids (a copy; never null).
	 */
	public synchronized List<String> getProductSkus() {
		return new ArrayList<>(productSkus);
	}

	/**
	 * Connects to the store; publicKey verifies purchase signatures.
	 */
	public abstract void initIAP(String publicKey);

	/**
	 * Loads product details and owned purchases; ends with {@link #ACTION_PURCHASES_UPDATED}.
	 */
	public void requestAppStoreInfo() {
		requestAppStoreInfo(false);
	}

	/**
	 * As {@link #requestAppStoreInfo()}; restore also refreshes the owned purchases from the store.
	 */
	public abstract void requestAppStoreInfo(boolean restore);

	/**
	 * Re-queries the owned purchases; ends with {@link #ACTION_PURCHASES_UPDATED}.
	 */
	public abstract void restoreAppStorePurchases();

	/** The store service is connected and usable. */
	public abstract boolean isAppStoreAvailable();

	/** The store supports subscriptions. */
	public abstract boolean isSubscriptionSupported();

	/** Product details have loaded and include subscriptions. */
	public abstract boolean haveSubscriptions();

	/** A store operation is in progress. */
	public abstract boolean isAppStoreBusy();

	/** The user owns an active subscription. */
	public abstract boolean havePurchasedSubscription();

	/** Product details for sku have loaded. */
	public abstract boolean haveAppStoreInfo(String sku);

	/** The formatted price of sku; "" when unknown. */
	public abstract String getAppStoreInfoPrice(String sku);

	/**
	 * The most recent active subscription purchase made after the given time (any time when
	 * null), as JSON; null when there is none.
	 */
	public abstract JSONObject getRecentSubPurchaseAfter(Date after);

	/**
	 * Starts the purchase flow for sku; the outcome is broadcast.
	 */
	public abstract void purchaseSubscription(Activity activity, String sku);

	/**
	 * Opens the store's subscription management (for sku when not null).
	 */
	public abstract void openSubManager(Context context, String sku);

	/**
	 * Sends action as a local broadcast from the main thread.
	 */
	protected void sendResult(final String action) {
		new Handler(Looper.getMainLooper()).post(() ->
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action)));
	}
}
