/*
 * Application base for the market app. onCreate publishes the singleton, file logging, a crash
 * handler and the data directory. The heavier setup in initServices (Firebase, notification
 * channels, ads, Facebook, the rater, image loading, preview volume, transfers, login topics and
 * billing) waits until a caller such as the splash screen runs it, and a flag lets it run only
 * once. Each launch and each return to the foreground fetches remote config, and its callback
 * tunes the rater and reapplies ad settings. As a transfer listener it records finished and failed
 * transfers in SoundListStore.
 */
package com.zenvira.whitenoise.market;

import ads.mediation.AdMediationController;

import com.facebook.FacebookSdk;

import crash.CrashHandler;

import app.market.MarketUtils;
import app.market.SoundListStore;

import app.marketdata.PicassoHelper;
import app.marketdata.PreviewManager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.facebook.appevents.AppEventsLogger;
import com.zenvira.library.AppRater;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.firebase.FirebaseUtils;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.logging.FileLogger;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.MarketClient;
import com.zenvira.whitenoise.market.WebClient.TransferManager;

import app.notification.NotificationChannels;

import androidx.multidex.MultiDex;

import org.json.JSONObject;

public abstract class BaseMarketApp extends CoreApp implements TransferManager.TransferListener {

	/**
	 * Set only by checkVersionUpgrade, when the installed version code is higher than the stored
	 * one, and read through getUpgradePerformed.
	 */
	private boolean upgradePerformed;
	/**
	 * Guards initServices, so its setup and listener registration run once per process.
	 */
	private boolean initialized;
	/**
	 * Assigned first thing in onCreate, so getInstance returns null before then.
	 */
	private static BaseMarketApp instance;
	
	protected BaseMarketApp() {
		upgradePerformed = false;
		initialized = false;
	}
	
	public static BaseMarketApp getInstance() {
		return instance;
	}

	public void detachBanner() {
		if(!isAdsReady()) return;
		AppContext.getAdController().removeBannerFromParent();
	}
	
	public void attachAdView(ViewGroup parent) {
		if(parent == null) return;
		AppContext.getAdController().showBanner(parent);
	}
	
	public void enableBannerAds() {
	
		RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(this);

		// The banner is resumed only when none is present yet and remote config has "ad_banner"
		// on; a banner that is already present is left as it is.
		if(!isAdsReady()) {
			if (helper.boolForKey("ad_banner",false)) {
				Log.d("MarketApp", "Enabling banner ads.");
				AppContext.getAdController().resumeBanner();
			}
		}
	}
	
	public boolean isAdsReady() {
		return AppContext.getAdController().hasBanner();
	}
	
	private void applyRemoteConfig(RemoteConfigHelper config,boolean remoteEnabled) {
	
		if(remoteEnabled) {
			
			MarketClient client = MarketClient.getInstance(this);
			client.resetHost();
			
			Log.d("MarketApp","Container opened. Setting up app rater.");
			AppRater rater = AppRater.sharedInstance(this);
			
			// The rater's current days and events serve as defaults, so a missing key leaves that
			// setting unchanged.
			int days = config.intForKey("apprater_days", rater.daysRequired());
			int events = config.intForKey("apprater_events", rater.eventsRequired());
			String prompt = config.stringForKey("apprater_prompt", "");
			
			// The placeholder is replaced by the app's display name, so "Rate [App Name]!" becomes
			// "Rate " plus that name plus "!". When the key is absent the prompt is the empty
			// default.
			if(prompt.contains("[App Name]")) {
				prompt = prompt.replace("[App Name]",Utils.getAppName(getApplicationContext()));
			}

			rater.setDaysRequired(days);
			rater.setEventsRequired(events);
			rater.setRatingMessage(prompt);
			
			// Ads are re-evaluated against the freshly fetched "ad_banner" value.
			applyAdSettings();
		}
		
		// Runs whether remoteEnabled is true or false, so the refresh hook fires after every
		// fetch.
		onAppConfigRefreshed();
	}
	
	public void hideAds() {
		AppContext.getAdController().destroyBanner();
	}
	
	private void clearCache() {
		// Deletes the whole cache directory, and is called only when a version upgrade is
		// detected.
		Utils.fileRemove(Utils.getCacheDir(this));
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex is installed here, before onCreate, so that classes in secondary dex files can
		// load on platform versions without native multidex support.
		MultiDex.install(this);
	}

