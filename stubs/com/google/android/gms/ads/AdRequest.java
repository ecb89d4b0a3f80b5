// Stand-in for the Google Mobile Ads SDK's AdRequest: an empty request and the SDK's error codes.
package com.google.android.gms.ads;

/**
 * A request for an ad. The stand-in carries no targeting; every request it is given ends in
 * {@link #ERROR_CODE_NO_FILL}.
 */
public class AdRequest {

	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	protected AdRequest(Builder builder) {
	}

	public static class Builder {

		public Builder() {
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
