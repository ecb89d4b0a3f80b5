// Stand-in for Firebase Auth's GetTokenResult: a Firebase ID token and its claims.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GetTokenResult {

	private final String token;
	private final Map<String, Object> claims;

	public GetTokenResult(@Nullable String token, @NonNull Map<String, Object> claims) {
		this.token = token;
		this.claims = Collections.unmodifiableMap(new HashMap<>(claims));
	}

	/** The ID token (a JWT), or null. */
	@Nullable
	public String getToken() {
		return token;
	}

	/** Expiry, in seconds since the epoch. */
	public long getExpirationTimestamp() {
		return longClaim("exp");
	}

	/** Issue time, in seconds since the epoch. */
	public long getIssuedAtTimestamp() {
		return longClaim("iat");
	}

	@NonNull
	public Map<String, Object> getClaims() {
		return claims;
	}

	private long longClaim(String key) {
		Object value = claims.get(key);
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}
}
