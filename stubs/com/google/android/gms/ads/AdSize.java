// Stand-in for the Google Mobile Ads SDK's AdSize: banner sizes in dp, with the anchored adaptive size.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import java.util.Locale;

public final class AdSize {

	@NonNull
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * The anchored adaptive banner for a width in dp: at least 50 dp high, at most 90 dp and at most
	 * 15% of the screen height in the current orientation.
	 */
	@NonNull
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(@NonNull Context context, int width) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float screenHeightDp = metrics.heightPixels / metrics.density;
		int height = Math.round(width * 50f / 320f);
		height = Math.min(height, Math.min(90, Math.round(screenHeightDp * 0.15f)));
		height = Math.max(height, 50);
		return new AdSize(width, height);
	}

	/**
	 * Width in dp.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Height in dp.
	 */
	public int getHeight() {
		return height;
	}

	public int getWidthInPixels(@NonNull Context context) {
		return Math.round(width * context.getResources().getDisplayMetrics().density);
	}

	public int getHeightInPixels(@NonNull Context context) {
		return Math.round(height * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof AdSize)) {
			return false;
		}
		AdSize size = (AdSize) other;
		return size.width == width && size.height == height;
	}

	@Override
	public int hashCode() {
		return 31 * width + height;
	}

	@NonNull
	@Override
	public String toString() {
		return String.format(Locale.US, "%dx%d", width, height);
	}
}
