/*
 * Base activity for market screens that reacts to app-wide events, file transfers and ad display.
 * In onCreate it registers a local broadcast receiver for five app-level actions and routes each
 * to an overridable hook; onDestroy unregisters it. Between onResume and onPause it listens to
 * TransferManager. When a download tagged "sound" completes, it bumps a stored download count and
 * then shows a first-download dialog, a notification prompt or a ready interstitial. A completed
 * save opens CustomAdActivity for sharing, and cancelling that screen prompts for notifications.
 * Each onStart sets the bottom banner from a remote config flag and the subscriber state.
 */
package app.datacollection;

import app.marketdata.LoginDataManager;
import app.marketdata.MarketJsonParser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ads.mediation.AdController;
import app.market.MarketUtils;

import com.zenvira.library.Log;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.whitenoise.market.BaseMarketApp;
import com.zenvira.whitenoise.market.CustomAdActivity;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.TransferManager;

import org.json.JSONObject;

/**
 * Abstract, so every market screen gets the receiver and the transfer handling; transfer callbacks
 * only arrive while the screen is resumed.
 */
public abstract class MarketCoreActivity extends AppCompatActivity implements TransferManager.TransferListener {

    /**
     * Maps each action registered in onCreate to one hook, comparing names without regard to case;
     * any other action is ignored.
     */
    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent without an action is dropped here, because calling equalsIgnoreCase on a
            // null action would throw.
            if(action == null) {
                return;
            }
            if(action.equalsIgnoreCase("com.zenvira.whitenoise.APP_LAUNCHED")) {
                onAppLaunched();
            } else if(action.equalsIgnoreCase("com.zenvira.whitenoise.APP_BACKGROUND")) {
                onAppBackground();
            } else if(action.equalsIgnoreCase("com.zenvira.whitenoise.APP_FOREGROUND")) {
                onAppForeground();
            } else if(action.equalsIgnoreCase("com.zenvira.whitenoise.APP_CONFIG_REFRESHED")) {
                onConfigRefreshed();
            } else if(action.equalsIgnoreCase("com.zenvira.library.PURCHASES_UPDATED")) {
                onPurchasesUpdated();
            }
        }
    }

    /**
     * Created in onCreate and nulled in onDestroy after unregistering; the same instance must
     * reach unregisterReceiver, or the registration is never removed.
     */
    private ActionReceiver actionReceiver;

    /**
     * Also sets the title on the support action bar when one exists, so that bar shows the same
     * title as the window.
     */
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * The banner is owned by the application object, not the activity; this runs when the app goes
     * to the background.
     */
    private void detachBanner() {
        BaseMarketApp app = (BaseMarketApp)getApplication();
        if(app != null) {
            app.detachBanner();
        }
    }

    /**
     * Screens without an ad_bottom_container are left alone. GONE rather than INVISIBLE lets the
     * container take no space when no banner should show.
     */
    private void updateBannerAd() {
        ViewGroup bannerContainer = findViewById(R.id.ad_bottom_container);
        if(bannerContainer == null) {
            return;
        }

        boolean shouldShowBannerAd = shouldShowBannerAd();
        if(!shouldShowBannerAd) {
            bannerContainer.setVisibility(View.GONE);
        } else {
            bannerContainer.setVisibility(View.VISIBLE);
            BaseMarketApp app = (BaseMarketApp)getApplication();
            if(app != null) {
                app.attachAdView(bannerContainer);
            }
        }
    }

    /**
     * Returns without opening anything when the slug or resolved uid is null or empty, since the
     * share URL is built from both; the image URL may still be null. Request code 2000 is matched
     * again in onActivityResult.
     */
    private void showSoundShareAd(JSONObject sound) {
        String slug = MarketJsonParser.getSlug(sound);
        String resolvedUid = MarketJsonParser.getResolvedUid(sound);
        String imageUrl = MarketJsonParser.getImageUrl(sound);
        if(slug == null || slug.length() <= 0 || resolvedUid == null || resolvedUid.length() <= 0) {
            return;
        }

        Intent intent = new Intent(this, CustomAdActivity.class);
        intent.putExtra("ad.title", MarketJsonParser.getLabelOrSoundLabel(sound));
        intent.putExtra("ad.subtitle", "GREAT SOUND!");
        intent.putExtra("ad.text", "Friends with the direct link can download so be sure to share it! The link is also on your clipboard for pasting into your favorite social networks.");
        intent.putExtra("positive.action", "Share Sound");
        intent.putExtra("neutral.action", "Feature Sound");
        intent.putExtra("negative.action", "OK");
        intent.putExtra("handle.actions", true);
        String url = MarketUtils.buildSoundUrl(resolvedUid, slug);
        intent.putExtra("sound.url", url);
        intent.putExtra("image.url", imageUrl);
        // The sound is passed in its string form, because a JSONObject cannot be put into an
        // intent extra directly.
        intent.putExtra("sound.item", sound.toString());
        startActivityForResult(intent, 2000);
    }

    @Override
    public void onProgress(TransferManager.TransferTask task, float progress) {

    }

    @Override
    public void onError(TransferManager.TransferTask task, TransferManager.TransferResult result) {
        // Transfer type 0 is a sound download, 1 a sound save.
        if(task.getTransferType() == 0) {
            // The status message works as a tag: only the "sound" tag shows an error dialog, so
            // failures of other downloads, such as previews, show nothing here.
            String name = task.getStatusMessage();
            if(name.equalsIgnoreCase("sound")) {
                MarketUtils.showErrorDialog(this, result.code, result.message);
            }
        } else if(task.getTransferType() == 1) {
            // Every failed save shows a dialog except one with result code 480, which is passed
            // over silently.
            if(result.code != 480) {
                MarketUtils.showErrorDialog(this, result.code, result.message);
            }
        }
    }

    @Override
    public void onStarted(TransferManager.TransferTask task) {
        if(task.getTransferType() == 0) {
            String transferTag = task.getStatusMessage();
            if("sound".equalsIgnoreCase(transferTag)) {
                // For non-subscribers, the interstitial starts loading when the download starts,
                // so onCompleted can find it ready. Subscribers never trigger a load here.
                boolean isLoggedIn = LoginManager.getInstance(this).isSubscriber();
                if(!isLoggedIn) {
                    AppContext.getAdController().loadInterstitial();
                }
            }
        }
    }

    @Override
    public void onCompleted(TransferManager.TransferTask task) {
        if(task.getTransferType() == 0) {
            String name = task.getStatusMessage();
            if("sound".equalsIgnoreCase(name)) {
                // Worked cases: count 1 shows the first-download dialog; counts 2, 5 and 10 prompt
                // for notifications; 25, 50, 75 and other multiples of interval prompt too; a
                // count such as 3 or 26 prompts for nothing, so an interstitial may show.
                int interval = 25;
                int numDownloads;
                boolean didApiPrompting = false;
                PreferenceStore store = PreferenceStore.defaultStore(this);

                // The count is read, incremented and written back before any check, so the first
                // completed download sees 1, and the count lasts across launches.
                numDownloads = store.getInt("downloads", 0);
                numDownloads += 1;
                store.putInt("downloads", numDownloads);

                if(numDownloads <= 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.first_download_title);
                    builder.setMessage(R.string.first_download_message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.label_ok, null);
                    builder.create().show();
                    // The first-download dialog counts as a prompt, so no interstitial follows.
                    didApiPrompting = true;
                } else {
                    if(numDownloads == 2 || numDownloads == 5 || numDownloads == 10) {
                        // didApiPrompting takes the result of promptNotifications, so if that call
                        // shows nothing, the interstitial below can still appear.
                        didApiPrompting = MarketUtils.promptNotifications(this, R.string.notification_ask_success, R.string.notification_ask_message);
                    } else if(numDownloads%interval == 0) {
                        didApiPrompting = MarketUtils.promptNotifications(this, R.string.notification_ask_success, R.string.notification_ask_message);
                    }
                }

                boolean isLoggedIn = LoginManager.getInstance(this).isSubscriber();
                // Nothing is loaded here; the interstitial only shows if it is already ready, for
                // example from the load started in onStarted.
                if(!isLoggedIn && !didApiPrompting) {
                    AdController adController = AppContext.getAdController();
                    if(adController.isInterstitialReady()) {
                        adController.showInterstitial();
                    }
                }
            }
        } else if(task.getTransferType() == 1) {
            // For saves, the server response drives the share screen; a null response opens
            // nothing.
            JSONObject object = task.getResponse();
            if(object != null) {
                showSoundShareAd(object);
            }
        }
    }

    /**
     * Both conditions must hold: the remote "ad_banner" flag, which counts as false when missing,
     * and a user who is not a subscriber.
     */
    public boolean shouldShowBannerAd() {
        RemoteConfigHelper configHelper = RemoteConfigHelper.sharedInstance(this);
        boolean canShowAd = configHelper.boolForKey("ad_banner", false);
        boolean isLoggedIn = LoginManager.getInstance(this).isSubscriber();
        return !isLoggedIn && canShowAd;
    }

    /**
     * The hooks below are called from ActionReceiver. onAppBackground does real work (banner
     * detach, profile save, analytics), so an override that skips super loses it.
     */
    public void onConfigRefreshed() {
        Log.d(MarketCoreActivity.class.getSimpleName(), "App Config refreshed.");
    }

    public void onAppBackground() {
        Log.d(MarketCoreActivity.class.getSimpleName(), "App Entered Background.");
        detachBanner();
        LoginDataManager.getInstance(this).saveProfile();
        TMAnalytics.logEvent("launch", "background", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled share screen prompts for notifications; any other result, or any other
        // request code, does nothing.
        if(requestCode == 2000 && resultCode == RESULT_CANCELED) {
            MarketUtils.promptNotifications(this, R.string.notification_ask_success_sfeed, R.string.notification_ask_message_share);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While this screen is in front, the volume keys change the music stream instead of the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        actionReceiver = new ActionReceiver();
        // The filter must list the same actions that ActionReceiver checks; an action left out
        // here never reaches onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvira.whitenoise.APP_LAUNCHED");
        intentFilter.addAction("com.zenvira.whitenoise.APP_BACKGROUND");
        intentFilter.addAction("com.zenvira.whitenoise.APP_FOREGROUND");
        intentFilter.addAction("com.zenvira.whitenoise.APP_CONFIG_REFRESHED");
        intentFilter.addAction("com.zenvira.library.PURCHASES_UPDATED");
        // Local registration means only broadcasts sent in this process through
        // LocalBroadcastManager are delivered.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        actionReceiver = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home/up button closes the screen; any other item returns false and is left for other
        // handlers.
        if(id == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with addListener in onResume. A transfer that ends while paused is not counted
        // and shows no dialog or ad.
        TransferManager.getInstance(this).removeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty arrays, as from a cancelled request, are skipped, and only the first grant result
        // is read.
        if(permissions.length > 0 && grantResults.length > 0) {
            if(requestCode == PermissionUtils.REQUEST_NOTIFICATIONS) {
                int result = grantResults[0];
                Log.d("MarketCoreActivity", "Result of notification permission request: " + result);
                if(result == PackageManager.PERMISSION_DENIED) {
                    PermissionUtils.showRationaleSnack(this, getString(R.string.snack_notification_perms));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TransferManager.getInstance(this).addListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The banner update is put off 50 ms on the thread's message queue rather than run inside
        // onStart.
        new Handler().postDelayed(()-> {
            updateBannerAd();
        }, 50);
        // Any interstitial that is already loaded is shown each time the screen starts.
        AdController adController = AppContext.getAdController();
        if(adController.isInterstitialReady()) {
            adController.showInterstitial();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    public void onAppForeground() {
        Log.d(MarketCoreActivity.class.getSimpleName(), "App Entered Foreground.");
        TMAnalytics.logEvent("launch", "foreground", "");
    }

    public void onAppLaunched() {
        Log.d(MarketCoreActivity.class.getSimpleName(), "App Launched.");
        TMAnalytics.logEvent("launch", "init", "");
    }

    public void onPurchasesUpdated() {
        Log.d(MarketCoreActivity.class.getSimpleName(), "App purchases updated.");
    }
}
