// Stand-in for the Google Mobile Ads SDK's InterstitialAd: loads never fill (onAdFailedToLoad, NO_FILL); lets the app's ad code run.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

/**
 * A full-screen ad. Only the SDK makes these, in {@link #load}; the stand-in never fills a request,
 * so no instance is ever handed out.
 */
public abstract class InterstitialAd {

	/**
	 * Must be called on the main thread. The callback's onAdFailedToLoad gets
	 * {@link AdRequest#ERROR_CODE_NO_FILL}, later on the main looper.
	 */
	public static void load(@NonNull Context context, @NonNull String adUnitId, @NonNull AdRequest adRequest, @NonNull InterstitialAdLoadCallback loadCallback) {
		if (context == null) {
			throw new NullPointerException("Context cannot be null.");
		}
		if (adUnitId == null) {
			throw new NullPointerException("AdUnitId cannot be null.");
		}
		if (adRequest == null) {
			throw new NullPointerException("AdRequest cannot be null.");
		}
		if (loadCallback == null) {
			throw new NullPointerException("LoadCallback cannot be null.");
		}
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("#008 Must be called on the main UI thread.");
		}
		new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads", null, null)));
	}

	@NonNull
	public abstract String getAdUnitId();

	@Nullable
	public abstract ResponseInfo getResponseInfo();

	@Nullable
	public abstract FullScreenContentCallback getFullScreenContentCallback();

	public abstract void setFullScreenContentCallback(@Nullable FullScreenContentCallback fullScreenContentCallback);

	public abstract void show(@NonNull Activity activity);
}
