// Stand-in for the maker's Google Play billing helper com.zenvira.library.billing.GooglePurchaseHelper:
// Play Billing is not part of this build, so the store is unavailable and nothing is ever paid.
package com.zenvira.library.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenvira.library.Log;

import org.json.JSONObject;

import java.util.Date;

/**
 * The Google Play purchase helper of this build. It has no billing client: the store is reported
 * unavailable, no product details or purchases are ever loaded, and purchases never complete.
 * Queries still end with the usual broadcasts so the app's flows finish normally.
 */
public class GooglePurchaseHelper extends PurchaseHelper {

	private static final String TAG = "GooglePurchaseHelper";
	private static final String SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions";

	private static GooglePurchaseHelper instance;

	private GooglePurchaseHelper(Context context) {
		super(context);
	}

	/**
	 * The shared helper; never null.
	 */
	public static synchronized GooglePurchaseHelper sharedInstance(Context context) {
		if(instance == null) {
			instance = new GooglePurchaseHelper(context);
		}
		return instance;
	}

	@Override
	public void initIAP(String publicKey) {
		Log.i(TAG, "In-app billing is not available in this build; the store stays unavailable.");
	}

	@Override
	public void requestAppStoreInfo(boolean restore) {
		Log.d(TAG, "Store info requested (restore=" + restore + "): store unavailable, nothing loaded.");
		sendResult(ACTION_PURCHASES_UPDATED);
	}

	@Override
	public void restoreAppStorePurchases() {
		Log.d(TAG, "Restore requested: store unavailable, no purchases.");
		sendResult(ACTION_PURCHASES_UPDATED);
	}

	@Override
	public boolean isAppStoreAvailable() {
		return false;
	}

	@Override
	public boolean isSubscriptionSupported() {
		return false;
	}

	@Override
	public boolean haveSubscriptions() {
		return false;
	}

	@Override
	public boolean isAppStoreBusy() {
		return false;
	}

	@Override
	public boolean havePurchasedSubscription() {
		return false;
	}

	@Override
	public boolean haveAppStoreInfo(String sku) {
		return false;
	}

	@Override
	public String getAppStoreInfoPrice(String sku) {
		return "";
	}

	@Override
	public JSONObject getRecentSubPurchaseAfter(Date after) {
		return null;
	}

	@Override
	public void purchaseSubscription(Activity activity, String sku) {
		Log.w(TAG, "Purchase of " + sku + " failed: store unavailable.");
		sendResult(ACTION_PURCHASE_FAILED);
	}

	@Override
	public void openSubManager(Context context, String sku) {
		Context ctx = context != null ? context : this.context;
		Uri.Builder uri = Uri.parse(SUBSCRIPTIONS_URL).buildUpon();
		if(sku != null && sku.length() > 0) {
			uri.appendQueryParameter("sku", sku);
			uri.appendQueryParameter("package", ctx.getPackageName());
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		}
		catch(ActivityNotFoundException e) {
			Log.e(TAG, "No activity to open the subscription manager.");
		}
	}
}
