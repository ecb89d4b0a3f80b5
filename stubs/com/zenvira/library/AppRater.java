// Replacement for the maker's library class com.zenvira.library.AppRater, written from its callers.
package com.zenvira.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.zenvira.library.utils.Utils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Asks the user to rate the app once it has been installed for some days and used for some
 * significant events. Counters live in the "apprater" preferences. Main thread only.
 * <p>
 * The prompt offers "Rate Now" (opens the store page, never asks again), "Remind Me Later"
 * (counting starts over) and "No, Thanks" (never asks again).
 */
public final class AppRater {

	private static final String TAG = "AppRater";
	private static final String PREFS = "apprater";
	private static final String KEY_FIRST_USE = "first_use";
	private static final String KEY_EVENTS = "events";
	private static final String KEY_READY = "ready";
	private static final String KEY_DONE = "done";
	private static final String KEY_PROMPTS = "prompts";

	private static final int DEFAULT_DAYS = 5;
	private static final int DEFAULT_EVENTS = 10;

	private static AppRater instance;

	private final Context context;
	private final SharedPreferences prefs;
	private int daysRequired = DEFAULT_DAYS;
	private int eventsRequired = DEFAULT_EVENTS;
	private String ratingMessage = "";
	private boolean useRatingActivity;

	private AppRater(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if(prefs.getLong(KEY_FIRST_USE, 0) == 0) {
			prefs.edit().putLong(KEY_FIRST_USE, System.currentTimeMillis()).apply();
		}
	}

	public static synchronized AppRater sharedInstance(Context context) {
		if(instance == null) {
			instance = new AppRater(context);
		}
		return instance;
	}

	public int daysRequired() {
		return daysRequired;
	}

	public int eventsRequired() {
		return eventsRequired;
	}

	public void setDaysRequired(int days) {
		daysRequired = Math.max(0, days);
	}

	public void setEventsRequired(int events) {
		eventsRequired = Math.max(0, events);
	}

	/**
	 * The prompt's text; null or empty uses the built-in message.
	 */
	public void setRatingMessage(String message) {
		ratingMessage = message != null ? message : "";
	}

	/**
	 * When true the prompt is shown as a modal window of its own (a dialog) rather than inline.
	 * This implementation always uses a dialog, so the setting is only kept for the description.
	 */
	public void setUseRatingActivity(boolean use) {
		useRatingActivity = use;
	}

	/**
	 * Makes the next {@link #recordEvent} that allows a prompt show it, whatever the counters
	 * (also after an earlier "Rate Now" or "No, Thanks").
	 */
	public void setReadyToRate() {
		prefs.edit().putBoolean(KEY_READY, true).putBoolean(KEY_DONE, false).apply();
	}

	/**
	 * Counts one significant event. When allowPrompt is set and the thresholds are met (or the
	 * rater was made ready), shows the rate prompt on activity.
	 *
	 * @return true when the prompt was shown
	 */
	public boolean recordEvent(Activity activity, boolean allowPrompt) {
		int events = prefs.getInt(KEY_EVENTS, 0) + 1;
		prefs.edit().putInt(KEY_EVENTS, events).apply();

		if(!allowPrompt || activity == null || activity.isFinishing() || activity.isDestroyed()) {
			return false;
		}
		if(!shouldPrompt(events)) {
			return false;
		}
		try {
			showPrompt(activity);
		}
		catch(RuntimeException e) {
			Log.e(TAG, "Failed to show the rate prompt: " + e.getMessage());
			return false;
		}
		prefs.edit()
				.putBoolean(KEY_READY, false)
				.putInt(KEY_PROMPTS, prefs.getInt(KEY_PROMPTS, 0) + 1)
				.apply();
		return true;
	}

	/**
	 * Opens this app's store page.
	 */
	public void rateApp(Activity activity) {
		Context ctx = activity != null ? activity : context;
		Utils.openURL(ctx, Utils.getAppURL(ctx));
	}

	/**
	 * A one-line summary of the state, for debugging.
	 */
	public String description() {
		long firstUse = prefs.getLong(KEY_FIRST_USE, System.currentTimeMillis());
		return String.format(Locale.US,
				"AppRater: first use %s (%d days), events %d/%d, days required %d, ready %b, done %b, prompts %d, dialog window %b",
				DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US).format(new Date(firstUse)),
				daysSince(firstUse), prefs.getInt(KEY_EVENTS, 0), eventsRequired, daysRequired,
				prefs.getBoolean(KEY_READY, false), prefs.getBoolean(KEY_DONE, false),
				prefs.getInt(KEY_PROMPTS, 0), useRatingActivity);
	}

	private boolean shouldPrompt(int events) {
		if(prefs.getBoolean(KEY_READY, false)) {
			return true;
		}
		if(prefs.getBoolean(KEY_DONE, false)) {
			return false;
		}
		long firstUse = prefs.getLong(KEY_FIRST_USE, System.currentTimeMillis());
		return daysSince(firstUse) >= daysRequired && events >= eventsRequired;
	}

	private static long daysSince(long time) {
		return TimeUnit.MILLISECONDS.toDays(Math.max(0, System.currentTimeMillis() - time));
	}

	private void showPrompt(final Activity activity) {
		String appName = Utils.getAppName(activity);
		String message = ratingMessage;
		if(message == null || message.length() == 0) {
			message = "If you enjoy using " + appName + ", would you mind taking a moment to rate it? It won't take more than a minute. Thanks for your support!";
		}
		new AlertDialog.Builder(activity)
				.setTitle("Rate " + appName)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton("Rate Now", (dialog, which) -> {
					prefs.edit().putBoolean(KEY_DONE, true).apply();
					rateApp(activity);
				})
				.setNeutralButton("Remind Me Later", (dialog, which) -> restartCounting())
				.setNegativeButton("No, Thanks", (dialog, which) -> prefs.edit().putBoolean(KEY_DONE, true).apply())
				.setOnCancelListener(dialog -> restartCounting())
				.show();
	}

	private void restartCounting() {
		prefs.edit().putLong(KEY_FIRST_USE, System.currentTimeMillis()).putInt(KEY_EVENTS, 0).apply();
	}
}
