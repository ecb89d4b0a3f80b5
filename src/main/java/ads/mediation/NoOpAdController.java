/*
 * Stands in for AdController when ads are not wanted: the shared instance ignores every call,
 * reports no banner, no ready interstitial and no need for consent, and returns false from each
 * show method so callers can take their no-ad path.
 */
package ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * AdController implementation whose methods do nothing.
 */
public class NoOpAdController implements AdController
{
	private static NoOpAdController instance;

	/**
	 * Synchronized so that concurrent first calls share one instance; it needs no context since it
	 * holds no state.
	 */
	public static synchronized AdController getInstance() {
		if (instance == null) {
			instance = new NoOpAdController();
		}
		return instance;
	}

	@Override
	public void initialize(Context context, Bundle config) {

	}

	@Override
	public void setPreferredProvider(MediationProvider provider) {

	}

	@Override
	public void requestConsentInfo() {

	}

	@Override
	public boolean isInterstitialReady() {
		return false;
	}

	@Override
	public boolean showInterstitial() {
		return false;
	}

	@Override
	public void loadInterstitial() {

	}

	@Override
	public void showBanner(ViewGroup parent) {

	}

	@Override
	public boolean hasBanner() {
		return false;
	}

	@Override
	public void destroyBanner() {

	}

	@Override
	public void removeBannerFromParent() {

	}

	@Override
	public void resumeBanner() {

	}

	@Override
	public void destroyInterstitial() {

	}

	@Override
	public boolean canShowConsent() {
		return false;
	}

	@Override
	public void showPrivacyOptions(Activity activity) {

	}

	@Override
	@Deprecated
	public boolean showConsentDialog(Activity activity, boolean force) {
		return false;
	}
}
