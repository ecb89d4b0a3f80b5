/*
 * Holds the process-wide billing callbacks, which a platform-specific app installs with
 * setCallbacks. getCallbacks lazily creates a default set when none is held, so it never returns
 * null.
 */
package com.zenvira.whitenoise.market;

import android.os.Bundle;

import com.zenvira.library.billing.PurchaseHelper;

public class BillingBridge {
	private static BillingCallbacks callbacks;

	public static BillingCallbacks getCallbacks() {
		if (callbacks == null) {
			// The default set answers false to every call and returns no purchase helper.
			callbacks = new BillingCallbacks() {
				@Override
				public boolean launchMapActivity(Bundle data) {
					return false;
				}

				@Override
				public boolean syncPurchases() {
					return false;
				}

				@Override
				public boolean isGooglePlayAvailable() {
					return false;
				}

				@Override
				public PurchaseHelper getPurchaseHelper() {
					return null;
				}
			};
		}

		return callbacks;
	}

	public static void setCallbacks(BillingCallbacks callbacks) {
		BillingBridge.callbacks = callbacks;
	}

	public interface BillingCallbacks {
		boolean launchMapActivity(Bundle data);
		boolean syncPurchases();
		boolean isGooglePlayAvailable();
		PurchaseHelper getPurchaseHelper();
	}
}
