// Replacement for the maker's library class com.zenvira.library.helpers.TMAnalytics, written from its callers.
package com.zenvira.library.helpers;

import android.os.Bundle;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

/**
 * Analytics facade. No analytics SDK is part of the app, so events and screens are only logged.
 * Safe from any thread.
 */
public final class TMAnalytics {

	private static final String TAG = "TMAnalytics";

	private TMAnalytics() {
	}

	public static void logEvent(String category, String action, String label) {
		Log.d(TAG, "Event: " + category + " / " + action + " / " + label);
	}

	public static void logEvent(String name, Bundle params) {
		Log.d(TAG, "Event: " + name + " " + Utils.bundleToString(params));
	}

	public static void setCurrentScreen(String screenName) {
		Log.d(TAG, "Screen: " + screenName);
	}
}
