// Replacement for the maker's library class com.zenvira.library.settings.PreferenceStore, written from its callers.
package com.zenvira.library.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvira.library.CoreApp;

import java.util.HashSet;
import java.util.Set;

/**
 * A thin wrapper over one SharedPreferences file. The default store is the same file as
 * PreferenceManager.getDefaultSharedPreferences ({@code <package>_preferences}), which the settings
 * screens write. Writes use apply(). Getters give the default for a missing key or a value of
 * another type (a numeric string is read as a number).
 */
public class PreferenceStore {

	private final SharedPreferences prefs;

	private PreferenceStore(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/**
	 * The app's default preferences; a null context falls back to the application.
	 */
	public static PreferenceStore defaultStore(Context context) {
		Context ctx = resolve(context);
		return withName(ctx, ctx.getPackageName() + "_preferences");
	}

	/**
	 * The private preferences file with this name.
	 */
	public static PreferenceStore withName(Context context, String name) {
		Context ctx = resolve(context);
		return new PreferenceStore(ctx.getSharedPreferences(name, Context.MODE_PRIVATE));
	}

	private static Context resolve(Context context) {
		if(context != null) {
			return context;
		}
		Context app = CoreApp.getApp();
		if(app == null) {
			throw new IllegalStateException("No context for preferences");
		}
		return app;
	}

	public int getInt(String key, int def) {
		Object value = prefs.getAll().get(key);
		if(value instanceof Number) {
			return ((Number) value).intValue();
		}
		if(value instanceof String) {
			try {
				return Integer.parseInt(((String) value).trim());
			}
			catch(NumberFormatException ignored) {
			}
		}
		return def;
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public boolean getBool(String key, boolean def) {
		Object value = prefs.getAll().get(key);
		if(value instanceof Boolean) {
			return (Boolean) value;
		}
		if(value instanceof String) {
			String s = ((String) value).trim();
			if("true".equalsIgnoreCase(s)) {
				return true;
			}
			if("false".equalsIgnoreCase(s)) {
				return false;
			}
		}
		return def;
	}

	public void putBool(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public String getString(String key, String def) {
		Object value = prefs.getAll().get(key);
		if(value instanceof String) {
			return (String) value;
		}
		if(value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		}
		return def;
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public void remove(String key) {
		prefs.edit().remove(key).apply();
	}

	public boolean stringSetContains(String key, String value) {
		return getStringSet(key).contains(value);
	}

	public void putInStringSet(String key, String value) {
		Set<String> set = getStringSet(key);
		if(set.add(value)) {
			prefs.edit().putStringSet(key, set).apply();
		}
	}

	public void removeFromStringSet(String key, String value) {
		Set<String> set = getStringSet(key);
		if(set.remove(value)) {
			prefs.edit().putStringSet(key, set).apply();
		}
	}

	/**
	 * An editor on the underlying file; the caller applies it.
	 */
	public SharedPreferences.Editor edit() {
		return prefs.edit();
	}

	/** A modifiable copy (the platform's set must not be changed in place). */
	private Set<String> getStringSet(String key) {
		Object value = prefs.getAll().get(key);
		Set<String> set = new HashSet<>();
		if(value instanceof Set) {
			for(Object o : (Set<?>) value) {
				if(o instanceof String) {
					set.add((String) o);
				}
			}
		}
		return set;
	}
}
