/*
 * Gives each Robolectric test run an app process that starts from scratch. Before the real app's
 * onCreate runs, it clears the listed classes' static state by reflection, stops the previous
 * test's market server and starts a new one. It then writes that server's address into the app's
 * default preferences. Both the reset and the preference write must happen before super.onCreate,
 * so the app starts against empty singletons and the new server.
 */
package com.zenvira.whitenoise.market;

import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import marketserver.MarketServer;

/**
 * The app as tests start it: a fresh process (Robolectric keeps static fields between tests, so the
 * singletons are emptied first) pointed at a fresh stubs/ market server through the app's own
 * service_dev_host setting.
 */
public class TestMarketApp extends GoogleMarketApp {
	/** Classes whose static state a real process would start without. */
	private static final String[] STATEFUL = {
		"com.zenvira.library.Log", "com.zenvira.library.AppRater",
		"com.zenvira.library.KillSwitch", "com.zenvira.library.helpers.AppContext",
		"com.zenvira.library.utils.Utils", "com.zenvira.library.firebase.RemoteConfigHelper",
		"com.zenvira.library.billing.GooglePurchaseHelper", "com.zenvira.library.views.PostCardActivity",
		"com.zenvira.whitenoise.market.BaseMarketApp", "com.zenvira.whitenoise.market.BillingBridge",
		"com.zenvira.whitenoise.market.WebClient.MarketClient", "com.zenvira.whitenoise.market.WebClient.LoginManager",
		"com.zenvira.whitenoise.market.WebClient.MarketFlags", "com.zenvira.whitenoise.market.WebClient.AvatarData",
		"com.zenvira.whitenoise.market.WebClient.BadgeData", "com.zenvira.whitenoise.market.WebClient.TransferManager",
		"com.zenvira.whitenoise.market.WebClient.SubscriptionManager", "app.marketdata.PreviewManager",
		"app.marketdata.LoginDataManager", "app.marketdata.CacheManager", "app.marketdata.PicassoHelper",
		"app.market.MarketUtils", "app.market.SoundListStore", "app.notification.PushNotificationHelper",
		"app.settings.SettingsFragment", "ads.mediation.AdMediationController", "ads.mediation.ConsentUtils",
		"com.google.firebase.FirebaseApp", "com.google.firebase.auth.FirebaseAuth",
		"com.google.firebase.messaging.FirebaseMessaging", "com.google.android.ump.UserMessagingPlatform",
		"com.facebook.FacebookSdk", "com.facebook.AccessToken", "com.facebook.Profile",
		"com.facebook.login.LoginManager", "com.applovin.sdk.AppLovinSdk", "admob.MediationDebugger",
		"facebook.FacebookHelper", "androidx.localbroadcastmanager.content.LocalBroadcastManager",
		"androidx.core.content.FileProvider",
	};

	/**
	 * Static, so the next onCreate can stop the previous test's server. TransfersTest also reads
	 * it to build link URLs. This class is not in STATEFUL, so resetStatics never clears it.
	 */
	static MarketServer server;

	/** Immutable values (strings, numbers, flags) the static fields held when first loaded; put back on reset. */
	private static final Map<Field, Object> INITIAL = new HashMap<>();

	@Override
	public void onCreate() {
		resetStatics();
		try {
			if (server != null) {
				server.stop();
			}
			// Port 0 is passed here; the address actually in use is read back through getBaseUrl.
			server = MarketServer.start(0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// commit writes synchronously, so the host is stored before super.onCreate runs.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("service_dev_host", server.getBaseUrl()).commit();
		super.onCreate();
	}

	/**
	 * Static final fields cannot be reassigned, so a final Collection or Map is emptied in place,
	 * and any other final object is left as it is. A non-final field goes back to the value
	 * recorded the first time this ran, if that value was a String, Number or Boolean, and
	 * otherwise to null. For example, a static int first seen as 0 and raised to 5 by one test is
	 * set back to 0 for the next.
	 */
	private static void resetStatics() {
		for (String name : STATEFUL) {
			try {
				for (Field f : Class.forName(name).getDeclaredFields()) {
					int m = f.getModifiers();
					if (!Modifier.isStatic(m)) continue;
					f.setAccessible(true);
					if (Modifier.isFinal(m)) {
						if (f.get(null) instanceof Collection) ((Collection<?>) f.get(null)).clear();
						if (f.get(null) instanceof Map) ((Map<?, ?>) f.get(null)).clear();
					} else {
						// The recorded value is whatever the field held on the first reset in this
						// JVM, not necessarily its declared initializer.
						if (!INITIAL.containsKey(f)) {
							Object v = f.get(null);
							INITIAL.put(f, v instanceof String || v instanceof Number || v instanceof Boolean ? v : null);
						}
						// A primitive field cannot take null, so it is skipped when nothing was
						// recorded for it. That only happens for char, because every other
						// primitive boxes to a Number or a Boolean.
						if (!f.getType().isPrimitive() || INITIAL.get(f) != null) f.set(null, INITIAL.get(f));
					}
				}
			} catch (ReflectiveOperationException e) {
				// A listed class that cannot be loaded or read stops the app from starting, and
				// the failure carries the class name.
				throw new IllegalStateException(name, e);
			}
		}
	}
}
