// Stand-in for the Facebook SDK's FacebookSdk: initialization state, application context and app id.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Becomes initialized by {@link #sdkInitialize(Context)}. The app id is read from the manifest meta-data
 * {@value #APPLICATION_ID_PROPERTY} when present; the stand-in talks to no server, so a missing id is only
 * logged.
 */
public final class FacebookSdk {

	public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

	private static final String TAG = "FacebookSdk";
	private static final int DEFAULT_CALLBACK_REQUEST_CODE_OFFSET = 0xface;

	private static volatile boolean initialized;
	private static Context applicationContext;
	private static String applicationId;

	private FacebookSdk() {
	}

	/** @deprecated as in the real SDK (it initializes itself); still works. */
	@Deprecated
	public static synchronized void sdkInitialize(Context context) {
		Context app = context.getApplicationContext();
		applicationContext = app != null ? app : context;
		applicationId = readApplicationId(applicationContext);
		if (applicationId == null) {
			Log.w(TAG, "No Facebook app id in the manifest meta-data " + APPLICATION_ID_PROPERTY + ".");
		}
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/** The application context; throws FacebookException before {@link #sdkInitialize(Context)}. */
	public static Context getApplicationContext() {
		Context context = applicationContext;
		if (!initialized || context == null) {
			throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
		}
		return context;
	}

	public static String getApplicationId() {
		return applicationId;
	}

	public static int getCallbackRequestCodeOffset() {
		return DEFAULT_CALLBACK_REQUEST_CODE_OFFSET;
	}

	private static String readApplicationId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Object value = info.metaData != null ? info.metaData.get(APPLICATION_ID_PROPERTY) : null;
			return value != null ? value.toString() : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
