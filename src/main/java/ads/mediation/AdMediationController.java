/*
 * Gives the app one shared object that sets up an ad SDK, owns at most one banner view and one
 * interstitial controller, and turns their callbacks into analytics events. The chosen provider
 * comes from a local preference, then remote or bundled config, then the preferred provider, with
 * MAX as the fallback; the SDK is started only when that choice changes. initialize merges the
 * config bundle, starts the provider and then runs loadConfig, which pushes provider, position,
 * unit ids and limits to whichever banner and interstitial already exist. Banners and
 * interstitials are created lazily the first time they are shown or loaded, so config applied
 * before that is read at creation.
 */
package ads.mediation;

import admob.MediationDebugger;

import amazon.AmazonHelper;

import applovin.MaxHelper;

import facebook.FacebookHelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.device.ads.AdRegistration;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.zenvira.library.Log;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;

import java.util.Locale;

/*
 ** Primary interface to the ads sdk for managing banner and
 ** interstitial ads.
 */
public class AdMediationController implements AdController, BannerAdView.BannerAdListener, InterstitialController.InterstitialListener {

	/**
	 * Typed as the interface so callers only see AdController; the context given on the first
	 * getInstance call is kept for the life of the process.
	 */
	private static AdController instance = null;
	/**
	 * Accumulates every bundle passed to initialize through putAll, so later calls add or
	 * overwrite keys but never remove them.
	 */
	private final Bundle config = new Bundle();
	private final Context context;
	private boolean debug = false;
	/**
	 * Set to ADMOB by the constructor; only used by resolveBannerMediation as the default when no
	 * preference or config value decides.
	 */
	private MediationProvider preferredProvider;
	/**
	 * Stays NONE until initialize or loadConfig picks a provider, and is what
	 * initMediationProvider compares against to avoid starting the same SDK twice.
	 */
	private MediationProvider currentProvider = MediationProvider.NONE;
	private InterstitialController interstitialController;
	private BannerAdView bannerView;
	/**
	 * Changed only by loadConfig from the ads_position remote value; it decides which named
	 * container is searched and whether a LinearLayout fallback inserts at the top or the end.
	 */
	private BannerPosition bannerPosition = BannerPosition.BOTTOM;
	private View.OnClickListener bannerClickListener;
	private TextView debugLabel;
	/**
	 * Incremented for each banner created and reset to 0 by destroyBanner, so a recreated banner
	 * is tagged 1 again.
	 */
	private int bannerTag = 0;
	/**
	 * 0 means no limit; loaded from the ads_max remote value in loadConfig.
	 */
	private int maxAdsPerBanner = 0;
	/**
	 * Counts banner loads since the last loadConfig or the last limit reset, across whichever
	 * banner is current.
	 */
	private int loadedBannerCount = 0;

	// Constructors

	private AdMediationController(Context context) {
		// The context is stored for preferences, remote config and SDK calls, so a null one is
		// refused at construction.
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		this.context = context;

		// Update public settings
		this.setPreferredProvider(MediationProvider.ADMOB);
	}

	/**
	 * Synchronized so concurrent first calls cannot build two controllers; later calls ignore
	 * their context argument.
	 */
	public static synchronized AdController getInstance(Context context) {
		if (instance == null) {
			instance = new AdMediationController(context);
		}
		return instance;
	}


	// Impl Methods