	private void refreshUploads() {
		LoginManager login = LoginManager.getInstance(BaseMarketApp.this);
		// The fetch is skipped unless a user is logged in with a non-empty id, and both callbacks
		// only write to the log.
		if(login.isLoggedIn()) {
			String user = login.getUserId();
			if(user != null && user.length() > 0) {
				MarketClient client = MarketClient.getInstance(BaseMarketApp.this);
				client.fetchUserItemsDefault(user, new MarketClient.ResponseCallback() {
					@Override
					public void onSuccess(JSONObject response) {
						Log.d("MarketApp","Refreshed user's uploads.");
					}
					
					@Override
					public void onError(MarketClient.ApiException e) {
						Log.d("MarketApp","Failed to refresh user's uploads: " + e.getErrorMessage());
					}
				}, 0);
			}
		}
	}
	
	private void fetchRemoteConfig() {

		RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(this);
		// init runs before openRemoteConfig. The lambda receives whether the config opened and
		// passes that, together with the helper, to applyRemoteConfig.
		helper.init(false);
		helper.openRemoteConfig(rc -> applyRemoteConfig(helper,rc));
	}
	
	private void checkVersionUpgrade() {
		try {
			PreferenceStore prefs = PreferenceStore.defaultStore(this);
			PackageManager pkg = getPackageManager();
			PackageInfo info = pkg.getPackageInfo(getPackageName(), 0);
			int versionCode = info.versionCode;
			// A missing "lastversion" reads as 0, so a fresh install also counts as an upgrade.
			// Installing version code 42 gives 42 > 0, which sets the flag, stores 42 and clears
			// the cache. An equal or lower code does nothing.
			int lastCode = prefs.getInt("lastversion", 0);
			if(versionCode > lastCode) {
				// User has upgraded. Clear caches.
				upgradePerformed = true;
				Log.d("MarketApp","Performing upgrade from version " + lastCode + " to version " + versionCode);
				prefs.putInt("lastversion", versionCode);
				clearCache();
			}
		}
		catch(Exception e) {
			// Any failure, such as the package lookup throwing, is only logged and start-up
			// continues.
			Log.e("MarketApp","Failed to upgrade app to new version: " + e.getMessage());
		}
	}
	
	public void initServices() {
		
		// Later calls return at once, so channels and listeners are not registered twice.
		if(initialized) {
			return;
		}
		
		initialized = true;
		FirebaseUtils.init(this,false,false);
		NotificationChannels.createMarketChannel(this);
		NotificationChannels.createPushChannel(this);
		// The ad controller is registered before applyAdSettings below, because every ad method
		// reaches it through AppContext.getAdController.
		AppContext.setAdController(AdMediationController.getInstance(this));

		// With readAgain false, the XML defaults are applied only once and never overwrite values
		// already saved.
		PreferenceManager.setDefaultValues(this,Utils.getPrefsName(this), Context.MODE_PRIVATE, R.xml.my_prefs_layout, false);

		// Facebook is initialized only if needed, and app-event logging is activated only once the
		// SDK reports that it is initialized.
		if(!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(this);
		}
		if(FacebookSdk.isInitialized()) {
			AppEventsLogger.activateApp(this);
		}

		AppRater rater = AppRater.sharedInstance(this);
		rater.setUseRatingActivity(true);

		PicassoHelper.init(this, false, true);
		
		PreviewManager player = PreviewManager.getInstance(this);
		PreferenceStore store = PreferenceStore.defaultStore(this);
		// The volume is stored as a whole percentage: the default 50 gives 0.5f and a stored 75
		// gives 0.75f.
		float volumeLevel = store.getInt("preview_volume", 50) / 100f;
		player.setVolumeLevel(volumeLevel);
		
		TransferManager xfer = TransferManager.getInstance(this);
		// Registering here routes every transfer result to onError and onCompleted below.
		xfer.addListener(this);
		// Because the check runs here, getUpgradePerformed means something only after
		// initServices.
		checkVersionUpgrade();
		
		final LoginManager login = LoginManager.getInstance(this);
		login.setFlag(false);
		login.addListener(new LoginManager.LoginListener() {
			@Override
			public void onLoginStatus(int status) {
				Log.d("MarketApp","Login status updated: " + status);

				// Topic membership follows login state. While logged in, the admin and subscriber
				// topics are only added, each for a role the user holds. Both topics are removed
				// only when the user is logged out.
				if(login.isLoggedIn()) {

					if(login.isAdmin()) {
						Log.i("MarketApp", "Firebase subscribing to 'admin' topic");
						MarketUtils.subscribeTopic("admin");
					}

					if(login.isSubscriber()) {
						Log.i("MarketApp", "Firebase subscribing to 'subscriber' topic");
						MarketUtils.subscribeTopic("subscriber");
					}

				}
				else {
					// Not logged in.
					Log.i("MarketApp","Firebase unsubscribing from 'admin' and 'subscriber' topics");
					MarketUtils.unsubscribeTopic("admin");
					MarketUtils.unsubscribeTopic("subscriber");
				}

			}
			
			@Override
			public void onLoginSuccess() {
				
			}
			
			@Override
			public void onLoginError(int errorCode, String message) {
				
			}
		});

		PreferenceStore preferenceStore = PreferenceStore.defaultStore(this);
		// A debug preference, off by default, is passed into the login manager's settings.
		boolean serviceDebug = preferenceStore.getBool("service_token_debug", false);
		login.updateSettings(serviceDebug, false);
		
		applyAdSettings();

		// getCallbacks never returns null, so purchases are synced through whichever callbacks are
		// registered. In the default set, syncPurchases just returns false.
		BillingBridge.BillingCallbacks callbacks = BillingBridge.getCallbacks();
		if (callbacks != null) {
			Log.d("MarketApp", "Initializing IAP for google");
			callbacks.syncPurchases();
		}
	}
	
	
	public boolean getUpgradePerformed() {
		return upgradePerformed;
	}
	
