// Stand-in for the Facebook SDK's Profile: the logged-in user's public profile, kept across restarts.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class Profile {

	private static final String KEY_PROFILE = "com.facebook.ProfileManager.CachedProfile";

	private static Profile current;
	/** The application context the cache was read for. */
	private static Context loadedFor;

	private final String id;
	private final String firstName;
	private final String middleName;
	private final String lastName;
	private final String name;
	private final Uri linkUri;
	private final Uri pictureUri;

	public Profile(String id, @Nullable String firstName, @Nullable String middleName, @Nullable String lastName,
			@Nullable String name, @Nullable Uri linkUri, @Nullable Uri pictureUri) {
		this.id = id;
		this.firstName = firstName;
		this.middleName = middleName;
		this.lastName = lastName;
		this.name = name;
		this.linkUri = linkUri;
		this.pictureUri = pictureUri;
	}

	/** The current profile, or null when nobody is logged in (read from storage once the SDK is initialized). */
	@Nullable
	public static synchronized Profile getCurrentProfile() {
		if (!FacebookSdk.isInitialized()) {
			return current;
		}
		Context context = FacebookSdk.getApplicationContext();
		if (loadedFor != context) {
			current = fromJson(AccessToken.prefs().getString(KEY_PROFILE, null));
			loadedFor = context;
		}
		return current;
	}

	public static synchronized void setCurrentProfile(@Nullable Profile profile) {
		// Unlike the SDK, this only stores the profile and, once the SDK is initialized, writes it
		// to storage; it sends no profile-change broadcast, so a ProfileTracker never hears of the
		// change.
		current = profile;
		if (FacebookSdk.isInitialized()) {
			loadedFor = FacebookSdk.getApplicationContext();
			SharedPreferences.Editor editor = AccessToken.prefs().edit();
			if (profile == null) {
				editor.remove(KEY_PROFILE);
			} else {
				editor.putString(KEY_PROFILE, profile.toJson().toString());
			}
			editor.apply();
		}
	}

	public String getId() {
		return id;
	}

	@Nullable
	public String getFirstName() {
		return firstName;
	}

	@Nullable
	public String getMiddleName() {
		return middleName;
	}

	@Nullable
	public String getLastName() {
		return lastName;
	}

	@Nullable
	public String getName() {
		return name;
	}

	@Nullable
	public Uri getPictureUri() {
		return pictureUri;
	}

	private JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("id", id);
			o.put("first_name", firstName);
			o.put("middle_name", middleName);
			o.put("last_name", lastName);
			o.put("name", name);
			o.put("link_uri", linkUri != null ? linkUri.toString() : null);
			o.put("picture_uri", pictureUri != null ? pictureUri.toString() : null);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	private static Profile fromJson(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject o = new JSONObject(json);
			return new Profile(o.getString("id"), opt(o, "first_name"), opt(o, "middle_name"), opt(o, "last_name"),
					opt(o, "name"), uri(opt(o, "link_uri")), uri(opt(o, "picture_uri")));
		} catch (JSONException e) {
			return null;
		}
	}

	private static String opt(JSONObject o, String key) {
		return o.isNull(key) ? null : o.optString(key, null);
	}

	private static Uri uri(String s) {
		return s != null ? Uri.parse(s) : null;
	}
}
