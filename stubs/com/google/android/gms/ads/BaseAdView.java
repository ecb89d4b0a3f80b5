// Stand-in for the Google Mobile Ads SDK's BaseAdView: a banner view whose loads never fill (onAdFailedToLoad, NO_FILL).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds a banner's size, unit id and listener. A load ends, later on the main looper, in
 * onAdFailedToLoad with {@link AdRequest#ERROR_CODE_NO_FILL}; the view stays empty.
 */
public abstract class BaseAdView extends ViewGroup {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;
	private int pendingLoads = 0;
	private boolean destroyed = false;

	protected BaseAdView(@NonNull Context context) {
		super(context);
	}

	protected BaseAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	protected BaseAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Can be set once.
	 */
	public void setAdSize(@NonNull AdSize adSize) {
		if (this.adSize != null) {
			throw new IllegalStateException("The ad size can only be set once on AdView.");
		}
		this.adSize = adSize;
		requestLayout();
	}

	@Nullable
	public AdSize getAdSize() {
		return adSize;
	}

	/**
	 * Can be set once.
	 */
	public void setAdUnitId(@NonNull String adUnitId) {
		if (this.adUnitId != null) {
			throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
		}
		this.adUnitId = adUnitId;
	}

	@NonNull
	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdListener(@NonNull AdListener adListener) {
		this.adListener = adListener;
	}

	@NonNull
	public AdListener getAdListener() {
		return adListener;
	}

	/**
	 * Must be called on the main thread, once the size and unit id are set.
	 */
	public void loadAd(@NonNull AdRequest adRequest) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("#008 Must be called on the main UI thread.");
		}
		if (adSize == null || adUnitId == null) {
			throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
		}
		if (destroyed) {
			return;
		}
		pendingLoads++;
		mainHandler.post(() -> {
			pendingLoads--;
			if (!destroyed && adListener != null) {
				adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads", null, null));
			}
		});
	}

	public boolean isLoading() {
		return pendingLoads > 0;
	}

	/**
	 * Null until an ad has been served, which the stand-in never does.
	 */
	@Nullable
	public ResponseInfo getResponseInfo() {
		return null;
	}

	public void pause() {
	}

	public void resume() {
	}

	/**
	 * After this the view answers no more callbacks.
	 */
	public void destroy() {
		destroyed = true;
		mainHandler.removeCallbacksAndMessages(null);
		pendingLoads = 0;
		removeAllViews();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		View child = getChildAt(0);
		if (child != null && child.getVisibility() != GONE) {
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			width = child.getMeasuredWidth();
			height = child.getMeasuredHeight();
		} else if (adSize != null) {
			width = adSize.getWidthInPixels(getContext());
			height = adSize.getHeightInPixels(getContext());
		}
		width = Math.max(width, getSuggestedMinimumWidth());
		height = Math.max(height, getSuggestedMinimumHeight());
		setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		View child = getChildAt(0);
		if (child != null && child.getVisibility() != GONE) {
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			int childLeft = ((right - left) - width) / 2;
			int childTop = ((bottom - top) - height) / 2;
			child.layout(childLeft, childTop, childLeft + width, childTop + height);
		}
	}
}
