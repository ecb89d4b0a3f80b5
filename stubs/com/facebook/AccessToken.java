// Stand-in for the Facebook SDK's AccessToken: the logged-in user's token, kept across restarts.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The current token is kept in the SharedPreferences file {@value #PREFS_NAME}. Tokens made by the login
 * stand-in ({@link FacebookActivity}) are unsigned JWTs whose claims (sub = user id, email, name, picture,
 * exp) the Firebase Auth stand-in reads.
 */
public final class AccessToken {

	static final String PREFS_NAME = "com.facebook.AccessTokenManager.SharedPreferences";
	private static final String KEY_TOKEN = "com.facebook.AccessTokenManager.CachedAccessToken";

	private static AccessToken current;
	/** The application context the cache was read for. */
	private static Context loadedFor;

	private final String token;
	private final String applicationId;
	private final String userId;
	private final Set<String> permissions;
	private final Set<String> declinedPermissions;
	private final Set<String> expiredPermissions;
	private final AccessTokenSource source;
	private final Date expires;
	private final Date lastRefresh;
	private final Date dataAccessExpirationTime;

	public AccessToken(String accessToken, String applicationId, String userId,
			@Nullable Collection<String> permissions, @Nullable Collection<String> declinedPermissions,
			@Nullable Collection<String> expiredPermissions, @Nullable AccessTokenSource accessTokenSource,
			@Nullable Date expirationTime, @Nullable Date lastRefreshTime, @Nullable Date dataAccessExpirationTime) {
		// Unlike the Facebook SDK, whose constructor rejects an empty token, application id or
		// user id, this stub stores whatever it is given, null included.
		this.token = accessToken;
		this.applicationId = applicationId;
		this.userId = userId;
		this.permissions = unmodifiable(permissions);
		this.declinedPermissions = unmodifiable(declinedPermissions);
		this.expiredPermissions = unmodifiable(expiredPermissions);
		this.source = accessTokenSource != null ? accessTokenSource : AccessTokenSource.NONE;
		this.expires = expirationTime != null ? expirationTime : new Date(Long.MAX_VALUE);
		this.lastRefresh = lastRefreshTime != null ? lastRefreshTime : new Date();
		this.dataAccessExpirationTime = dataAccessExpirationTime != null ? dataAccessExpirationTime : this.expires;
	}

	/** The current token, or null when nobody is logged in (read from storage once the SDK is initialized). */
	@Nullable
	public static synchronized AccessToken getCurrentAccessToken() {
		if (!FacebookSdk.isInitialized()) {
			return current;
		}
		Context context = FacebookSdk.getApplicationContext();
		if (loadedFor != context) {
			current = fromJson(prefs().getString(KEY_TOKEN, null));
			loadedFor = context;
		}
		return current;
	}

	/** Sets (or with null clears) the current token. */
	public static synchronized void setCurrentAccessToken(@Nullable AccessToken accessToken) {
		// The Facebook SDK broadcasts a current-token change that AccessTokenTracker listeners
		// receive. This stub only stores the token and sends no broadcast.
		current = accessToken;
		if (FacebookSdk.isInitialized()) {
			loadedFor = FacebookSdk.getApplicationContext();
			SharedPreferences.Editor editor = prefs().edit();
			if (accessToken == null) {
				editor.remove(KEY_TOKEN);
			} else {
				editor.putString(KEY_TOKEN, accessToken.toJson().toString());
			}
			editor.apply();
		}
	}

	public String getToken() {
		return token;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getUserId() {
		return userId;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	public Set<String> getDeclinedPermissions() {
		return declinedPermissions;
	}

	public Date getExpires() {
		return expires;
	}

	public boolean isExpired() {
		return new Date().after(expires);
	}

	private JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("token", token);
			o.put("application_id", applicationId);
			o.put("user_id", userId);
			o.put("permissions", new JSONArray(permissions));
			o.put("declined_permissions", new JSONArray(declinedPermissions));
			o.put("expired_permissions", new JSONArray(expiredPermissions));
			o.put("source", source.name());
			o.put("expires_at", expires.getTime());
			o.put("last_refresh", lastRefresh.getTime());
			o.put("data_access_expiration_time", dataAccessExpirationTime.getTime());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	private static AccessToken fromJson(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject o = new JSONObject(json);
			AccessTokenSource source;
			try {
				source = AccessTokenSource.valueOf(o.optString("source", "NONE"));
			} catch (IllegalArgumentException e) {
				source = AccessTokenSource.NONE;
			}
			return new AccessToken(o.getString("token"), o.optString("application_id", null), o.getString("user_id"),
					toSet(o.optJSONArray("permissions")), toSet(o.optJSONArray("declined_permissions")),
					toSet(o.optJSONArray("expired_permissions")), source, new Date(o.getLong("expires_at")),
					new Date(o.optLong("last_refresh", System.currentTimeMillis())),
					new Date(o.optLong("data_access_expiration_time", o.getLong("expires_at"))));
		} catch (JSONException e) {
			return null;
		}
	}

	private static Set<String> toSet(JSONArray array) {
		Set<String> set = new HashSet<>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				set.add(array.optString(i));
			}
		}
		return set;
	}

	private static Set<String> unmodifiable(Collection<String> values) {
		return Collections.unmodifiableSet(values != null ? new HashSet<>(values) : new HashSet<String>());
	}

	static SharedPreferences prefs() {
		return FacebookSdk.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
