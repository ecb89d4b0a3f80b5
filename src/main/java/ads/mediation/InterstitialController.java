/*
 * Loads and shows one full-screen interstitial from either AppLovin MAX or Google AdMob, the
 * provider being picked by setAdSource with MAX as the default. Callers set the unit ids and a
 * listener, call loadAd, check isReady, then call show; on the AdMob path the load result and the
 * ad's full-screen events reach the InterstitialListener. Switching source or disabling the
 * controller destroys the held ads, and an AdMob load that finishes after such a change is
 * dropped.
 */
package ads.mediation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;

/**
 * Holds one interstitial from either MAX or AdMob, chosen by adSource. The shown flag makes each
 * loaded ad single-use until a new load succeeds (for MAX, until a new load starts).
 */
public class InterstitialController {

    /**
     * Called from the AdMob path; onAdError gets a Bundle holding admob_error_code and
     * admob_error_string.
     */
    public interface InterstitialListener {
        void onAdLoaded(InterstitialController controller);
        void onAdError(InterstitialController controller, Bundle info);
        void onAdShown(InterstitialController controller);
        void onAdDismissed(InterstitialController controller);
        void onAdClicked(InterstitialController controller);
    }

    /**
     * Empty until set; loadAd uses whichever id matches the current source.
     */
    private String adMobUnitId;
    private String maxUnitId;

    /**
     * Created lazily in loadAd and reused for later loads until destroyAds clears it.
     */
    private MaxInterstitialAd maxInterstitial;
    private MaxAd maxAd;
    /**
     * Set only after a successful AdMob load and held until destroyAds or a later load replaces
     * it.
     */
    private InterstitialAd adMobInterstitial;

    private boolean enabled;
    private boolean shown;

    private AdController.MediationProvider adSource;
    private InterstitialListener listener;

    public InterstitialController() {
        enabled = true;
        adSource = AdController.MediationProvider.MAX;
        adMobUnitId = "";
        maxUnitId = "";
    }

    /**
     * Used for both load failures and show failures; the four common codes get a fixed name and
     * any other code falls back to the SDK text, e.g. a code outside those four puts
     * error.getMessage() under admob_error_string.
     */
    private void handleAdMobError(AdError error) {
        if (listener == null) return;

        int errorCode = error.getCode();
        Bundle info = new Bundle();
        info.putInt("admob_error_code", errorCode);

        // Convert the error code to a human readable message.
        String message;
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR: message = "INTERNAL"; break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST: message = "INVALID_REQUEST"; break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR: message = "NETWORK_ERROR"; break;
            case AdRequest.ERROR_CODE_NO_FILL: message = "NO_FILL"; break;
            default: message = error.getMessage(); break;
        }
        info.putString("admob_error_string", message);

