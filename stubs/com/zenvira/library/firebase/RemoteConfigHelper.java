// Replacement for the maker's library class com.zenvira.library.firebase.RemoteConfigHelper, written from its callers; its remote source is a local JSON file.
package com.zenvira.library.firebase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvira.library.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Remote settings (ads, app rater, store pages, links). Firebase Remote Config can't be had here, so the
 * remote source is the JSON object file {@value #CONFIG_FILE} in the app's files directory
 * (Context.getFilesDir()). {@link #openRemoteConfig} reads it: when it is present, its values are the remote
 * values (containsKey and isRemoteConfigAvailable answer true, the listener gets remoteEnabled=true);
 * otherwise (or when it is not a JSON object) every getter returns the caller's default and the listener
 * gets false. Getters may be called from any thread; the listener runs on the main thread.
 */
public class RemoteConfigHelper {

	/** Called with whether remote values are in use. */
	public interface OnRemoteConfigListener {

		void onRemoteConfigOpened(boolean remoteEnabled);
	}

	public static final String CONFIG_FILE = "remote_config.json";

	private static final String TAG = "RemoteConfigHelper";

	private static RemoteConfigHelper instance;

	private final Context appContext;
	/** The values read by the last openRemoteConfig, or null when there were none. */
	private volatile JSONObject remote;
	private volatile boolean developerMode;

	private RemoteConfigHelper(Context appContext) {
		this.appContext = appContext;
	}

	public static synchronized RemoteConfigHelper sharedInstance(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}
		if (instance == null || instance.appContext != app) {
			instance = new RemoteConfigHelper(app);
		}
		return instance;
	}

	/** Sets developer mode (the app passes false); the file source has no fetch interval to shorten. */
	public void init(boolean developerMode) {
		this.developerMode = developerMode;
	}

	/** Reads the remote values, then calls the listener on the main thread. */
	public void openRemoteConfig(final OnRemoteConfigListener listener) {
		JSONObject values = readConfigFile();
		remote = values;
		final boolean remoteEnabled = values != null;
		Log.d(TAG, "Remote config " + (remoteEnabled ? "opened with " + values.length() + " values" : "not available: using defaults")
				+ (developerMode ? " (developer mode)" : ""));
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onRemoteConfigOpened(remoteEnabled);
				}
			});
		}
	}

	public boolean isRemoteConfigAvailable() {
		return remote != null;
	}

	/** True only if the remote source has the key. */
	public boolean containsKey(String key) {
		JSONObject values = remote;
		return values != null && key != null && values.has(key);
	}

	/** A boolean value; strings follow Remote Config ("1", "true", "t", "yes", "y", "on" / "0", "false", ...). */
	public boolean boolForKey(String key, boolean def) {
		Object value = value(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		if (value instanceof String) {
			String s = ((String) value).trim().toLowerCase(Locale.ROOT);
			switch (s) {
				case "1": case "true": case "t": case "yes": case "y": case "on":
					return true;
				case "0": case "false": case "f": case "no": case "n": case "off": case "":
					return false;
				default:
					return def;
			}
		}
		return def;
	}

	public int intForKey(String key, int def) {
		Object value = value(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				return (int) Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	public String stringForKey(String key, String def) {
		Object value = value(key);
		if (value == null) {
			return def;
		}
		return value instanceof String ? (String) value : value.toString();
	}

	private Object value(String key) {
		JSONObject values = remote;
		if (values == null || key == null || values.isNull(key)) {
			return null;
		}
		return values.opt(key);
	}

	private JSONObject readConfigFile() {
		File file = new File(appContext.getFilesDir(), CONFIG_FILE);
		if (!file.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			byte[] bytes = new byte[(int) file.length()];
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			Log.e(TAG, "Unreadable " + CONFIG_FILE + ": " + e.getMessage());
			return null;
		}
	}
}
