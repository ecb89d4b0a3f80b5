// Stand-in for the Google Mobile Ads SDK's NativeAd: the assets of a served native ad (the stand-in serves none).
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A native ad as the SDK hands it to {@link OnNativeAdLoadedListener}. Only the SDK makes these.
 */
public abstract class NativeAd {

	public interface OnNativeAdLoadedListener {
		void onNativeAdLoaded(@NonNull NativeAd nativeAd);
	}

	/**
	 * An image asset of a native ad.
	 */
	public abstract static class Image {

		@Nullable
		public abstract Drawable getDrawable();

		@Nullable
		public abstract Uri getUri();
	}

	@Nullable
	public abstract String getHeadline();

	@Nullable
	public abstract String getBody();

	@Nullable
	public abstract String getCallToAction();

	@Nullable
	public abstract String getAdvertiser();

	@Nullable
	public abstract String getStore();

	@Nullable
	public abstract String getPrice();

	@Nullable
	public abstract Double getStarRating();

	@Nullable
	public abstract Image getIcon();

	public abstract void destroy();
}
