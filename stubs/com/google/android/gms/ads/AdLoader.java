// Stand-in for the Google Mobile Ads SDK's AdLoader: native ad loads never fill (onAdFailedToLoad, NO_FILL).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Loads native ads for one ad unit. Every load ends, later on the main looper, in the listener's
 * onAdFailedToLoad with {@link AdRequest#ERROR_CODE_NO_FILL}; no NativeAd is ever delivered.
 */
public class AdLoader {

	private final Context context;
	private final String adUnitId;
	private final NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
	private final AdListener adListener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private int pendingLoads = 0;

	AdLoader(Builder builder) {
		this.context = builder.context;
		this.adUnitId = builder.adUnitId;
		this.nativeAdLoadedListener = builder.nativeAdLoadedListener;
		this.adListener = builder.adListener;
	}

	public void loadAd(@NonNull AdRequest adRequest) {
		loadAds(adRequest, 1);
	}

	/**
	 * Requests up to maxNumberOfAds ads (the SDK serves at most 5 at a time). The request as a
	 * whole reports one failure.
	 */
	public void loadAds(@NonNull AdRequest adRequest, int maxNumberOfAds) {
		if (adRequest == null) {
			throw new NullPointerException("AdRequest cannot be null.");
		}
		pendingLoads++;
		mainHandler.post(() -> {
			pendingLoads--;
			if (adListener != null) {
				adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads", null, null));
			}
		});
	}

	/**
	 * True while a request has not been answered yet.
	 */
	public boolean isLoading() {
		return pendingLoads > 0;
	}

	public static class Builder {

		private final Context context;
		private final String adUnitId;
		private NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
		private AdListener adListener;

		public Builder(@NonNull Context context, @NonNull String adUnitId) {
			if (context == null) {
				throw new NullPointerException("context cannot be null");
			}
			if (adUnitId == null) {
				throw new NullPointerException("adUnitID cannot be null");
			}
			this.context = context;
			this.adUnitId = adUnitId;
		}

		@NonNull
		public Builder forNativeAd(@NonNull NativeAd.OnNativeAdLoadedListener listener) {
			this.nativeAdLoadedListener = listener;
			return this;
		}

		@NonNull
		public Builder withAdListener(@NonNull AdListener listener) {
			this.adListener = listener;
			return this;
		}

		@NonNull
		public AdLoader build() {
			return new AdLoader(this);
		}
	}
}
