package ads.mediation;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.zenvira.library.Log;

/**
 * One banner slot. loadAds requests a banner from the current mediation provider (AdMob through an
 * AdView). Until a banner has loaded, and after a failed load, the app's default banner image is
 * shown; a click on it reports onDefaultBannerClicked. Unit ids and provider changes apply to the
 * next load.
 */
public class BannerAdView extends FrameLayout {

	/**
	 * Events of the banner slot, on the main thread.
	 */
	public interface BannerAdListener {
		void onDefaultBannerClicked(BannerAdView view);
		void onBannerLoaded(BannerAdView bannerAdView);
		void onBannerClicked(BannerAdView bannerAdView);
		void onBannerFailed(BannerAdView bannerAdView, Bundle errorBundle);
		void onBannerCollapsed(BannerAdView bannerAdView);
		void onBannerExpanded(BannerAdView bannerAdView);
	}

	/**
	 * The MAX error code for "no fill".
	 */
	private static final int MAX_ERROR_CODE_NO_FILL = 204;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Runnable loadRunnable = this::startLoad;
	private BannerAdListener listener;
	private boolean debug = false;
	private TextView debugLabel;
	private String bannerType = "banner";
	private String adMobAdUnitId = "";
	private String maxAdUnitId = "";
	private boolean amazonEnabled = false;
	private int appBannerImage = 0;
	private AdController.MediationProvider provider = AdController.MediationProvider.NONE;
	private AdView adMobView;
	private ImageView defaultBannerView;
	private boolean loaded = false;
	private boolean destroyed = false;

