package ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * Interface exposed to interact with the Ad Mediation process and view injection.
 */
public interface AdController {

	/**
	 * Flag indicating the preference for Banner placement.
	 */
	enum BannerPosition
	{
		/**
		 * Banners are aligned to the top of the screen.
		 */
		TOP,

		/**
		 * Banners are aligned to the bottom of the screen.
		 */
		BOTTOM
	}

	/**
	 * Flag indicating the behavior of ad mediation.
	 */
	enum MediationProvider
	{
		/**
		 * No mediation provider has been selected.
		 */
		NONE,

		/**
		 * MAX will be used as the primary ad rendering provider for mediation.
		 */
		MAX,

		/**
		 * Admob will be used as the primary ad rendering provider for mediation.
		 */
		ADMOB
	}

	// -----------------------------------------------------------------
	// Ad Controller API
	// -----------------------------------------------------------------

	/**
	 * Initialize the Ad controller with application config data stored in a key value bundle.
	 * Keys include:
	 * ads_mediation - Primary ad mediation provider (`max`=applovin, `admob`=admob)
	 * ads_amazon_publishing - Enables Amazon publishing when `true`.
	 * amazon_max_banner_id - Applovin ad unit id for banner if using Amazon publishing.
	 * amazon_admob_banner_id - Admob ad unit id for banner if using Amazon publishing.
	 * max_banner_id - Applovin ad unit id for banner if not using Amazon publishing.
	 * admob_banner_id - Admob ad unit id for banner if not using Amazon publishing.
	 * admob_interstitial_id - Admob ad unit id for interstitials
	 * max_interstitial_id - Applovin ad unit id for interstitials
	 * app_auto_consent - Auto consent flag passed to the Ad provider SDK initialization.
	 * @param context Your application or activity context.
	 * @param bundle Key value bundle of config data used to initialize the Ad Controller.
	 */
	void initialize(Context context, Bundle bundle);

	/**
	 * Shows the legacy MAX consent dialog when consent applies to the user.
	 * @param activity The host activity of your app.
	 * @param force `true` to show the dialog even if consent does not apply, `false` to only show it when consent applies.
	 * @return true if the legacy consent dialog was shown, or false if no dialog was shown.
	 */
	@Deprecated
	boolean showConsentDialog(Activity activity, boolean force);

	/**
	 * Show a consent modal that lets the user update their privacy options.
	 * If `canShowConsent` returns true you should call this method to render the modal.
	 */
	void showPrivacyOptions(Activity activity);

	/**
	 * Returns true if your application should show a button/dialog for consent management. Otherwise you can hide consent from your UI.
	 * @return true to enable consent UI or false to disable it.
	 */
	boolean canShowConsent();

    /**
     * Sets the preferred ad mediation provider for banner ads.
     * This works in conjunction with ad configuration but is used as an override.
	 * Call this before `loadConfig` and `initialize`.
     */
    void setPreferredProvider(MediationProvider provider);

	/**
	 * Requests the privacy settings from the current top activity.
	 */
	void requestConsentInfo();

	/**
	 * Destroy the current banner ad from memory.
	 */
	void destroyBanner();

	/**
	 * Release and dispose of all loaded interstitial ads.
	 */
	void destroyInterstitial();

	// -----------------------------------------------------------------
	// Banner Ad APIs
	// -----------------------------------------------------------------

	/**
	 * Resumes the current banner, if any.
	 */
	void resumeBanner();

	// -----------------------------------------------------------------
	// Interstitial Ad APIs
	// -----------------------------------------------------------------

	boolean showInterstitial();
	/**
	 * In AdMediationController this returns false until loadInterstitial has created the
	 * interstitial controller, and after that it asks that controller. NoOpAdController always
	 * returns false. Check it before calling showInterstitial, which also returns false when no
	 * controller exists.
	 */
	boolean isInterstitialReady();
	/**
	 * In AdMediationController the first call creates the interstitial controller and then
	 * requests an ad. The controller takes the admob_interstitial_id and max_interstitial_id
	 * config keys and the provider current at that moment. Later calls reuse the controller and
	 * only request another ad. Calling this before initialize leaves the controller with empty
	 * unit ids and the NONE provider, since initialize is what fills config and picks the
	 * provider. destroyInterstitial discards loaded ads but keeps the controller, so the next call
	 * here loads again with the same settings.
	 */
	void loadInterstitial();

	// -----------------------------------------------------------------
	// Legacy Banner Helpers
	// -----------------------------------------------------------------

	/**
	 * Calls `showBannerInContainer` with resourceId of 0.
	 * @param parent The parent viewgroup to add the banner to.
	 */
	void showBanner(ViewGroup parent);

	/**
	 * Returns true if the AdController is managing a banner ad. Even if the banner ad is not
	 * currently attached to a parent view, or hidden, this method will return true.
	 */
	boolean hasBanner();

	/**
	 * Removes the banner view from its current ViewGroup parent.
	 * This method is non-destructive and can be called to
	 * remove a banner ad from display in preparation to add it to a new view
	 * without disposing of the ad resources in memory.
	 */
	void removeBannerFromParent();
}
