// Stand-in for the Google Mobile Ads SDK's ResponseInfo: details of the response that served an ad.
package com.google.android.gms.ads;

import androidx.annotation.Nullable;

/**
 * Only the SDK creates these, for ads it served. The stand-in serves none, so none is ever made.
 */
public final class ResponseInfo {

	private final String responseId;
	private final String mediationAdapterClassName;

	private ResponseInfo(String responseId, String mediationAdapterClassName) {
		this.responseId = responseId;
		this.mediationAdapterClassName = mediationAdapterClassName;
	}

	@Nullable
	public String getResponseId() {
		return responseId;
	}

	@Nullable
	public String getMediationAdapterClassName() {
		return mediationAdapterClassName;
	}
}