	/**
	 * Adds a banner view to a container within a parent ViewGroup.
	 *
	 * @param parentContainer Parent ViewGroup that will contain the banner as one of its children.
	 * @param id              Id of a ViewGroup within the container that will be used as the new container for the banner.
	 * @param banner          BannerAdView that will be added as a child.
	 * @return `true` if the banner was added, or `false` in the case something went wrong.
	 */
	private boolean addBannerToContainer(ViewGroup parentContainer, int id, View banner) {
		// Both views are needed; returning false lets the caller fall back to the LinearLayout
		// path.
		if (parentContainer == null || banner == null) {
			return false;
		}
		// Find the ad container view if possible

		String containerStringId = "" + id;
		ViewGroup addContainer = null;

		// We find a container for ads to be placed into.
		if (id != 0) {
			// An explicit resource id wins; 0 means none was given, so lookup goes straight to the
			// named containers.
			addContainer = parentContainer.findViewById(id);
		}
		// Named containers are tried in order fragmentAdContainer, then adContainerTop or
		// adContainerBottom depending on bannerPosition, then adContainer, stopping at the first
		// found.
		if (addContainer == null) {
			containerStringId = "fragmentAdContainer";
			addContainer = findContainerView(parentContainer, containerStringId);
		}
		if (addContainer == null) {
			containerStringId = bannerPosition == BannerPosition.TOP ? "adContainerTop" : "adContainerBottom";
			addContainer = findContainerView(parentContainer, containerStringId);
		}
		if (addContainer == null) {
			containerStringId = "adContainer";
			addContainer = findContainerView(parentContainer, containerStringId);
		}

		// No container at any step; showBannerInContainer then tries adding the banner straight to
		// the parent if it is a LinearLayout.
		if (addContainer == null) {
			Log.w("AdMediationController", "Couldn't find ad container within layout for id: " + containerStringId);
			return false;
		} else {
			Log.i("AdMediationController", "Adding banner to ViewGroup with id: " + containerStringId);
		}

		try {
			addContainer.addView(banner);
			addContainer.setVisibility(View.VISIBLE);

			// Make sure everything is responsive, make sure banner size is updated properly.
			ViewGroup finalAdContainer = addContainer;
			// Posted so the sizing runs on the container's message queue after the add has taken
			// effect, rather than during the current call.
			addContainer.post(() -> {
				adjustBannerSize(banner, finalAdContainer);
			});
		} catch (Exception ex) {
			Log.e("AdMediationController", "Failed to add banner to container: " + ex.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Attempts to add the bannerAd to a linear layout.
	 *
	 * @param parent   ViewGroup that is a LinearLayout.
	 * @param bannerAd The View to add to this container.
	 * @return `true` if the view was added, or `false` if it failed.
	 */
	private boolean addBannerToLinearLayout(ViewGroup parent, View bannerAd) {
		if (parent == null || bannerAd == null) {
			return false;
		}
		if (!(parent instanceof LinearLayout)) {
			return false;
		}
		LinearLayout layout = (LinearLayout) parent;
		// A horizontal layout would place the banner beside other content, so only vertical
		// layouts are used.
		if (layout.getOrientation() == LinearLayout.HORIZONTAL) {
			// Can't add to horizontally aligned linear layouts.
			Log.w("AdMediationController", "Adding banner to LinearLayout with HORIZONTAL orientation is not supported.");
			return false;
		}

		// Default height to add.
		int bannerHeight = bannerAd.getHeight();
		if (bannerHeight <= 0) {
			if (bannerAd instanceof BannerAdView) {
				bannerHeight = ((BannerAdView) bannerAd).getAdRequestHeightPixels();
			} else {
				bannerHeight = (int) Utils.getPixelsForDensity(context, 52);
			}
		}

		// We create LayoutParams for the ad view that stretches
		// to the width of the parent.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			bannerHeight);

		// Center the ad content view.
		params.gravity = Gravity.CENTER;

		// Add the new ad view to the main layout
		int index = (bannerPosition == BannerPosition.TOP) ? 0 : -1;
		layout.addView(bannerAd, index, params);
		return true;
	}

	/**
	 * Turns Amazon off on the banner and switches to the non-Amazon unit ids; empty or missing ids
	 * leave the banner's current id unchanged.
	 */
	private void applyDefaultBannerIds() {

		if (bannerView == null) {
			return;
		}

		Log.d("AdMediationController", "Disabling Amazon APS for BannerAdView.");
		bannerView.setAmazonEnabled(false);

		String maxBannerId = config.getString("max_banner_id");
		if (maxBannerId != null && maxBannerId.length() > 0) {
			Log.d("AdMediationController", "Switching MAX ad unit id for non-amazon.");
			bannerView.setMaxAdUnitId(maxBannerId);
		}

		String admobBannerId = config.getString("admob_banner_id");
		if (admobBannerId != null && admobBannerId.length() > 0) {
			Log.d("AdMediationController", "Switching Admob ad unit id for non-amazon.");
			bannerView.setAdMobAdUnitId(admobBannerId);
		}
	}

	/**
	 * Helper method that searches a ViewGroup for a child view by resource id name (not integer id).
	 *
	 * @param adContainer ViewGroup to search.
	 * @param stringId    String name of the view to search for.
	 * @return ViewGroup instance, or null if not found.
	 */
	private ViewGroup findContainerView(ViewGroup adContainer, String stringId) {
		// Looks the name up as an id resource in the container's own context; an unknown name
		// gives 0 and so null.
		if (adContainer == null || stringId == null || stringId.length() == 0) {
			return null;
		}
		int resourceId = Utils.getResourceIdentifier(adContainer.getContext(), stringId, "id");
		if (resourceId != 0) {
			return adContainer.findViewById(resourceId);
		}
		return null;
	}

	/**
	 * Returns "admob" or another string, which callers treat as MAX. A service_banner_mediation
	 * preference of admob or max wins outright; otherwise the default is max, or admob when
	 * preferredProvider is ADMOB, and any non-empty ads_mediation value replaces it. Example:
	 * preference "default", preferred ADMOB, ads_mediation "max" gives "max".
	 */
	private String resolveBannerMediation() {
		final SharedPreferences prefs = Utils.getDefaultSharedPreferences(context);
		String defaultMediation = "max";

		if (prefs != null) {
			String fixedValue = prefs.getString("service_banner_mediation", "default");
			if ("admob".equals(fixedValue)) {
				Log.d("AdMediationController", "Using admob banner mediation as configured in service menu.");
				return "admob";
			} else if ("max".equals(fixedValue)) {
				Log.d("AdMediationController", "Using AppLovin banner mediation as configured in service menu.");
				return "max";
			}
		}

		// Resolve the default value to use
		if (preferredProvider == MediationProvider.ADMOB) {
			defaultMediation = "admob";
		}

		// Config value takes higher priority
		String configMediation = getRemoteString("ads_mediation");
		// getRemoteString returns "" rather than null when the key is absent, so an empty value
		// here means no override.
		if (configMediation != null && configMediation.length() != 0) {
			defaultMediation = configMediation;
		}

		// Return result
		String resolvedMediation = defaultMediation;
		Log.d("AdMediationController", "Using " + resolvedMediation + " banner mediation as configured remotely.");
		return resolvedMediation;
	}

	/**
	 * Amazon is used if either the local service_banner_amazon preference or the
	 * ads_amazon_publishing config value is true.
	 */
	private boolean shouldUseAmazon() {
		boolean serviceValue = false;
		final SharedPreferences prefs = Utils.getDefaultSharedPreferences(context);
		if (prefs != null) {
			serviceValue = prefs.getBoolean("service_banner_amazon", false);
		}
		boolean configValue = getRemoteBoolean("ads_amazon_publishing");
		return (serviceValue || configValue);
	}

	/**
	 * Makes the container tall enough for the requested ad plus its padding. Example: a 150 px ad
	 * in a container with 8 px top and bottom padding sets the container minimum to 166 and the
	 * banner minimum to 150; both are only set when they differ.
	 */
	private static void adjustBannerSize(View banner, ViewGroup adContainer) {
		if (banner instanceof BannerAdView) {
			final BannerAdView adView = (BannerAdView) banner;
			final int adHeight = adView.getAdRequestHeightPixels();
			final int paddingTop = adContainer.getPaddingTop();
			final int paddingBottom = adContainer.getPaddingBottom();
			final int minAdHeight = adHeight + paddingTop + paddingBottom;
			if (adContainer.getMinimumHeight() != minAdHeight) {
				Log.i("AdMediationController", String.format(Locale.US, "Adjusting view for ad sizing: ad: %d top: %d bottom: %d min: %d", adHeight, paddingTop, paddingBottom, minAdHeight));
				adContainer.setMinimumHeight(minAdHeight);
			}
			if (adView.getMinimumHeight() != adHeight) {
				adView.setMinimumHeight(adHeight);
			}
		}
	}

	private static void onAdMobInitialized() {
		Log.i("AdMediationController", "Init AdMediationController: finished initializing AdMob SDK. Ready to serve ads.");
	}

	private static void onMaxInitialized() {
		Log.i("AdMediationController", "Init AdMediationController: finished initializing AppLovin SDK. Ready to serve ads.");
	}

	/**
	 * Only choice 1 grants consent to MAX; every other value, including 0, records no consent.
	 */
	private void updateConsent(int choice) {
		if (choice == 1) {
			Log.d("AdMediationController", "MAX: User agrees to personalized ads.");
			MaxHelper.setUserConsent(context, true);
		} else {
			Log.d("AdMediationController", "MAX: User does not want personalized ads.");
			MaxHelper.setUserConsent(context, false);
		}
	}

	/**
	 * A null context falls back to the one held since construction.
	 */
	private void initMediationProvider(Context context, MediationProvider provider) {
		if (context == null) {
			context = this.context;
		}
		// The SDK is started only when the provider changes, so repeat calls with the same
		// provider, as in initialize followed by loadConfig, do nothing; switching later starts
		// the other SDK as well.
		if (currentProvider != provider) {
			currentProvider = provider;
			if (provider == MediationProvider.ADMOB) {
				// The unit id given to the debugger falls back from the banner id to the native
				// id, then to the interstitial id, when each is missing or empty.
				String testUnitId = config.getString("admob_banner_id");
				if (testUnitId == null || testUnitId.length() == 0) {
					testUnitId = config.getString("admob_native_id");
					if (testUnitId == null || testUnitId.length() == 0) {
						testUnitId = config.getString("admob_interstitial_id");
					}
				}
				boolean auto = config.getBoolean("app_auto_consent");
				MediationDebugger.initialize(context, testUnitId, auto, AdMediationController::onAdMobInitialized);
			} else {
				boolean auto = config.getBoolean("app_auto_consent");
				MaxHelper.initialize(context, auto, AdMediationController::onMaxInitialized);
			}
		}
	}

	private void applyAmazonBannerIds() {
		// AmazonHelper may still refuse even when shouldUseAmazon said yes, in which case the
		// non-Amazon ids are applied instead.
		if (!AmazonHelper.isEnabled(context, config)) {
			applyDefaultBannerIds();
			return;
		}
		if (bannerView == null) {
			return;
		}
		Log.d("AdMediationController", "Enabling Amazon APS for BannerAdView.");
		bannerView.setAmazonEnabled(true);

		// As with the default ids, only non-empty Amazon ids replace the banner's current ones.
		String amazonBannerId = config.getString("amazon_max_banner_id");
		if (amazonBannerId != null && amazonBannerId.length() > 0) {
			Log.d("AdMediationController", "Switching MAX ad unit id for amazon.");
			bannerView.setMaxAdUnitId(amazonBannerId);
		}

		amazonBannerId = config.getString("amazon_admob_banner_id");
		if (amazonBannerId != null && amazonBannerId.length() > 0) {
			Log.d("AdMediationController", "Switching AdMob ad unit id for amazon.");
			bannerView.setAdMobAdUnitId(amazonBannerId);
		}
	}

	// Ad Controller API

	@Override
	public boolean hasBanner() {
		return bannerView != null;
	}

	@Override
	public void requestConsentInfo() {
		// Uses whatever activity AppContext reports as on top at call time rather than one passed
		// in.
		ConsentUtils.requestConsentInfo(AppContext.getTopActivity(), null);
	}

	@Override
	public boolean canShowConsent() {
		return ConsentUtils.isPrivacyOptionsRequired(context);
	}

	@Override
	public void showPrivacyOptions(Activity activity) {
		// Presents the privacy options so the user can update their consent.
		ConsentUtils.showPrivacyOptions(activity);
	}

	@Override
	@Deprecated
	public boolean showConsentDialog(Activity activity, boolean force) {
		if (activity == null) {
			Log.e("AdMediationController", "Attempted to show consent from a null activity.");
			return false;
		}

		// Only MAX has this legacy dialog; with ADMOB or NONE the method returns false without
		// showing anything.
		if (currentProvider == MediationProvider.MAX) {
			final AppLovinSdk sdk = AppLovinSdk.getInstance(this.context);
			final AppLovinSdkConfiguration sdkConfiguration = sdk.getConfiguration();
			final AppLovinSdkConfiguration.ConsentDialogState consentDialogState = sdkConfiguration.getConsentDialogState();

			// Shows the dialog when forced or when the SDK reports that consent applies; the
			// user's choice comes back through updateConsent.
			if (force || consentDialogState == AppLovinSdkConfiguration.ConsentDialogState.APPLIES) {
				ConsentUtils.showConsentDialog(activity, this::updateConsent);
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void initialize(Context context, Bundle config) {
		if (config != null) {
			// Merged into the existing bundle, so values from earlier calls stay unless
			// overwritten.
			this.config.putAll(config);
		}

		Log.i("AdMediationController", "Init AdMediationController with Ad Versions: " + getAdVersions() + " AppConfig: " + Utils.bundleToString(this.config));
		FacebookHelper.initialize();

		// Initialize the resolved mediation provider with the given context.
		String bannerMediation = resolveBannerMediation();
		if ("admob".equals(bannerMediation)) {
			initMediationProvider(context, MediationProvider.ADMOB);
		} else {
			initMediationProvider(context, MediationProvider.MAX);
		}
		// Must follow provider selection: loadConfig resolves the provider again, finds it
		// unchanged, and then applies position, unit ids and limits to existing ad objects.
		loadConfig();
	}

	@Override
	public void setPreferredProvider(MediationProvider provider) {
		this.preferredProvider = provider;
	}

	@Override
	public boolean isInterstitialReady() {
		if (interstitialController != null) {
			return interstitialController.isReady();
		}
		return false;
	}

	@Override
	public boolean showInterstitial() {
		if (interstitialController != null) {
			return interstitialController.show();
		}
		return false;
	}

	@Override
	public void loadInterstitial() {
		// The controller is built on first use and captures the interstitial unit ids and the
		// provider current at that moment.
		if (this.interstitialController == null) {
			this.initInterstitialAds();
		}
		if (this.interstitialController != null) {
			this.interstitialController.loadAd();
		}
	}

	/**
	 * Builds a string in the order al, go, fb, az, with a trailing space, for the initialize log
	 * line.
	 */
	public String getAdVersions() {
		String alVersion = MaxHelper.getVersion();
		String azVersion = AdRegistration.getVersion();
		String goVersion = MediationDebugger.getVersion();
		String fbVersion = FacebookHelper.getVersion();
		return String.format(Locale.US, "al: %s go: %s fb: %s az: %s ", alVersion, goVersion, fbVersion, azVersion);
	}

	/**
	 * A key present in remote config wins even when false; otherwise the bundled config value is
	 * used, defaulting to false.
	 */
	public boolean getRemoteBoolean(String key) {
		RemoteConfigHelper remote = RemoteConfigHelper.sharedInstance(this.context);
		if (remote.containsKey(key)) {
			return remote.boolForKey(key, false);
		}
		return this.config.getBoolean(key, false);
	}

	/**
	 * A remote key wins even with an empty value; otherwise the bundled config value, defaulting
	 * to "".
	 */
	public String getRemoteString(String key) {
		RemoteConfigHelper remote = RemoteConfigHelper.sharedInstance(this.context);
		if (remote.containsKey(key)) {
			return remote.stringForKey(key, "");
		}
		return this.config.getString(key, "");
	}

	public void loadConfig() {
		// Nothing is applied until initialize has merged a non-empty bundle.
		if (this.config == null || this.config.isEmpty()) {
			return;
		}
		RemoteConfigHelper remoteConfig = RemoteConfigHelper.sharedInstance(this.context);
		this.maxAdsPerBanner = remoteConfig.intForKey("ads_max", 0);
		// The per-banner load counter restarts whenever config is reapplied.
		this.loadedBannerCount = 0;

		String bannerMediation = resolveBannerMediation();
		if ("admob".equals(bannerMediation)) {
			initMediationProvider(context, MediationProvider.ADMOB);
		} else {
			initMediationProvider(context, MediationProvider.MAX);
		}

		String bannerPosition = remoteConfig.stringForKey("ads_position", "bottom");
		// Only the exact value "top" selects TOP; anything else, including a missing key, gives
		// BOTTOM.
		this.bannerPosition = "top".equals(bannerPosition) ? BannerPosition.TOP : BannerPosition.BOTTOM;
		boolean useAmazon = shouldUseAmazon();
		if (useAmazon) {
			applyAmazonBannerIds();
		} else {
			applyDefaultBannerIds();
		}

		// Existing banners are switched to the current provider and loaded only if they have not
		// loaded yet.
		if (this.bannerView != null) {
			this.bannerView.setMediationProvider(this.currentProvider);
			if (!this.bannerView.isLoaded()) {
				this.bannerView.loadAds(0L);
			}
		}

		if (this.interstitialController != null) {
			this.interstitialController.setAdSource(this.currentProvider);
			// The interstitial's enabled flag is only changed when the remote key exists, so it
			// keeps its earlier state otherwise.
			if (remoteConfig.containsKey("ads_interstitial")) {
				boolean enabled = remoteConfig.boolForKey("ads_interstitial", true);
				this.interstitialController.setEnabled(enabled);
			}
		}
	}

	public void initBannerAd(Context context) {
		// Only one banner is kept; destroyBanner must run before a new one can be created.
		if (bannerView != null) {
			Log.w("AdMediationController", "Called initBannerAd while BannerAdView is already initialized.");
			return;
		}

		bannerTag++;
		Log.d("AdMediationController", "Creating BannerAdView with tag: " + bannerTag);
		// Starts from the non-Amazon ids; unlike applyDefaultBannerIds it does not call
		// setAmazonEnabled(false) when Amazon is off.
		String admobId = config.getString("admob_banner_id", "");
		String maxId = config.getString("max_banner_id", "");
		int bannerImage = config.getInt("app_banner_default_resource_id", 0);
		int bannerBackground = config.getInt("app_banner_background_resource_id", 0);
		String bannerType = config.getString("banner_type", "banner");

		bannerView = new BannerAdView(context);
		bannerView.setDebug(debug);
		bannerView.setDebugLabel(debugLabel);
		bannerView.setTag(bannerTag);
		bannerView.setBannerAdListener(this);
		bannerView.setBannerType(bannerType);
		bannerView.setAdMobAdUnitId(admobId);
		bannerView.setMaxAdUnitId(maxId);
		bannerView.setAdBackground(bannerBackground);
		bannerView.setAppBannerImage(bannerImage);
		bannerView.setMediationProvider(this.currentProvider);

		boolean useAmazon = shouldUseAmazon();
		if (useAmazon) {
			applyAmazonBannerIds();
		}

		// Loading starts immediately, whether or not the banner is attached to a view yet.
		bannerView.loadAds(0L);
	}

	/**
	 * Creates the controller once with unit ids read from config at this moment; a later
	 * loadConfig only updates its provider and enabled flag, not the ids.
	 */
	public void initInterstitialAds() {
		if (interstitialController != null) {
			Log.w("AdMediationController", "initInterstitialAds while already initialized.");
			return;
		}

		interstitialController = new InterstitialController();
		interstitialController.setListener(this);
		String admobId = config.getString("admob_interstitial_id", "");
		interstitialController.setAdMobUnitId(admobId);
		String maxUnitId = config.getString("max_interstitial_id", "");
		interstitialController.setMaxUnitId(maxUnitId);
		interstitialController.setAdSource(this.currentProvider);
	}

	@Override
	public void resumeBanner() {
		if (bannerView != null) {
			bannerView.resume();
		}
	}

	@Override
	public void destroyInterstitial() {
		if (interstitialController != null) {
			interstitialController.destroyAds();
		}
	}

	/**
	 * Show a banner in a container view. This will automatically find the correct container view to place the banner inside.
	 * Banner view is constructed automatically using default configuration of the application.
	 * This method will create a new instance if necessary.
	 *
	 * @param parent  The parent view container where the layout of your activity contains the ad container.
	 * @param adResId The resource id of a ViewGroup element used as the ad container. (None used by default).
	 */
	public void showBannerInContainer(ViewGroup parent, int adResId) {
		if (parent == null) {
			return;
		}
		// A missing banner is created with the parent's context, not the context held by this
		// controller.
		if (!hasBanner()) {
			Context ctx = parent.getContext();
			initBannerAd(ctx);
		}
		View bannerAdView = getBannerView();
		if (!(bannerAdView instanceof BannerAdView)) {
			// No banner made.
			return;
		}
		// Only a direct parent counts; a banner already inside a container within this parent is
		// removed and added again.
		if (bannerAdView.getParent() != null && bannerAdView.getParent() == parent) {
			Log.w("AdMediationController", "Already showing banner on parent view.");
			return;
		} else {
			removeBannerFromParent();
		}

		// Try and add the banner to the container view.
		if (!addBannerToContainer(parent, adResId, bannerAdView)) {
			// Try and add the view to the parent if possible
			addBannerToLinearLayout(parent, bannerAdView);
		}
	}

	public View getBannerView() {
		return bannerView;
	}

	@Override
	public void destroyBanner() {
		// Detaches before destroying so the view leaves its layout, then clears the reference so
		// hasBanner turns false and the next show builds a fresh banner.
		if (hasBanner()) {
			removeBannerFromParent();
			bannerView.destroy();
			bannerView = null;
			bannerTag = 0;
		}
	}

	@Override
	public void showBanner(ViewGroup parent) {
		showBannerInContainer(parent, 0);
	}

	// Interstitial Ads Callbacks

	@Override
	public void onAdLoaded(InterstitialController controller) {
		Bundle params = new Bundle();
		params.putString("name", controller.getNetworkName());
		params.putString("provider", controller.getAdNetwork());
		TMAnalytics.logEvent("ad_interstitial_loaded", params);
	}

	@Override
	public void onAdError(InterstitialController controller, Bundle errorInfo) {
		Bundle params = new Bundle();
		params.putString("name", controller.getNetworkName());
		params.putString("provider", controller.getAdNetwork());
		params.putString("error", Utils.bundleToString(errorInfo));
		TMAnalytics.logEvent("ad_interstitial_failed", params);
	}

	@Override
	public void onAdClicked(InterstitialController controller) {
		Bundle params = new Bundle();
		params.putString("name", controller.getNetworkName());
		params.putString("provider", controller.getAdNetwork());
		TMAnalytics.logEvent("ad_interstitial_clicked", params);
	}

	@Override
	public void onAdDismissed(InterstitialController controller) {
		Bundle params = new Bundle();
		params.putString("name", controller.getNetworkName());
		params.putString("provider", controller.getAdNetwork());
		TMAnalytics.logEvent("ad_interstitial_dismissed", params);
	}

	@Override
	public void onAdShown(InterstitialController controller) {
		Bundle params = new Bundle();
		params.putString("name", controller.getNetworkName());
		params.putString("provider", controller.getAdNetwork());
		TMAnalytics.logEvent("ad_interstitial_shown", params);
	}

	@Override
	public void onDefaultBannerClicked(BannerAdView view) {
		Bundle logParams = new Bundle();
		logParams.putString("name", "AppDefaultBanner");
		logParams.putString("provider", view.getMediationProviderName());
		TMAnalytics.logEvent("ad_default_clicked", logParams);

		// User click events of the default banner view.
		if (bannerClickListener != null) {
			// A registered click listener replaces the default action; otherwise the
			// app_banner_upgrade_url is opened if it is non-empty.
			bannerClickListener.onClick(view);
		} else {
			final String url = config.getString("app_banner_upgrade_url", "");
			if (url != null && url.length() > 0) {
				Utils.openURL(context, url);
			}
		}
	}

	// Banner View Callbacks
	@Override
	public void onBannerLoaded(BannerAdView bannerAdView) {
		Bundle logParams = new Bundle();
		logParams.putString("name", bannerAdView.getBannerName());
		logParams.putString("provider", bannerAdView.getMediationProviderName());
		TMAnalytics.logEvent("ad_banner_loaded", logParams);

		// Example: with ads_max 3, the third load calls reset on the banner and sets the counter
		// back to 0; with ads_max 0 the counter grows without any reset.
		++loadedBannerCount;
		if (maxAdsPerBanner > 0 && loadedBannerCount >= maxAdsPerBanner) {
			// Maximum number of ads for a view was reached.
			Log.i("AdMediationController", "Max ads reached: " + loadedBannerCount);
			bannerAdView.reset();
			loadedBannerCount = 0;
		}
	}

	@Override
	public void onBannerClicked(BannerAdView bannerAdView) {
		Bundle logParams = new Bundle();
		logParams.putString("name", bannerAdView.getBannerName());
		logParams.putString("provider", bannerAdView.getMediationProviderName());
		TMAnalytics.logEvent("ad_banner_clicked", logParams);
	}

	@Override
	public void onBannerFailed(BannerAdView bannerAdView, Bundle errorBundle) {
		Bundle logParams = new Bundle();
		logParams.putString("name", bannerAdView.getBannerName());
		logParams.putString("provider", bannerAdView.getMediationProviderName());
		logParams.putString("error", Utils.bundleToString(errorBundle));
		TMAnalytics.logEvent("ad_banner_failed", logParams);
	}

	@Override
	public void onBannerCollapsed(BannerAdView bannerAdView) {
		Bundle logParams = new Bundle();
		logParams.putString("name", bannerAdView.getBannerName());
		logParams.putString("provider", bannerAdView.getMediationProviderName());
		TMAnalytics.logEvent("ad_banner_collapsed", logParams);
	}

	@Override
	public void onBannerExpanded(BannerAdView bannerAdView) {
		Bundle logParams = new Bundle();
		logParams.putString("name", bannerAdView.getBannerName());
		logParams.putString("provider", bannerAdView.getMediationProviderName());
		TMAnalytics.logEvent("ad_banner_expanded", logParams);
	}

	@Override
	public void removeBannerFromParent() {
		if (!hasBanner()) {
			return;
		}

		View bannerView = getBannerView();
		if (bannerView == null) {
			return;
		}
		// A View's parent is cast to ViewGroup because removeView is needed to detach it.
		ViewGroup parent = ((ViewGroup) bannerView.getParent());
		if (parent != null) {
			Log.i("AdMediationController", "Removing banner from parent: " + parent);
			parent.removeView(bannerView);
		}
	}
}
