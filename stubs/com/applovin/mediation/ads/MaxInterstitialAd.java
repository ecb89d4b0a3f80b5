// Stand-in for the AppLovin MAX SDK's MaxInterstitialAd: never fills, so it is never ready.
package com.applovin.mediation.ads;

import android.app.Activity;

public class MaxInterstitialAd {

	private final String adUnitId;

	public MaxInterstitialAd(String adUnitId, Activity activity) {
		if (adUnitId == null || adUnitId.isEmpty()) {
			throw new IllegalArgumentException("No ad unit ID specified");
		}
		this.adUnitId = adUnitId;
	}

	/**
	 * A load finds no fill; the ad stays not ready.
	 */
	public void loadAd() {
	}

	public boolean isReady() {
		return false;
	}

	/**
	 * Showing an ad that is not ready does nothing.
	 */
	public void showAd() {
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void destroy() {
	}
}