	public BannerAdView(@NonNull Context context) {
		super(context);
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * A label that shows the banner's state while debug is on (may be null).
	 */
	public void setDebugLabel(TextView debugLabel) {
		this.debugLabel = debugLabel;
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	/**
	 * "adaptive" for an anchored adaptive banner as wide as the slot, anything else for a standard
	 * 320x50 banner.
	 */
	public void setBannerType(String bannerType) {
		this.bannerType = bannerType != null ? bannerType : "banner";
	}

	public void setAdMobAdUnitId(String adUnitId) {
		this.adMobAdUnitId = adUnitId != null ? adUnitId : "";
	}

	public void setMaxAdUnitId(String adUnitId) {
		this.maxAdUnitId = adUnitId != null ? adUnitId : "";
	}

	public void setAmazonEnabled(boolean enabled) {
		this.amazonEnabled = enabled;
	}

	/**
	 * Drawable resource behind the banner; 0 for none.
	 */
	public void setAdBackground(int resourceId) {
		if (resourceId != 0) {
			setBackgroundResource(resourceId);
		} else {
			setBackground(null);
		}
	}

	/**
	 * Drawable resource of the app's own banner, shown while no ad is loaded; 0 for none.
	 */
	public void setAppBannerImage(int resourceId) {
		this.appBannerImage = resourceId;
		if (defaultBannerView != null) {
			if (resourceId != 0) {
				defaultBannerView.setImageResource(resourceId);
			} else {
				hideDefaultBanner();
			}
		}
	}

	/**
	 * A change of provider drops the banner loaded from the old one; the next loadAds asks the new
	 * one.
	 */
	public void setMediationProvider(AdController.MediationProvider provider) {
		if (provider == null) {
			provider = AdController.MediationProvider.NONE;
		}
		if (this.provider != provider) {
			this.provider = provider;
			clearAd();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Requests a banner after delayMillis; a pending request is replaced.
	 */
	public void loadAds(long delayMillis) {
		if (destroyed) {
			return;
		}
		mainHandler.removeCallbacks(loadRunnable);
		mainHandler.postDelayed(loadRunnable, Math.max(0L, delayMillis));
	}

	public void resume() {
		if (adMobView != null) {
			adMobView.resume();
		}
	}

	/**
	 * Drops the current banner and requests a new one.
	 */
	public void reset() {
		clearAd();
		loadAds(0L);
	}

	/**
	 * Stops all requests; the view reports nothing after this.
	 */
	public void destroy() {
		destroyed = true;
		mainHandler.removeCallbacksAndMessages(null);
		clearAd();
		removeAllViews();
		defaultBannerView = null;
		listener = null;
	}

	/**
	 * Height in pixels of the banner requested for the slot's width.
	 */
	public int getAdRequestHeightPixels() {
		return getAdSize().getHeightInPixels(getContext());
	}

	/**
	 * The ad network of the loaded banner, or the requested banner's kind while none is loaded.
	 */
	public String getBannerName() {
		if (provider == AdController.MediationProvider.ADMOB) {
			if (adMobView != null && loaded) {
				ResponseInfo info = adMobView.getResponseInfo();
				if (info != null && info.getMediationAdapterClassName() != null) {
					return info.getMediationAdapterClassName();
				}
			}
			return "AdMobBanner";
		} else if (provider == AdController.MediationProvider.MAX) {
			return "MaxBanner";
		}
		return "";
	}

	public String getMediationProviderName() {
		if (provider == AdController.MediationProvider.ADMOB) {
			return "admob";
		} else if (provider == AdController.MediationProvider.MAX) {
			return "max";
		}
		return "none";
	}

	/**
	 * The slot is as high as the requested banner unless its parent fixes the height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int height = getAdRequestHeightPixels();
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private AdSize getAdSize() {
		if ("adaptive".equals(bannerType)) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int widthPixels = getWidth() > 0 ? getWidth() : metrics.widthPixels;
			return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), Math.round(widthPixels / metrics.density));
		}
		return AdSize.BANNER;
	}

	private void startLoad() {
		if (destroyed) {
			return;
		}
		if (!loaded) {
			showDefaultBanner();
		}
		if (provider == AdController.MediationProvider.ADMOB) {
			loadAdMob();
		} else if (provider == AdController.MediationProvider.MAX) {
			// The MAX SDK stand-in has no banner view: a MAX banner request ends as MAX reports no fill.
			Log.d("BannerAdView", "MAX: Loading banner with unit: " + maxAdUnitId + " amazon: " + amazonEnabled);
			Bundle error = new Bundle();
			error.putInt("max_error_code", MAX_ERROR_CODE_NO_FILL);
			error.putString("max_error_string", "NO_FILL");
			onLoadFailed(error);
		} else {
			Bundle error = new Bundle();
			error.putString("error", "No mediation provider.");
			onLoadFailed(error);
		}
	}

	private void loadAdMob() {
		Log.d("BannerAdView", "Admob: Loading banner with unit: " + adMobAdUnitId + " amazon: " + amazonEnabled);
		if (adMobView != null) {
			removeView(adMobView);
			adMobView.destroy();
		}
		// An AdView takes its size and unit id once, so every request gets a new one.
		final AdView view = new AdView(getContext());
		view.setAdSize(getAdSize());
		view.setAdUnitId(adMobAdUnitId);
		view.setAdListener(new AdListener() {
			@Override
			public void onAdClicked() {
				if (listener != null) listener.onBannerClicked(BannerAdView.this);
			}

			@Override
			public void onAdClosed() {
				if (listener != null) listener.onBannerCollapsed(BannerAdView.this);
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError error) {
				if (view != adMobView) return;
				Bundle info = new Bundle();
				info.putInt("admob_error_code", error.getCode());
				info.putString("admob_error_string", error.getMessage());
				onLoadFailed(info);
			}

			@Override
			public void onAdLoaded() {
				if (view != adMobView) return;
				loaded = true;
				hideDefaultBanner();
				adMobView.setVisibility(View.VISIBLE);
				updateDebugLabel("Loaded: " + getBannerName());
				if (listener != null) listener.onBannerLoaded(BannerAdView.this);
			}

			@Override
			public void onAdOpened() {
				if (listener != null) listener.onBannerExpanded(BannerAdView.this);
			}
		});
		adMobView = view;
		loaded = false;
		view.setVisibility(View.GONE);
		addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		view.loadAd(new AdRequest.Builder().build());
	}

	private void onLoadFailed(Bundle error) {
		loaded = false;
		if (adMobView != null) {
			adMobView.setVisibility(View.GONE);
		}
		showDefaultBanner();
		updateDebugLabel("Failed: " + getMediationProviderName() + " " + error);
		Log.d("BannerAdView", "Banner failed to load: " + error);
		if (listener != null) listener.onBannerFailed(this, error);
	}

	private void clearAd() {
		loaded = false;
		if (adMobView != null) {
			removeView(adMobView);
			adMobView.destroy();
			adMobView = null;
		}
	}

	private void showDefaultBanner() {
		if (appBannerImage == 0) {
			return;
		}
		if (defaultBannerView == null) {
			defaultBannerView = new ImageView(getContext());
			defaultBannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			defaultBannerView.setOnClickListener(v -> {
				if (listener != null) listener.onDefaultBannerClicked(this);
			});
			addView(defaultBannerView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		}
		defaultBannerView.setImageResource(appBannerImage);
		defaultBannerView.setVisibility(View.VISIBLE);
	}

	private void hideDefaultBanner() {
		if (defaultBannerView != null) {
			defaultBannerView.setVisibility(View.GONE);
		}
	}

	private void updateDebugLabel(String text) {
		if (debug && debugLabel != null) {
			debugLabel.setText(text);
		}
	}
}