	public void applyAdSettings() {
		LoginManager login = LoginManager.getInstance(this);
		boolean subscriber = login.isSubscriber();
		
		RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(this);
		boolean ads = helper.boolForKey("ad_banner", false);
		
		// The banner is shown only to non-subscribers while "ad_banner" is true; in every other
		// case it is destroyed.
		if(!subscriber && ads) {
			enableBannerAds();
		}
		else {
			hideAds();
		}
	}
	
	
	@Override
	protected synchronized void onAppEnteredForeground() {
		super.onAppEnteredForeground();
		// Config is fetched on each return to the foreground as well as at launch, so remote
		// changes apply without a restart.
		fetchRemoteConfig();
	}
	
	@Override
	protected synchronized void onAppLaunched() {
		super.onAppLaunched();
		fetchRemoteConfig();
	}
	
	@Override
	public void onCreate() {
		
		// Set before super.onCreate, so getInstance works for anything the base start-up triggers.
		instance = this;
		
		// Added before super.onCreate, so any logging during the base start-up also goes to the
		// file.
		Log.addLogger(new FileLogger(this));
		super.onCreate();
		
		// An existing CrashHandler is kept rather than replaced with a new one.
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		}
		
		Log.i("MarketApp","White Noise Market " + Utils.getAppVersion(this));
		MarketUtils.setAppContext(this);
		MarketUtils.setDataDir(Utils.getPreferredDataDir(this));
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d("MarketApp","Market app has low memory.");
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.d("MarketApp","Market app terminating.");
	}

	@Override
	public void onStarted(TransferManager.TransferTask task) {

	}

	@Override
	public void onProgress(TransferManager.TransferTask task, float progress) {

	}

	@Override
	public void onError(TransferManager.TransferTask task, TransferManager.TransferResult result) {
		if(result != null) {
			// Only upload failures (type 1) are recorded, and a null result is ignored. A message
			// of "upload_sound_exists", in any letter case, files the upload as already existing
			// rather than as failed.
			if(task.getTransferType() == 1) {
				if("upload_sound_exists".equalsIgnoreCase(result.message)) {
					SoundListStore.addExistingUpload(task.getResponse());
				}
				else{
					SoundListStore.addFailedUpload(task.getResponse());
				}
			}
		}
	}

	@Override
	public void onCompleted(TransferManager.TransferTask task) {

		// Type 0 is a download. It is recorded only when its status message is "sound", ignoring
		// case, and a response is present.
		if(task.getTransferType() == 0) {
			if(task.getStatusMessage().equalsIgnoreCase("sound")) {
				if(task.getResponse() != null) {
					SoundListStore.addSuccessfulDownload(task.getResponse());
				}
			}
		}
		else if(task.getTransferType() == 1) {

			// Type 1 is an upload. A present response is recorded and its staging files are
			// removed, and the uploads list is refreshed either way.
			JSONObject response = task.getResponse();
			if(response != null) {
				SoundListStore.addSuccessfulUpload(response);
				SoundListStore.deleteStagingFiles(response);
			}

			// refresh user's uploads in the background.
			refreshUploads();
		}
		else {
			Log.d("MarketApp","Transfer finished with unknown transfer type...");
		}

	}
}
