// Replacement for the maker's library class com.zenvira.library.CoreApp, written from its callers.
package com.zenvira.library;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.views.SplashActivity;

import java.lang.ref.WeakReference;

/**
 * Application base. Tracks the activities' lifecycle and turns it into app-level events, each
 * sent as a local broadcast from the matching hook:
 * <ul>
 * <li>{@link #ACTION_APP_LAUNCHED} once per process, when the first activity that is not a
 * {@link SplashActivity} starts (so screens registered in their onCreate receive it);</li>
 * <li>{@link #ACTION_APP_BACKGROUND} when the last started activity stops;</li>
 * <li>{@link #ACTION_APP_FOREGROUND} when an activity starts again after that;</li>
 * <li>{@link #ACTION_APP_CONFIG_REFRESHED} from {@link #onAppConfigRefreshed()}.</li>
 * </ul>
 * It also remembers the last resumed activity. Everything runs on the main thread.
 */
public abstract class CoreApp extends Application {

	public static final String ACTION_APP_LAUNCHED = "com.zenvira.whitenoise.APP_LAUNCHED";
	public static final String ACTION_APP_FOREGROUND = "com.zenvira.whitenoise.APP_FOREGROUND";
	public static final String ACTION_APP_BACKGROUND = "com.zenvira.whitenoise.APP_BACKGROUND";
	public static final String ACTION_APP_CONFIG_REFRESHED = "com.zenvira.whitenoise.APP_CONFIG_REFRESHED";

	private static final String TAG = "CoreApp";

	private static volatile CoreApp app;

	private int startedActivities;
	private boolean launched;
	private boolean inBackground;
	private WeakReference<Activity> topActivity = new WeakReference<>(null);

	/**
	 * The instance is published here, not in onCreate, so content providers (created before
	 * Application.onCreate) can use it.
	 */
	protected CoreApp() {
		app = this;
	}

	/**
	 * The process's application; set as soon as it is constructed.
	 */
	public static CoreApp getApp() {
		return app;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new LifecycleTracker());
	}

	/**
	 * The last resumed activity that has not been destroyed since, or null.
	 */
	public Activity getTopActivity() {
		return topActivity.get();
	}

	/**
	 * Runs once per process, when the first screen after the splash starts.
	 */
	protected synchronized void onAppLaunched() {
		Log.d(TAG, "App launched.");
		sendLocalBroadcast(ACTION_APP_LAUNCHED);
	}

	/**
	 * Runs when the app comes back from the background.
	 */
	protected synchronized void onAppEnteredForeground() {
		Log.d(TAG, "App entered foreground.");
		sendLocalBroadcast(ACTION_APP_FOREGROUND);
	}

	/**
	 * Runs when the last visible activity stops (not for a configuration change).
	 */
	protected synchronized void onAppEnteredBackground() {
		Log.d(TAG, "App entered background.");
		sendLocalBroadcast(ACTION_APP_BACKGROUND);
	}

	/**
	 * Called by the app once its remote configuration has been opened (or found disabled).
	 */
	protected void onAppConfigRefreshed() {
		Log.d(TAG, "App config refreshed.");
		sendLocalBroadcast(ACTION_APP_CONFIG_REFRESHED);
	}

	private void sendLocalBroadcast(String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	private final class LifecycleTracker implements ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			startedActivities++;
			if(!launched) {
				// The splash may be locked by the kill switch and never move on: only the screen
				// after it counts as the launch.
				if(!(activity instanceof SplashActivity)) {
					launched = true;
					inBackground = false;
					onAppLaunched();
				}
			}
			else if(inBackground) {
				inBackground = false;
				onAppEnteredForeground();
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {
			topActivity = new WeakReference<>(activity);
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
			if(startedActivities > 0) {
				startedActivities--;
			}
			if(startedActivities == 0 && launched && !inBackground && !activity.isChangingConfigurations()) {
				inBackground = true;
				onAppEnteredBackground();
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			if(topActivity.get() == activity) {
				topActivity = new WeakReference<>(null);
			}
		}
	}
}