        listener.onAdError(this, info);
    }

    /**
     * Checks the live instance, MAX first: a MAX instance gives the MaxAd network name or a fixed
     * label when no MaxAd is held, an AdMob ad gives its mediation adapter class name, and
     * otherwise the result is an empty string.
     */
    public String getNetworkName() {
        if (maxInterstitial != null) {
            if (maxAd != null) {
                String network = maxAd.getNetworkName();
                return network != null ? network : "";
            } else {
                return "MaxInterstitial";
            }
        } else if (adMobInterstitial != null) {
            ResponseInfo addInfo = adMobInterstitial.getResponseInfo();
            if (addInfo != null) {
                return addInfo.getMediationAdapterClassName();
            }
        }
        return "";
    }

    public String getAdNetwork() {
        if (isAdMob()) {
            return "admob";
        } else if (isMax()) {
            return "max";
        }
        return "";
    }

    public boolean isAdMob() {
        return adSource != null && adSource == AdController.MediationProvider.ADMOB;
    }

    public boolean isMax() {
        return adSource != null && adSource == AdController.MediationProvider.MAX;
    }

    /**
     * For AdMob a non-null ad is enough, because adMobInterstitial is only assigned after a
     * successful load.
     */
    public boolean isReady() {
        if (isMax()) {
            return maxInterstitial != null && maxInterstitial.isReady() && !shown;
        }
        return adMobInterstitial != null && !shown;
    }

    /**
     * The MAX path makes its instance on first use, with the top activity, then loads it. The AdMob
     * path loads with the application context.
     */
    public void loadAd() {
        // A disabled controller returns without loading and without any listener call.
        if (!enabled) {
            Log.d("InterstitialController", "Load Interstitial: Interstitials are not enabled.");
            return;
        }

        if (isMax()) {
            // The top activity is read only when the instance is first created, so the instance
            // stays tied to that activity until destroyAds.
            if (maxInterstitial == null) {
                maxInterstitial = new MaxInterstitialAd(maxUnitId, AppContext.getTopActivity());
            }
            Log.d("InterstitialController", "Loading MAX interstitial with unit: " + maxUnitId);
            // The new MAX ad can be shown once; the SDK's isReady holds it back until it has loaded.
            shown = false;
            maxInterstitial.loadAd();
        } else if (isAdMob()) {
            Log.d("InterstitialController", "Loading Admob interstitial with unit: " + adMobUnitId);

            // AdMob loads with the application, so no activity is needed until show.
            Application app = AppContext.getApp();
            if (app == null) {
                Log.e("InterstitialController", "Attempted to load interstitial from a null context.");
                return;
            }

            final AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(app, adMobUnitId, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    handleAdMobError(loadAdError);
                }

                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);
                    // A load that ends after the source moved to MAX or interstitials were
                    // disabled is dropped, like the ads those changes discarded.
                    if (!enabled || !isAdMob()) return;

                    // Overwriting the field drops any earlier ad that was never shown.
                    adMobInterstitial = interstitialAd;
                    shown = false;
                    // The content callback is attached before onAdLoaded, so a show() made from
                    // inside the listener still gets its events.
                    adMobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            if (listener != null) listener.onAdDismissed(InterstitialController.this);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            handleAdMobError(adError);
                        }

                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                            if (listener != null) listener.onAdClicked(InterstitialController.this);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                            if (listener != null) listener.onAdShown(InterstitialController.this);
                        }
                    });

                    // The listener is told only after the callback is attached and shown is reset,
                    // so isReady is already true inside onAdLoaded.
                    if (listener != null) listener.onAdLoaded(InterstitialController.this);
                }
            });
        }
    }

    /**
     * The AdMob reference is only dropped, while the MAX instance is destroyed and must be
     * recreated by the next loadAd.
     */
    public void destroyAds() {
        if (adMobInterstitial != null) {
            Log.d("InterstitialController", "Admob: Destroying AdMob interstitials.");
            adMobInterstitial = null;
        }

        if (maxInterstitial != null) {
            Log.d("InterstitialController", "MAX: Destroying MAX interstitials.");
            maxInterstitial.destroy();
            maxInterstitial = null;
        }
    }

    public void setAdMobUnitId(String unitId) {
        adMobUnitId = unitId;
    }

    /**
     * Disabling also destroys both ads; re-enabling does not reload, so loadAd has to be called
     * again.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) destroyAds();
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void setMaxUnitId(String unitId) {
        maxUnitId = unitId;
    }

    /**
     * The same source is a no-op, so a loaded ad survives repeated calls; a real change destroys
     * the ads of both providers before switching.
     */
    public void setAdSource(AdController.MediationProvider source) {
        if (adSource == source) return;
        destroyAds();

        adSource = source;
    }

    /**
     * Shows whichever instance exists, MAX first, without checking adSource; true means the show
     * was handed to the SDK. A MAX instance that is not ready returns false without trying AdMob.
     */
    public boolean show() {
        if (!enabled) {
            Log.d("InterstitialController", "Show Interstitial: Interstitials are not enabled.");
            return false;
        }

        if (shown) {
            Log.d("InterstitialController", "Show Interstitial: This interstitial has already been shown.");
            return false;
        }

        if (maxInterstitial != null) {
            if (maxInterstitial.isReady()) {
                Log.d("InterstitialController", "Show Interstitial: Presenting MAX interstitial.");
                shown = true;
                maxInterstitial.showAd();
                return true;
            }
        } else if (adMobInterstitial != null) {
            Log.d("InterstitialController", "Show Interstitial: Presenting Admob interstitial.");

            // The top activity is read at show time; with none, shown stays false so the same ad
            // can be tried again.
            Activity activity = AppContext.getTopActivity();
            if (activity == null) {
                Log.e("InterstitialController", "Attempted to show interstitial from a null activity.");
                return false;
            }

            shown = true;
            adMobInterstitial.show(activity);
            return true;
        }

        return false;
    }

}
