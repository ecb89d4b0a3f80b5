/*
 * Google Play flavour of the market app. Before the base onCreate runs, it registers billing
 * callbacks that open the map screen, sync subscriptions, check for Play Services and supply the
 * Google purchase helper.
 */
package com.zenvira.whitenoise.market;

import app.market.MarketUtils;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenvira.library.billing.GooglePurchaseHelper;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.whitenoise.market.WebClient.SubscriptionManager;
import com.zenvira.whitenoise.market.map.MapActivity;

public class GoogleMarketApp extends BaseMarketApp {
	@Override
	public void onCreate() {
		// Registered before super.onCreate, so initServices later finds these callbacks rather
		// than the default set.
		BillingBridge.setCallbacks(new BillingBridge.BillingCallbacks() {
			@Override
			public boolean launchMapActivity(Bundle data) {
				// When the feature is off, nothing starts and the caller gets false.
				if (MarketUtils.isFeatureEnabled()) {
					Intent intent = new Intent(getApplicationContext(), MapActivity.class);
					// NEW_TASK is needed to start an activity from the application context.
					// CLEAR_TOP with SINGLE_TOP reuses an existing map screen rather than stacking
					// a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if (data != null) {
						intent.putExtras(data);
					}
					startActivity(intent);
					return true;
				}
				else {
					return false;
				}
			}

			@Override
			public boolean syncPurchases() {
				SubscriptionManager.getInstance(GoogleMarketApp.this).initialize();
				return true;
			}

			@Override
			public boolean isGooglePlayAvailable() {
				// Needs both the feature flag and a SUCCESS result from Play Services.
				return MarketUtils.isFeatureEnabled() && GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS;
			}

			@Override
			public PurchaseHelper getPurchaseHelper() {
				return GooglePurchaseHelper.sharedInstance(GoogleMarketApp.this);
			}
		});

		super.onCreate();
	}
}
