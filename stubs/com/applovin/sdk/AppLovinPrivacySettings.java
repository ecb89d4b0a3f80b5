// Stand-in for the AppLovin SDK's AppLovinPrivacySettings: keeps the user's consent answer in preferences.
package com.applovin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class AppLovinPrivacySettings {

	private static final String PREFS_NAME = "applovin_stand_in";
	private static final String KEY_HAS_USER_CONSENT = "has_user_consent";

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void setHasUserConsent(boolean hasUserConsent, Context context) {
		prefs(context).edit().putBoolean(KEY_HAS_USER_CONSENT, hasUserConsent).apply();
	}

	/**
	 * False when the user has not answered.
	 */
	public static boolean hasUserConsent(Context context) {
		return prefs(context).getBoolean(KEY_HAS_USER_CONSENT, false);
	}

	public static boolean isUserConsentSet(Context context) {
		return prefs(context).contains(KEY_HAS_USER_CONSENT);
	}
}
