// Stand-in for the AppLovin SDK's AppLovinSdk: initializes at once (on the main looper) to a configuration where consent does not apply.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * One SDK instance per process. Initialization serves nothing: it only marks the SDK initialized
 * and reports a configuration in which the consent dialog does not apply.
 */
public final class AppLovinSdk {

	public static final String VERSION = "stand-in";

	public interface SdkInitializationListener {
		void onSdkInitialized(AppLovinSdkConfiguration config);
	}

	private static AppLovinSdk instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean initialized = false;
	private final AppLovinSdkConfiguration configuration = () -> initialized ? AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY : AppLovinSdkConfiguration.ConsentDialogState.UNKNOWN;

	private AppLovinSdk() {
	}

	public static synchronized AppLovinSdk getInstance(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("No context specified");
		}
		if (instance == null) {
			instance = new AppLovinSdk();
		}
		return instance;
	}

	/**
	 * The listener is called on the main looper once the SDK is initialized (at once if it already
	 * is).
	 */
	public void initializeSdk(SdkInitializationListener listener) {
		mainHandler.post(() -> {
			initialized = true;
			if (listener != null) {
				listener.onSdkInitialized(configuration);
			}
		});
	}

	public boolean isInitialized() {
		return initialized;
	}

	public AppLovinSdkConfiguration getConfiguration() {
		return configuration;
	}
}
