/*
 * Gathers the static helpers that the market screens share. These cover storage checks, identity
 * and user-agent strings, and detection of companion player apps by installed package version.
 * They also cover push-topic and notification-permission handling, deep-link routing, navigation
 * to screens, sharing, error-text mapping, shared file paths and number/date formatting. Two
 * pieces of static state tie them together: appContext, set through setAppContext, and dataDir,
 * set through setDataDir. Many methods read appContext and fall back to defaults, return early or
 * throw when it is unset, so setAppContext must run before they are used. Deep links flow from
 * handleIntentUri through parseUriSegments into the navigation helpers. showPointsAnimation keeps
 * a single reusable popup view in viewCache.
 */
package app.market;

import app.marketdata.MarketJsonParser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AppChooserActivity;
import com.zenvira.whitenoise.market.MainActivity;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.MarketClient;
import com.zenvira.whitenoise.market.activity.BadgeActivity;
import com.zenvira.whitenoise.market.categories.CategoryActivity;
import com.zenvira.whitenoise.market.leaderboard.LeaderboardActivity;
import com.zenvira.whitenoise.market.activity.LoginActivity;
import com.zenvira.whitenoise.market.activity.ProfileActivity;
import com.zenvira.whitenoise.market.activity.SearchActivity;
import com.zenvira.whitenoise.market.settings.SettingsActivity;
import com.zenvira.whitenoise.market.activity.SoundDetailsActivity;
import com.zenvira.whitenoise.market.activity.SubscriptionActivity;
import com.zenvira.whitenoise.market.activity.TransfersActivity;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides shared market level utility methods.
 */

public class MarketUtils {

    /**
     * Holds the points popup under the key "zen" so showPointsAnimation inflates and measures it
     * only once. Being static, the cached view keeps the context it was first inflated with for as
     * long as the class is loaded.
     */
    private static final Map<String, View> viewCache = new HashMap<>();

    /**
     * Set by setAppContext and read by most helpers. When it is null, subscribeTopic returns
     * false, getTagLabel returns the tag unchanged and isOnline returns false.
     */
    private static Context appContext;
    /**
     * Set by setDataDir. While it is null, getDataFilePath returns "" and getSharedFile returns an
     * empty File that does not exist.
     */
    private static File dataDir;
    /**
     * Counts calls made in the low-but-not-very-low storage state, so that the alert fires only on
     * the 1st, 11th, 21st and later calls of that kind.
     */
    static int storageWarningCount;
    /**
     * An empty string means "not resolved yet"; checkStorageSpace fills this and dataDirPath on
     * first use and keeps them afterwards.
     */
    static String cacheDirPath = "";
    static String dataDirPath = "";

    /**
     * Caches the hashed device id. An empty value makes getGuid compute it again.
     */
    private static String guidHash = "";

    /**
     * Throttles the logging of storage warnings.
     * @return false if low storage, true if sufficient storage.
     */
    @AnyThread
    public static boolean checkStorageSpace(boolean forceWarning)
    {
        // Directories are resolved from appContext only once, so setAppContext must have been
        // called before the first storage check.
        if(cacheDirPath.length() == 0) {
            cacheDirPath = Utils.getCacheDir(appContext);
        }

        if(dataDirPath.length() == 0) {
            dataDirPath = Utils.getDataDir(appContext);
        }

        // Thresholds in megabytes: below 20 counts as low, below 10 as very low.
        long minLowMemoryMB = 20;
        long minVeryLowMemoryMB = 10;

        // Integer division truncates to whole megabytes; for example 25,165,824 free bytes becomes
        // 24 MB, which is not low.
        long cacheSpaceMB = Utils.getFreeSpaceAtPath(cacheDirPath) / 1024 / 1024;
        long dataSpaceMB = Utils.getFreeSpaceAtPath(dataDirPath) / 1024 / 1024;
        // Either directory alone is enough to trigger each state, so 15 MB of cache with 500 MB of
        // data is still low.
        boolean lowMemory = cacheSpaceMB < minLowMemoryMB || dataSpaceMB < minLowMemoryMB;
        boolean veryLowMemory = cacheSpaceMB < minVeryLowMemoryMB || dataSpaceMB < minVeryLowMemoryMB;

        // The low-only alert is throttled: it shows when the counter is a multiple of 10 or when
        // forceWarning is set. The counter is incremented after the check, so the first low call
        // always alerts.
        if(lowMemory && !veryLowMemory) {
            if(storageWarningCount%10 == 0 || forceWarning) {
                Utils.showAlert(appContext, "", "Low storage space, please make room");
                Log.w("MarketUtils", "Very Low Memory MB " + cacheSpaceMB);
            }

            storageWarningCount++;
        }

        // The very-low alert has no throttle and does not touch the counter, so it shows on every
        // call while space stays under 10 MB.
        if(veryLowMemory) {
            Utils.showAlert(appContext, "","Very Very low storage space, application cannot continue.  Please terminate application and free space.");

            Log.w("MarketUtils", "Very Very Low Memory MB " + cacheSpaceMB);
        }

        // Very low implies low because 10 < 20, so both states return false. For example, cache at
        // 15 MB and data at 500 MB gives low true, very low false, and a result of false.
        return !lowMemory;
    }

    @AnyThread
    public static String getGuid()
    {
        // Computed lazily. If md5Hex fails it yields "", and the next call tries again instead of
        // keeping the failure.
        if(guidHash == null || guidHash.length() == 0) {
            String id = Utils.TMSOFTGUID() + "VENDOR";
            // The result is 32 uppercase hex characters, because md5Hex pads to 32 and the result
            // is uppercased here.
            guidHash = md5Hex(id).toUpperCase();
        }

        return guidHash;
    }

    @AnyThread
    public static String getAppAgent(Context context) {
        // Without a context the version part is dropped, leaving only the bare agent name;
        // getMarketAgent below follows the same pattern.
        if(context == null) return "wnma";

        return "wnma/" + Utils.getAppVersion(context);
    }

    @AnyThread
    public static String getMarketAgent(Context context) {
        if(context == null) return "WhiteNoiseMarket";

        return "WhiteNoiseMarket/" + Utils.getAppVersion(context);
    }

    @AnyThread
    public static String getOsVersion() {
        return "android," + Build.VERSION.RELEASE;
    }

    @AnyThread
    public static String getAppTag() {

        String result = "wnma";

        // Any failure, including an unset appContext, is caught here and leaves the tag without a
        // version.
        try {
            PackageManager pm = appContext.getPackageManager();
            PackageInfo info = pm.getPackageInfo(appContext.getPackageName(),0);
            result = "wnma," + info.versionName;
        } catch(Exception e) {
            Log.e("MarketUtils", "Error fetching app version: " + e.getMessage());
        }

        return result;
    }

    @AnyThread
    public static String getPushStatus() {

        // Returns "2" when at least one qualifying player app is installed at its minimum version
        // (see hasAnyProApp), otherwise "1".
        String pushStatus = "1";
        Context context = getAppContext();

        if(MarketUtils.hasAnyProApp(context)) {
            pushStatus = "2";
        }

        return pushStatus;
    }

    @AnyThread
    public static String getMarketUrl()
    {
        return "https://market.example/app";
    }

    @AnyThread
    public static void setDataDir(String dir)
    {
        // The directory is only recorded, not created; getSharedFile creates it when it is first
        // needed.
        dataDir = new File(dir);
    }

    @AnyThread
    public static String getDataFilePath(String fileName)
    {
        // Adds a separator only when the path lacks one; "/data/x" with "a.json" gives
        // "/data/x/a.json". Returns "" while dataDir is unset or empty.
        if(dataDir != null && dataDir.getPath().length() > 0) {
            String path = dataDir.getAbsolutePath();
            if(path.charAt(path.length() - 1) != File.separatorChar) {
                path = path + File.separatorChar;
            }
            return path + fileName;
        }

        return "";
    }

    @AnyThread
    public static boolean isFeatureEnabled(){
        return true;
    }

    @AnyThread
    public static void setAppContext(Context context){
        appContext = context;
    }

    @AnyThread
    public static Context getAppContext(){
        return appContext;
    }

    @AnyThread
    private static int getPackageVersion(Context context, String packageName) {

        // Returns the installed versionCode. A missing package (NameNotFoundException) or a null
        // context lands in the catch and yields -1.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName,0);
            return info.versionCode;
        } catch(Exception e) {
            Log.e("MarketUtils", "Failed to locate package: " + e.getMessage());
        }

        return -1;
    }

    @AnyThread
    public static boolean hasLiteApp(Context context) {
        // The ">= 100" checks require a minimum version, while the matching "Any" variants use ">=
        // 0" and so only test that the package is installed at all.
        return getPackageVersion(context, "com.zenvira.whitenoise.lite") >= 100;
    }

    @AnyThread
    public static boolean hasLiteAppAny(Context context) {
        return getPackageVersion(context, "com.zenvira.whitenoise.lite") >= 0;
    }


    @AnyThread
    public static boolean hasFullApp(Context context) {
        return getPackageVersion(context,"com.zenvira.whitenoise.full") >= 100;
    }

    @AnyThread
    public static boolean hasFullAppAny(Context context) {
        return getPackageVersion(context,"com.zenvira.whitenoise.full") >= 0;
    }

    @AnyThread
    public static boolean hasProApp(Context context) {
        return getPackageVersion(context,"com.zenvira.whitenoise.pro") >= 100;
    }

    @AnyThread
    public static boolean hasProAppAny(Context context) {
        return getPackageVersion(context,"com.zenvira.whitenoise.pro") >= 0;
    }

    @AnyThread
    public static boolean hasBabyApp(Context context)
    {
        // This package has its own minimum of 20 and has no any-version variant.
        return getPackageVersion(context,"com.zenvira.whitenoise.baby") >= 20;
    }

    @AnyThread
    public static boolean hasWhiteNoiseApp(Context context)
    {
        // Counts the three packages at any installed version and excludes the package checked by
        // hasBabyApp.
        return hasFullAppAny(context) || hasLiteAppAny(context) || hasProAppAny(context);
    }

    @AnyThread
    public static boolean hasAnyApp(Context context)
    {
        // The three packages count at any version, but the fourth counts only from version 20
        // upward.
        return hasFullAppAny(context) || hasLiteAppAny(context) || hasProAppAny(context) || hasBabyApp(context);
    }

    @AnyThread
    public static boolean hasAnyProApp(Context context)
    {
        // Every package here must meet its minimum version; getPushStatus depends on this stricter
        // test.
        return hasFullApp(context) || hasLiteApp(context) || hasProApp(context) || hasBabyApp(context);
    }

    @AnyThread
    public static boolean hasPlayableApp(Context context)
    {
        // Same rule as hasWhiteNoiseApp; playSound uses it to decide whether mixes can be opened.
        return hasWhiteNoiseApp(context);
    }

    @AnyThread
    public static Intent createSoundDetailsIntent(Context context, String soundUid, boolean forceRefresh) {
        // handleIntentUri uses the same "soundId" extra key when it starts this screen directly.
        Intent intent = new Intent(context, SoundDetailsActivity.class);
        intent.putExtra("soundId", soundUid);
        intent.putExtra("forceRefresh", forceRefresh);
        return intent;
    }

    @AnyThread
    public static Intent createProfileIntent(String userUid) {
        // The intent is built on appContext rather than an Activity, which is why
        // FLAG_ACTIVITY_NEW_TASK is set: Android requires that flag to start an activity from a
        // non-activity context.
        Intent intent = new Intent(appContext, ProfileActivity.class);
        intent.putExtra("user_id", userUid);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @AnyThread
    public static Intent createRecommendSearchIntent(String uid, String title) {

        // Built on appContext with NEW_TASK for the same reason as createProfileIntent, so
        // startRecommendSearch can start it from any context.
        Intent intent = new Intent(appContext, SearchActivity.class);

        intent.putExtra("recommend_uid", uid);
        intent.putExtra("recommend_title", title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    @AnyThread
    public static String md5Hex (String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            byte[] digest = md.digest(message.getBytes());
            // Signum 1 makes the digest read as a positive number. toString(16) drops leading
            // zeros, so a digest starting with byte 0x0a comes out at 31 characters and the loop
            // adds one "0".
            message = new BigInteger(1,digest).toString(16);
            while(message.length() < 32) {
                message = "0" + message;
            }
        } catch (Exception e) {
            Log.e("MarketUtils", "Failed to generate MD5 checksum: " + e.getMessage());
            // On any failure the result is "" instead of a partial hash; getGuid treats "" as "not
            // computed".
            message = "";
        }

        return message;
    }

    @AnyThread
    public static boolean subscribeTopic(String topic) {
        boolean result = false;

        // Null or empty topics and an unset appContext all return false without touching the
        // store.
        if(appContext != null && topic != null && topic.length() != 0) {
            PreferenceStore store = PreferenceStore.defaultStore(appContext);
            // The "topics" string set records what has already been subscribed, so repeated calls
            // return false and skip the network call.
            if(!store.stringSetContains("topics",topic)) {
                Log.i("MarketUtils", "Subscribing to topic: " + topic);
                // The call returns a Task that is not awaited, and the topic is recorded as
                // subscribed immediately, whatever the eventual outcome.
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
                store.putInStringSet("topics",topic);
                result = true;
            }
        }

        return result;
    }

    @AnyThread
    public static boolean unsubscribeTopic(String topic) {
        boolean result = false;

        if(appContext != null && topic != null && topic.length() != 0) {
            PreferenceStore store = PreferenceStore.defaultStore(appContext);
            // Mirror of subscribeTopic: it acts, and returns true, only for topics already
            // recorded in the "topics" set.
            if(store.stringSetContains("topics",topic)) {
                Log.i("MarketUtils", "Unsubscribing from topic: " + topic);
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                store.removeFromStringSet("topics",topic);
                result = true;
            }
        }

        return result;
    }

    @MainThread
    private static void openNotificationSettings(final int notificationStatus, final Activity activity, final DialogInterface dlg, int which) {
        Log.d("MarketUtils","Launching app notification settings page.");
        // A status of -2 means the runtime notification permission is missing. The code first
        // tries a permission request and opens the settings page only when that request call
        // returns false.
        if(notificationStatus == -2) {
            if(!PermissionUtils.requestNotificationPermission(activity,null)) {
                Utils.showAppNotificationSettings(activity);
            }
        } else {
            Utils.showAppNotificationSettings(activity);
        }
    }

    @AnyThread
    private static void ignoreNotificationPrompt(String id, PreferenceStore store, DialogInterface dlg, int which) {
        Log.d("MarketUtils","User wants to ignore future notification prompts for message: " + id);
        // The key is the prompt's message text, which is the same key promptNotifications reads
        // before showing the dialog.
        store.putBool(id,true);
    }

    @MainThread
    public static boolean promptNotifications(final Activity activity, int titleResId, int messageResId) {

        if(activity == null) return false;

        // Status 1 from getNotificationStatus means notifications are already on, so no dialog is
        // shown and false is returned.
        int notificationStatus = MarketUtils.getNotificationStatus(activity);
        if(notificationStatus == 1) {
            Log.d("MarketUtils","User is already receiving notifications.");
            return false;
        }

        String message = activity.getString(messageResId);
        // An empty resolved message is treated as an invalid resource and suppresses the prompt.
        if(message == null || message.length() == 0) {
            Log.d("MarketUtils","Ignoring notification prompt. Invalid string id: " + messageResId);
            return false;
        }

        String title = activity.getString(titleResId);
        if(title == null || title.length() == 0) {
            title = activity.getString(R.string.app_info);
        }

        PreferenceStore store = PreferenceStore.defaultStore(activity);

        // The ignore flag is keyed by the message text, so changing the wording of the string
        // resource makes the prompt appear again for users who had ignored it.
        boolean ignorePrompt = store.getBool(message, false);
        if(ignorePrompt) {
            Log.d("MarketUtils","User wants to ignore message with key: " + message);
            // Users who chose to ignore the prompt get a short rationale snackbar instead of the
            // dialog.
            PermissionUtils.showRationaleSnack(activity, activity.getString(R.string.notification_denied_info));
            return false;
        }

        Log.d("MarketUtils","Prompting user to enable notifications with message: " + message);

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(title);
        alert.setMessage(message);
        // The dialog can't be dismissed by tapping outside it; the user must pick one of the three
        // buttons.
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.notify_settings, (dlg, which) ->
                openNotificationSettings(notificationStatus, activity, dlg, which));
        alert.setNeutralButton(R.string.ignore, (dlg, which) -> ignoreNotificationPrompt(message, store, dlg, which));
        // Cancel stores nothing, so the same prompt can appear on the next call. A return value of
        // true only means the dialog was shown.
        alert.setNegativeButton(R.string.cancel, null);
        alert.create().show();

        return true;
    }

    @AnyThread
    @SuppressLint("NewApi")
    public static int getNotificationStatus(Context context) {
        // Return codes: 0 for a null context, -2 when the permission is missing, -1 when
        // notifications or the channel are off, and 1 when enabled.
        if(context == null) return 0;

        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older devices skip
        // this check.
        boolean grantPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        if(grantPermissions) {
            String permission = Manifest.permission.POST_NOTIFICATIONS;
            if(!PermissionUtils.hasPermission(context,permission)) {
                return -2; //-2 -> Use of Notifications is not granted, and user can request to use it.
            }
        }

        // Notification channels exist from API 26. A "market_push" channel set to IMPORTANCE_NONE
        // counts as disabled even if app-level notifications are on.
        boolean hasAppChannel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if(hasAppChannel) {

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if(notificationManager != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel("market_push");
                if(channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return -1;  // -1 >> Channel Notifications are disabled.
                }
            }
        }

        //check the compatibility package for app status.
        if(NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            // Reached only when the permission and channel checks passed; the compat check then
            // decides between 1 and -1.
            return 1;  //1: The user has enabled notification for the application.
        }

        return -1; // -1: The user has disabled notification for the application.
    }

    @AnyThread
    public static boolean isTablet(Context context) {
        if(context != null) {

            // Compute screen size
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Pixels divided by dots per inch gives physical inches. At 400 dpi a 1080x1920 screen
            // is 2.7 by 4.8 inches.
            float screenWidth  = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            double size = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);

            // The diagonal must be at least 6 inches. The example above gives sqrt(7.29 + 23.04) ≈
            // 5.51, so that device is not a tablet.
            return size >= 6;
        }

        return false;
    }

    @AnyThread
    public static String stripUrlScheme(String url) {

        url = url == null ? "" : url;
        int pos = url.indexOf("://");

        if(pos >= 0) {
            url = url.substring(pos+3);
        }

        return url;
    }

    @AnyThread
    public static String ensureHttpPrefix(String url) {

        url = url == null ? "" : url;

        if(!url.contains("://")) {
            url = "http://" + url;
        }

        return url;
    }


    @AnyThread
    public static void shareText(final Activity activity, String subject, String text, String link) {
        shareTextWithLink(activity, subject, text, link, false);
    }

    @AnyThread
    public static void shareTextWithLink(final Activity activity, String subject, String text, String link, boolean htmlLink) {

        if(activity == null) return;

        try {

            // The link is appended on its own line. In HTML mode it becomes an anchor that uses
            // the link as both target and visible text.
            if (link != null && link.length() > 0) {
                if (htmlLink) {
                    text = String.format(Locale.US, "%s\n<a href=\"%s\">%s</a>", text, link, link);
                } else {
                    text = text + "\n" + link;
                }
            }

            // A missing subject falls back to the app's name.
            if(subject == null || subject.length() == 0) {
                subject = Utils.getAppName(activity);
            }

            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sharingIntent.setType("text/plain");
            // The system chooser is always shown. Any failure starting it is caught and logged,
            // and the analytics event below is skipped.
            activity.startActivity(Intent.createChooser(sharingIntent, "Send to..."));

            TMAnalytics.logEvent("social", "system", "shareMessage");

        } catch (Exception e) {
            Log.e("MarketUtils", "Failed to share url: " + e.getMessage());
        }
    }

    @AnyThread
    public static void shareMarket(final Activity activity) {

        String title = "White Noise Market";
        String message = "White Noise Market sounds can be downloaded for free!";
        String link = "{host}";
        // The shared link is just the market base URL for this activity, substituted into the
        // "{host}" placeholder.
        link = link.replace("{host}", MarketClient.resolveBaseUrl(activity));
        shareText(activity, title, message, link);
    }

    @UiThread
    public static void shareSound(final Activity activity, final JSONObject soundJson) {
        if(activity == null || soundJson == null) return;

        String title;
        String message;
        String link;

        try {

            String uid = MarketJsonParser.getResolvedUid(soundJson);
            String description = MarketJsonParser.getDescription(soundJson);
            String label = MarketJsonParser.getLabel(soundJson);
            String slug = MarketJsonParser.getSlug(soundJson);

            // Without a slug, one is made from the label: "Ocean Waves" becomes "ocean-waves".
            if(slug == null || slug.length() == 0) {
                slug = label.toLowerCase();
                slug = slug.replace(" ","-");
            }

            // If any piece of the sound link is missing, the general market link is shared
            // instead.
            if(uid == null || uid.length() == 0 || label == null || label.length() == 0 || slug == null || slug.length() == 0) {
                shareMarket(activity);
                return;
            }

            link = buildSoundUrl(uid, slug);

            title = label;

            // The description is used only when it is 1 to 139 characters long; empty or longer
            // text is replaced by a generic message built from the label.
            if(description.length() == 0 || description.length() >= 140) {
                message = "Listen to " + label + " on the White Noise Market!";
            } else {
                message = description;
            }

            shareText(activity, title, message, link);

        } catch (Exception e) {
            Log.e("MarketUtils", "Failed to share sound: " + e.getMessage());
        }
    }

    @AnyThread
    public static String buildSoundUrl(String uid, String slug) {

        String link = "{host}/sound/{name}?id={uid}";
        link = link.replace("{host}", MarketClient.resolveBaseUrl(appContext));
        link = link.replace("{name}", slug);
        link = link.replace("{uid}", uid);
        return link;
    }


    @AnyThread
    public static void setProfileClickListener(final View view, final String userId) {
        if(view != null) {
            // The listener opens the profile through appContext, not through the view's own
            // context; createProfileIntent supplies the NEW_TASK flag this needs.
            view.setOnClickListener(view1 -> openProfile(userId,view1));
        }
    }


    @AnyThread
    private static void openProfile(String userId, View view) {
        // With no appContext the click does nothing.
        Context context = appContext;
        if(context != null) {
            Intent intent = createProfileIntent(userId);
            context.startActivity(intent);
        }
    }

    @AnyThread
    public static String[] parseUriSegments(Uri uri) {
        // Always returns two entries, with "" for a missing part and never null. The uri itself
        // must be non-null.
        String[] parts = new String[] { "", "" };

        String host = uri.getHost();
        String scheme = uri.getScheme();
        List<String> pathSegments = uri.getPathSegments();
        // Because this is a substring match, "https" also counts as a web link; the host of a web
        // link is ignored.
        boolean isWebLink = scheme != null && scheme.contains("http");

        // Custom scheme links carry the command in the host, web links in the first path segment.
        if(host != null && host.length() > 0 && !isWebLink) {
            parts[0] = host;
            if(pathSegments.size() > 0) {
                parts[1] = pathSegments.get(0);
            }
        } else {
            if(pathSegments.size() > 0) {
                parts[0] = pathSegments.get(0);
            }
            if(pathSegments.size() > 1) {
                parts[1] = pathSegments.get(1);
            }
        }

        return parts;
    }

    @AnyThread
    public static boolean handleIntentUri(@NonNull Context context, @Nullable String uri, @Nullable Bundle extras) {

        // A null or empty uri and a null context all report the link as not handled.
        if(context == null || uri == null || uri.length() == 0) return false;

        Uri queryUri = Uri.parse(uri);
        if(queryUri == null) return false;

        String[] uriParts = parseUriSegments(queryUri);
        String command = uriParts[0];
        String payload = uriParts[1];

        // Links that resolve to no command, such as a bare web host with no path, are rejected
        // here.
        if (command == null || command.length() == 0) return false;

        // Commands are matched case-insensitively. A return of true means the command was
        // recognised and routed.
        if (command.equalsIgnoreCase("sound")) {
            // An "id" query parameter takes priority and opens the details screen. Otherwise the
            // slug becomes a search, with hyphens turned back into spaces: "ocean-waves" searches
            // "ocean waves". With neither, the method falls through and returns false.
            String id = queryUri.getQueryParameter("id");
            if (id != null && id.length() > 0) {
                Log.d("MarketUtils", "Intent parser found sound command with id: " + payload);
                Intent intent = new Intent(getAppContext(), SoundDetailsActivity.class);
                intent.putExtra("soundId", id);
                context.startActivity(intent);
                return true;
            } else if (payload != null && payload.length() > 0) {
                Log.d("MarketUtils", "Intent parser found sound command with slug: " + payload);
                String slug = payload.replace("-", " ");
                Intent intent = new Intent(getAppContext(), SearchActivity.class);
                intent.putExtra("search_query", slug);
                context.startActivity(intent);
                return true;
            }
        } else if (command.equalsIgnoreCase("search")) {
            Log.d("MarketUtils", "Intent parser found search command.");
            Intent intent = new Intent(context, SearchActivity.class);
            // The payload may be "", in which case the search screen opens with an empty query.
            intent.putExtra("search_query", payload);
            context.startActivity(intent);
            return true;
        } else if (command.equalsIgnoreCase("user")) {
            Log.d("MarketUtils", "Intent parser found user command.");
            // Returns true even for an empty user id, although showProfile then only logs and
            // starts nothing.
            showProfile(context, payload, 0);
            return true;
        } else if (command.equalsIgnoreCase("users")) {
            Log.d("MarketUtils", "Intent parser found users command.");
            context.startActivity(new Intent(context, LeaderboardActivity.class));
            return true;
        } else if (command.equalsIgnoreCase("subscription") || command.equalsIgnoreCase("subscribe")) {
            showSubscription(context);
            return true;
        } else if (command.equalsIgnoreCase("download")) {
            Log.d("MarketUtils", "Intent parser found download command with ids: " + payload);
            Intent intent = new Intent(context, TransfersActivity.class);
            // The payload is passed on untouched as "downloadIds"; its format is defined by the
            // transfers screen.
            intent.putExtra("downloadIds", payload);
            context.startActivity(intent);
            return true;
        } else if (command.equalsIgnoreCase("share")) {
            // Returns true even when the payload is empty and no screen is started. This is the
            // only command that merges the caller's extras into the started intent.
            if (payload != null && payload.length() > 0) {
                Log.d("MarketUtils", "Intent parser found share command with id: " + payload);
                Intent intent = new Intent(context, TransfersActivity.class);
                intent.putExtra("uploadIds", payload);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                context.startActivity(intent);
            }
            return true;
        } else if (command.equalsIgnoreCase("tag")) {
            Log.d("MarketUtils", "Intent parser found tag command with tag: " + payload);
            // Tags are not routed to a screen; they are broadcast in-process for whichever
            // receiver is registered.
            sendTagBroadcast(context, payload);
            return true;
        } else if (command.equalsIgnoreCase("chatter")) {
            sendChatterBroadcast(context);
            return true;
        } else if(command.equalsIgnoreCase("link")) {
            // Only a non-empty payload is opened, together with the market URL and the market
            // agent string; an empty one falls through to false.
            if(payload != null && payload.length() > 0) {
                Utils.openURL(context, payload, true, MarketUtils.getMarketUrl(), getMarketAgent(appContext));
                return true;
            }
        }

        return false;
    }

    @AnyThread
    public static void sendLocationBroadcast(Context context, double latitude, double longitude) {

        Log.d("MarketUtils","Selected location: " + latitude + ", " + longitude);

        Intent intent = new Intent("com.zenvira.whitenoise.market.Location");
        intent.putExtra("lat", latitude);
        intent.putExtra("lng", longitude);

        // LocalBroadcastManager delivers only to receivers in this process that registered for the
        // same action string.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @AnyThread
    public static void sendTagBroadcast(Context context, String tag) {

        Log.d("MarketUtils","Tag selected: " + tag);

        Intent intent = new Intent("com.zenvira.whitenoise.market.Tag");
        intent.putExtra("tag", tag);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @AnyThread
    public static void sendChatterBroadcast(Context context) {
        Intent intent = new Intent("com.zenvira.whitenoise.market.Chatter");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @AnyThread
    @SuppressLint("NewApi")
    public static void saveTagInfo(JSONArray tagArray) {
        if(appContext == null) return;

        // tagArray must be non-null. Entries that are not objects are skipped.
        for(int i = 0; i < tagArray.length(); i++) {

            JSONObject tagObject = MarketJsonParser.getObjectFromArray(tagArray, i);
            if(tagObject == null) continue;

            String tag = MarketJsonParser.getValue(tagObject);
            String displayName = MarketJsonParser.getDisplayName(tagObject);
            String tagDescription = MarketJsonParser.getDescriptionText(tagObject);

            PreferenceStore store = PreferenceStore.withName(appContext, "tags");

            // Keys take the form "<tag>.label" and "<tag>.description", which is the layout
            // getTagLabel and getTagDescription read.
            String labelKey = tag + ".label";
            String savedLabel = store.getString(labelKey, "");
            // Writes only when the stored value differs ignoring case, so a saved "rain" is kept
            // when the server sends "Rain".
            if(!savedLabel.equalsIgnoreCase(displayName)) {
                store.edit().putString(labelKey, displayName).apply();
            }

            String descriptionKey = tag + ".description";
            String savedDescription = store.getString(descriptionKey, "");
            if(!savedDescription.equalsIgnoreCase(tagDescription)) {
                store.edit().putString(descriptionKey, tagDescription).apply();
            }
        }
    }

    @AnyThread
    public static String getTagLabel(String tag) {
        if(appContext == null) return tag;

        PreferenceStore store = PreferenceStore.withName(appContext, "tags");
        // A tag with no saved label uses the tag itself as its label.
        String label = store.getString(tag + ".label", tag);

        // Capitalises the first letter of each word and leaves the rest as it is: "heavy rain"
        // becomes "Heavy Rain" and "rAIN" becomes "RAIN". Empty words from doubled spaces are
        // skipped, so "a  b" becomes "A B".
        String[] words = label.split(" ");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if(word.length() > 0) {
                sb.append(Character.toString(word.charAt(0)).toUpperCase() + word.substring(1));
                if (i + 1 < words.length)
                    sb.append(" ");
            }
        }

        return sb.toString();
    }

    @AnyThread
    public static String getTagDescription(String tag) {
        // Returns "" when appContext is unset or no description was saved for the tag.
        if(appContext == null) return "";

        PreferenceStore store = PreferenceStore.withName(appContext, "tags");
        return store.getString(tag + ".description", "");
    }

    @MainThread
    public static void goHome(Context context) {
        if(context == null) {
            Log.e("MarketUtils","Can't go home with a null context.");
            return;
        }

        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP closes any screens above an existing main screen in the task so the user
        // returns to it instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ContextCompat.startActivity(context, intent, null);
    }

    @AnyThread
    public static void showSubscription(Context context) {
        if(context == null) {
            Log.e("MarketUtils","showSubscriptionView: Must be cammed from a valid activity context.");
            return;
        }

        // No flags are added; the caller's context is used as given.
        Intent intent = new Intent(context, SubscriptionActivity.class);
        context.startActivity(intent);
    }

    @MainThread
    public static boolean showLogin(Activity activity, boolean allowGuest) {

        if(activity == null) {
            Log.e("MarketUtils","showLogin: Must be called from a valid activity context.");
            return false;
        }

        LoginManager login = LoginManager.getInstance(activity);
        // Users with a server session, and guests when guests are allowed, are treated as already
        // logged in and get false.
        if(login.isServerSession() || (allowGuest && login.isGuest())) {
            Log.w("MarketUtils","showLogin: User is already logged in!");
            return false;
        }

        // The connectivity check reads appContext, so the calling activity's context is not what
        // decides whether the device is online.
        if(isOnline()) {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("showGuest",allowGuest);
            // Request code 10 delivers the login result to this activity's onActivityResult. The
            // "showGuest" extra passes allowGuest through to the login screen.
            activity.startActivityForResult(intent, 10);
            return true;
        } else {
            // Offline users get an alert and a false result; no screen opens.
            Utils.showAlert(activity, "Oops!","Make sure the device is online and then try again.");
        }

        return false;
    }

    @MainThread
    public static boolean showLoginFragment(Fragment fragment, boolean allowGuest) {

        if(fragment == null) return false;

        Context context = fragment.getContext();
        if(context == null) {
            return false;
        }

        LoginManager login = LoginManager.getInstance(context);
        if(login.isServerSession() || (allowGuest && login.isGuest())) {
            Log.w("MarketUtils","showLogin: User is already logged in!");
            return false;
        }

        if(isOnline()) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("showGuest",allowGuest);
            // Same rules as showLogin, but the result is delivered to the fragment instead of its
            // activity.
            fragment.startActivityForResult(intent, 10);
            return true;
        } else {
            Utils.showAlert(context, "Oops!","Make sure the device is online and then try again.");
        }

        return false;
    }

    // Asks a guest user to log in before continuing.
    @MainThread
    private static void showLoginPrompt(Context context) {
        if(context == null) {
            return;
        }

        // OK only dismisses; Login hands off to showLoginFromPrompt.
        new AlertDialog.Builder(context)
                .setTitle(R.string.edit_profile)
                .setMessage(R.string.edit_profile_guest_message)
                .setNegativeButton(R.string.ok, null)
                .setPositiveButton(R.string.login, (dlg, which) -> showLoginFromPrompt(context, dlg, which))
                .create().show();
    }

    @MainThread
    private static void showLoginFromPrompt(Context context, DialogInterface dlg, int which) {
        // Login can start only from an Activity context; for any other context the button does
        // nothing.
        if(context instanceof Activity) {
            showLogin((Activity) context, false);
        }
    }

    @UiThread
    public static void showProfile(Context context, String userId, int tabId) {
        if(context == null) {
            Log.e("MarketUtils","showProfile must be called with a valid context.");
            return;
        }

        // A null or empty id is rejected before any intent is built.
        if(userId == null || userId.length() == 0) {
            Log.e("MarketUtils","Invalid user id for showProfile.");
            return;
        }

        Intent intent = createProfileIntent(userId);
        // The "tab_id" extra selects the tab the profile opens on; 0 is used by showMyProfile.
        intent.putExtra("tab_id",tabId);
        context.startActivity(intent);
    }

    @UiThread
    public static void showBadges(Context context, JSONObject userJson) {
        if(context == null) {
            return;
        }

        Intent intent = new Intent(context, BadgeActivity.class);

        if(userJson != null) {

            // The badge string is passed on as given. The title becomes "<name>'s Badges" only
            // when a display name is present; without userJson the screen gets no extras at all.
            String earned = MarketJsonParser.getString(userJson, "badges");
            intent.putExtra("earned", earned);

            String username = MarketJsonParser.getString(userJson, "displayName");
            if(username != null && username.length() > 0) {
                username = String.format(Locale.US, "%s's Badges", username);
                intent.putExtra("title", username);
            }
        }

        context.startActivity(intent);
    }

    @UiThread
    public static void showCategory(Context context, String tag) {
        // The intent is built on appContext with NEW_TASK and then started through the given
        // context.
        Intent intent = new Intent(MarketUtils.appContext, CategoryActivity.class);
        intent.putExtra("tag",tag);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextCompat.startActivity(context,intent,null);
    }

    @UiThread
    public static void showSoundDetails(Activity activity, String soundId, boolean forceRefresh) {
        showSoundDetailsComment(activity, soundId, forceRefresh, false);
    }

    @UiThread
    public static void showSoundDetailsComment(Activity activity, String soundId, boolean forceRefresh, boolean startComment) {
        // A missing activity or sound id starts nothing.
        if(activity == null || soundId == null || soundId.length() == 0) return;

        Intent intent = createSoundDetailsIntent(activity, soundId, forceRefresh);
        // The "startComment" extra is added only when true, so its absence means false.
        if(startComment) {
            intent.putExtra("startComment", true);
        }
        ContextCompat.startActivity(activity, intent, null);
    }

    @MainThread
    public static void showMyProfile(Context context) {
        showMyProfileTab(context, 0);
    }

    @MainThread
    public static void showMyProfileTab(Context context, int tabId) {

        if(context == null) {
            Log.e("MarketUtils","showMyProfile must be called with a valid context.");
            return;
        }

        LoginManager login = LoginManager.getInstance(context);
        // Logged-out users are sent to login when the context is an Activity; otherwise the call
        // does nothing.
        if(!login.isLoggedIn()) {
            if(context instanceof Activity) {
                showLogin((Activity) context,false);
            }
            return;
        }

        String myId = login.getUserId();
        showProfile(context,myId,tabId);
    }

    @MainThread
    public static void showEditProfile(Context context) {

        if(context == null) {
            Log.e("MarketUtils", "showEditProfile must be called with a valid context.");
            return;
        }

        LoginManager login = LoginManager.getInstance(context);
        // Unlike showMyProfileTab, a logged-out user gets no login screen here; the call just
        // returns.
        if(!login.isLoggedIn()) {
            return;
        }

        // Guests get a dialog that offers login instead of the settings screen.
        if(login.isGuest()) {
            showLoginPrompt(context);
            return;
        }

        Intent intent = new Intent(context, SettingsActivity.class);
        // The "startTab" extra carries the profile tab's view id. Request code 9000 is used only
        // when an Activity can receive the result; other contexts start the screen without one.
        intent.putExtra("startTab",R.id.tabProfile);

        if(context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, 9000);
        } else {
            context.startActivity(intent);
        }
    }

    @MainThread
    public static void showEditProfileFragment(Fragment fragment) {

        if(fragment == null) {
            Log.e("MarketUtils", "showEditProfile must be called with a valid fragment.");
            return;
        }

        LoginManager login = LoginManager.getInstance(fragment.getContext());
        if(!login.isLoggedIn()) {
            return;
        }

        if(login.isGuest()) {
            showLoginPrompt(fragment.getContext());
            return;
        }

        // Same flow as showEditProfile, with the result going to the fragment under request code
        // 9000.
        Intent intent = new Intent(fragment.getContext(), SettingsActivity.class);
        intent.putExtra("startTab",R.id.tabProfile);

        fragment.startActivityForResult(intent, 9000);
    }

    @UiThread
    public static void showListenerStats(Context context, JSONObject soundJson) {
        if(context != null && soundJson != null) {

            // Only the largest matching unit is added: 525600 minutes is a 365-day year, 1440 is a
            // day and 60 is an hour.
            long minutesStreamed = MarketJsonParser.getMinutes(soundJson);

            Locale it = Locale.US;
            // For example, 3000 minutes reads "3,000" in a US default locale and adds "2.08 days",
            // since 3000 / 1440 = 2.083 rounds to two places.
            String message = String.format(it, "Sound has been streamed for a total of %s minutes.", formatNumber(minutesStreamed));
            if(minutesStreamed >= 525600) {
                message += String.format(it, " That's %s years of streaming!!!", formatFloat((minutesStreamed/525600.0f), 2));
            } else if(minutesStreamed >= 1440) {
                message += String.format(it, " That's %s days of streaming!", formatFloat((minutesStreamed/1440.0f), 2));
            } else if(minutesStreamed >= 60) {
                message += String.format(it, " That's %s hours of streaming.", formatFloat((minutesStreamed/60.0f), 2));
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Listener Stats");
            alert.setMessage(message);
            alert.setPositiveButton("OK", null);
            alert.create().show();
        }
    }

    @MainThread
    @SuppressLint("NewApi")
    public static void showErrorDialog(final Activity activity, final int code, final String error) {

        if(activity == null) return;

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        // This placeholder title is replaced by the title that getErrorMessages returns.
        alert.setTitle(R.string.error);
        alert.setPositiveButton(R.string.ok, null);

        String[] errorInfo = getErrorMessages(activity, code, error);
        String title = errorInfo[0];
        String errorMessage = errorInfo[1];
        alert.setTitle(title);
        alert.setMessage(errorMessage);

        // error is dereferenced directly here, so callers must pass a non-null string. An upgrade
        // error swaps OK for an Upgrade button and makes the dialog non-cancelable.
        if(error.equalsIgnoreCase("app_upgrade_required")) {
            alert.setPositiveButton(activity.getString(R.string.upgrade), (dlg, which) ->
                    openAppUpgrade(activity, dlg, which));
            alert.setCancelable(false);
        } else if(error.equalsIgnoreCase("download_quota")) {
            alert.setPositiveButton(activity.getString(R.string.ok), null);
            alert.setNegativeButton(activity.getString(R.string.login), (dlg, which) ->
                    showLoginFromQuotaDialog(activity, dlg, which));
        } else {
            // Expired or corrupted sessions are logged out as soon as the dialog is built, and the
            // dialog keeps only OK. Because this check comes before the code check, a 401 carrying
            // one of these strings gets no Login button.
            if(error.equalsIgnoreCase("auth_expired") || error.equalsIgnoreCase("auth_corrupted")) {
                //Logout any current sessions.
                LoginManager.getInstance(activity).logout();
            } else if (code == 401 || code == 403) {
                // Other 401 or 403 errors offer Login, which logs out first so the login screen
                // doesn't treat the old session as active.
                alert.setPositiveButton(activity.getString(R.string.ok), null);
                alert.setNegativeButton(activity.getString(R.string.login), (dlg, which) ->
                        logoutAndLogin(activity, dlg, which));
            }
        }

        alert.create().show();
    }

    @MainThread
    private static void openAppUpgrade(Activity activity, DialogInterface dlg, int which) {
        Utils.openURL(activity, Utils.getAppURL(activity));
    }

    @MainThread
    private static void showLoginFromQuotaDialog(Activity activity, DialogInterface dlg, int which) {
        showLogin(activity, false);
    }

    @MainThread
    private static void logoutAndLogin(Activity activity, DialogInterface dlg, int which) {
        LoginManager.getInstance(activity).logout();
        showLogin(activity, false);
    }

    @MainThread
    public static void applySwipeColors(SwipeRefreshLayout swipeLayout) {
        if(swipeLayout != null) {
            int color = ContextCompat.getColor(swipeLayout.getContext(),R.color.regularBrandColor);
            // Three copies of the brand colour make the refresh spinner cycle through a single
            // colour.
            int[] colors = new int[] {
                    color, color, color
            };

            int bgColor = ContextCompat.getColor(swipeLayout.getContext(),R.color.activityBackground);
            swipeLayout.setColorSchemeColors(colors);
            swipeLayout.setProgressBackgroundColorSchemeColor(bgColor);
        }
    }

    @MainThread
    public static void hideKeyboardFromWindow(final Activity activity)
    {
        if(activity != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            // Hiding needs a window token from the focused view; with nothing focused the keyboard
            // is left alone.
            View currentFocus = activity.getCurrentFocus();
            if(currentFocus != null) {
                IBinder iBinder = currentFocus.getWindowToken();
                if(iBinder != null) {
                    inputMethodManager.hideSoftInputFromWindow(iBinder, 0);
                }
            }
        }
    }

    @MainThread
    public static void hideKeyboard(EditText view) {
        if(view == null) return;
        Context context = view.getContext();
        if(context == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(imm != null) {
            // HIDE_IMPLICIT_ONLY hides the keyboard only if it was shown implicitly; a keyboard
            // the user opened explicitly stays up.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    @MainThread
    public static void showKeyboard(EditText view) {
        showKeyboardDelayed(view, 0);
    }

    @MainThread
    public static void showKeyboardDelayed(EditText view, long delayMillis) {
        if(view == null) return;

        // A negative delay is clamped to 0.
        delayMillis = delayMillis < 0 ? 0 : delayMillis;
        // new Handler() binds to the calling thread's Looper, which is why this must be called on
        // the main thread.
        new Handler().postDelayed(() -> showSoftInput(view), delayMillis);
    }

    @MainThread
    private static void showSoftInput(EditText view) {
        Context context = view.getContext();
        if(context == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            // SHOW_IMPLICIT asks for the keyboard as an implicit request, which hideKeyboard's
            // HIDE_IMPLICIT_ONLY can dismiss.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @UiThread
    public static void showPointsAnimation(int points, View showNear) {
        if(showNear == null) return;
        View rootView = showNear.getRootView();
        // The popup is drawn in the root's overlay, so the root must be a ViewGroup; otherwise
        // nothing is shown.
        if(!(rootView instanceof ViewGroup)) return;
        ViewGroup rootViewGroup = (ViewGroup) rootView;

        ViewGroupOverlay overlay = rootViewGroup.getOverlay();
        Context context = showNear.getContext();

        // The popup is 60 by 24 dp converted to pixels. The cached view is measured at this exact
        // size when it is first inflated.
        int width = (int) Utils.getPixelsForDensity(context, 60.0f);
        int height = (int) Utils.getPixelsForDensity(context,24.0f);

        // There is one shared popup instance, so every call reuses the same view and text field.
        View pointsView = viewCache.get("zen");
        if(pointsView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            pointsView = layoutInflater.inflate(R.layout.points_popup, rootViewGroup, false);
            pointsView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            viewCache.put("zen", pointsView);
        }

        // Subscribers see the points doubled. Only the displayed number changes; nothing is
        // recorded here.
        if(LoginManager.getInstance(context).isSubscriber()) {
            points *= 2;
        }

        TextView textPoints = pointsView.findViewById(R.id.textPoints);
        textPoints.setText(String.format(Locale.US, "+%s", points));

        overlay.add(pointsView);

        int[] parentLocation = new int[] {0, 0};
        showNear.getLocationInWindow(parentLocation);

        // Centres the popup horizontally over showNear and vertically on its top edge. A view at
        // x=100 that is 200 px wide, with a 60 px popup, gives x = 100 + 100 - 30 = 170.
        int xPosition = parentLocation[0] + showNear.getWidth() / 2 - width / 2;
        int yPosition = parentLocation[1] - height / 2;

        // Overlay children are not laid out by the parent, so the bounds are set by hand.
        pointsView.layout(xPosition, yPosition, xPosition + width, yPosition + height);

        View popupView = pointsView;
        // The popup rises three of its heights while fading out over 600 ms. The end action
        // removes it and resets alpha and translation so the cached view starts clean on the next
        // call.
        pointsView.animate()
                .setDuration(600)
                .translationYBy(-pointsView.getHeight()*3)
                .alpha(0)
                .withEndAction(() -> removeOverlayView(overlay, popupView))
                .start();
    }

    @AnyThread
    public static void reportProblem(Activity activity) {

        if (activity == null) {
            return;
        }

        PackageManager manager = activity.getPackageManager();

        try {
            // The package name comes from appContext, so setAppContext must have run; a failure
            // here lands in the catch below and shows a toast.
            PackageInfo info = manager.getPackageInfo(appContext.getPackageName(), 0);
            String appLabel = activity.getString(info.applicationInfo.labelRes);
            String appVersion = info.versionName;
            String androidVersion = Build.VERSION.RELEASE;
            String appStore = "google";
            String modelName = Build.MODEL;

            String storageInfo = getStorageInfo();
            boolean hasExternalStorage = Utils.isExternalStorageAvailable();

            Log.d("MarketUtils", "Reporting problem for " + appLabel + " v" + appVersion +
                    " Android Version: " + androidVersion + " SDCard: " + hasExternalStorage + " Disk Space: " + storageInfo);

            // SEND_MULTIPLE with an rfc822 type offers email apps that can take several
            // attachments.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});

            String appname = activity.getString(info.applicationInfo.labelRes);

            appStore = Utils.capitalizeString(appStore);

            String subject = "Problem with " + appname + " " + info.versionName + " on Android";
            String message = "\n\n\n" +
                    "---------------\n" +
                    "Application: " + activity.getString(info.applicationInfo.labelRes) + "\n" +
                    "Application Version: " + info.versionName + " (" + info.versionCode + ")" + "\n" +
                    "Application Store: " + appStore + "\n" +
                    "Device Firmware: " + androidVersion + "\n" +
                    "Device Model: " + modelName + "\n" +
                    "User ID: " + getUserInfo();

            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);

            // Logs are looked for as log.txt and log2.txt in the "shared" data folder; each is
            // attached only if it exists and is readable.
            String exportDir = Utils.getPreferredDataDirWithFile(activity,"shared","");

            ArrayList<Uri> uris = new ArrayList<>();
            File logFile = new File(exportDir, "log.txt");
            attachFile(activity, uris, logFile);
            logFile = new File(exportDir, "log2.txt");
            attachFile(activity, uris, logFile);

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // The read-grant flag lets the receiving app open the attached content URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            activity.startActivity(Intent.createChooser(intent, "Report Problem"));
        } catch (Exception e) {
            // Any failure while building or sending the report is logged and shown to the user as
            // a toast.
            Log.exception( "MarketUtils","Error reporting problem: ", e);
            android.widget.Toast.makeText(activity, "Error reporting problem", Toast.LENGTH_LONG).show();
        }
    }

    @AnyThread
    private static void attachFile(Context context, ArrayList<Uri> uris, File logFile) {
        if(context == null) return;

        if (logFile.exists() && logFile.canRead()) {
            // FileProvider needs the "<package>.fileprovider" authority to match a provider
            // declared in the manifest; files outside its configured paths make this call throw.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", logFile);
            if (uri != null) {
                Log.d("MarketUtils", "Attaching file with size: " + logFile.length() / 1024);
                uris.add(uri);
                // The extra grant to installed apps happens only when shouldGrantUriPermission
                // returns true.
                if (shouldGrantUriPermission()) {
                    Utils.grantUriPermissionToInstalledApps(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        }
    }

    @AnyThread
    public static boolean shouldGrantUriPermission()
    {
        // Fixed false; attachFile consults it before granting read access to installed apps.
        return false;
    }

    @UiThread
    public static void startRecommendSearch(Activity activity, String soundUid, String title) {
        if(activity == null || soundUid == null || soundUid.length() == 0) return;
        // The intent comes from createRecommendSearchIntent, which already carries NEW_TASK.
        ContextCompat.startActivity(activity, createRecommendSearchIntent(soundUid, title), null);
    }


    @AnyThread
    public static boolean isOnline() {
        // Uses appContext, so the result is false until setAppContext has been called.
        Context context = appContext;
        if (context != null) {
            final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMgr != null) {
                final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    // Having no active network yields false; otherwise the result reflects whether
                    // that network is connected.
                    return activeNetwork.isConnected();
                }
            }
        }
        return false;
    }

    @AnyThread
    public static String getStorageInfo() {
        File intDir = Environment.getDataDirectory();
        File sdDir = Environment.getExternalStorageDirectory();

        StatFs intStat = new StatFs(intDir.getPath());
        StatFs sdStat = new StatFs(sdDir.getPath());

        // Both factors are cast to long before multiplying: 4096-byte blocks times 1,000,000
        // blocks is 4,096,000,000, which would overflow an int.
        long intAvail = (long) intStat.getBlockSize() * (long) intStat.getAvailableBlocks();
        long sdAvail = (long) sdStat.getBlockSize() * (long) sdStat.getAvailableBlocks();

        // formatFileSize turns the byte counts into readable units.
        return "Internal= " + Formatter.formatFileSize(appContext, intAvail) + " External= " + Formatter.formatFileSize(appContext, sdAvail);
    }

    @UiThread
    private static void removeOverlayView(ViewGroupOverlay overlay, View view) {
        // Resetting alpha and translation returns the cached popup to its starting state for the
        // next animation.
        overlay.remove(view);
        view.setAlpha(1.0f);
        view.setTranslationY(0.0f);
    }

    @AnyThread
    public static String[] getErrorMessages(Context context, int code, String error) {

        // A null error is treated as "", and the default result is the title "Error" with the raw
        // error text as the message.
        error = error == null ? "" : error;

        String[] errorInfo = new String[] { "Error", error };

        // Without a context no mapping is done, because some branches read string resources.
        if(context == null) return errorInfo;

        // Exact codes are compared ignoring case. The two session codes are checked before the
        // general "auth_" branch so that they get their own wording.
        if(error.equalsIgnoreCase("request_denied")) {
            errorInfo[0] = "Request Denied";
            errorInfo[1] = "You do not have permission to perform this operation.";
        } else if(error.equalsIgnoreCase("app_upgrade_required")) {
            errorInfo[0] = "Upgrade Required";
            String storeName = "Google Play";
            errorInfo[1] = "Your version of the Market is outdated and requires a free update from the " + storeName + " Store.";
        } else if(error.equalsIgnoreCase("request_auth")) {
            errorInfo[0] = "Login Required";
            errorInfo[1] = "You need to login before performing this operation.";
        } else if(error.equalsIgnoreCase("download_quota")) {
            // The quota advice depends on Google Play services: devices with them are offered more
            // sign-in options.
            boolean hasPlayServices = MarketUtils.isGooglePlayAvailable();
            error = "You have exceeded the download quota for today. ";

            if(hasPlayServices) {
                error +=  " Please login with Email, Google, or Facebook to increase the download quota or try again tomorrow.";
            } else {
                error +=  " Please login with Facebook to increase the download quota or try again tomorrow.";
            }
            errorInfo[0] = "Quota Exceeded";
            errorInfo[1] = error;
        } else if(error.equalsIgnoreCase("download_unavailable")) {
            errorInfo[0] = "Download Unavailable";
            errorInfo[1] = "The requested sound is not available for download.";
        } else if(error.equalsIgnoreCase("sound_unavailable")) {
            errorInfo[0] = "Sound Unavailable";
            errorInfo[1] = "The requested sound is not available.";
        } else if(error.equalsIgnoreCase("upload_sound_exists")) {
            errorInfo[0] = "Upload Exists";
            errorInfo[1] = "The sound you are attempting to upload is already available on the Market.";
        } else if(error.equalsIgnoreCase("upload_quota")) {
            errorInfo[0] = "Quota Exceeded";
            errorInfo[1] = "You have exceeded the upload quota. Please try again later.";
        } else if(error.equalsIgnoreCase("upload_meta_sound_unknown")) {
            errorInfo[0] = "Upload Error";
            errorInfo[1] = "The mix you are attempting to upload contains sounds that are not available for download on the Market.";
        } else if(error.equalsIgnoreCase("auth_expired") || error.equalsIgnoreCase("auth_corrupted")) {
            errorInfo[0] = "Login Required";
            errorInfo[1] = String.format(Locale.US, "There was a problem performing the operation because authentication has expired or is no longer valid (%s). Please login again.",error);
        } else if(error.contains("auth_")) {
            if(error.equalsIgnoreCase("auth_email_verify")) {
                errorInfo[0] = "Verify Email";
                errorInfo[1] = context.getString(R.string.verify_email);
            } else if(error.equalsIgnoreCase("auth_email_none")) {
                errorInfo[0] = "Email Required";
                errorInfo[1] = "A valid email is required for sign in. Please sign in using a service associated with an email address or register a new account via email.";
            } else {
                errorInfo[0] = "Login Error";
                errorInfo[1] = "There was a problem logging into the Market (" + error + ").";
            }
        } else if(code == 401 || code == 403) {
            // The status code is checked only after every error string has failed to match.
            error = String.format(Locale.US, "There was a problem performing the operation because of an authentication error (%s). Please login again.",error);
            errorInfo[0] = "Authentication Error";
            errorInfo[1] = error;
        } else {
            errorInfo[0] = context.getString(R.string.error);
            // Only positive codes are shown; code 500 with "timeout" ends the message with ": 500:
            // timeout". The -1 used for a missing code falls back to the bare text.
            if(code > 0) {
                errorInfo[1] = String.format(Locale.US, "There was a problem communicating with the Market: %d: %s",code, error);
            } else {
                errorInfo[1] = error;
            }
        }

        return errorInfo;
    }

    @AnyThread
    public static String[] getErrorMessagesFromInfo(Context context, MarketClient.ApiException info, String defaultError) {

        if(defaultError == null) defaultError = "";

        // With no exception, the code is -1 and the message is the default text, which
        // getErrorMessages shows unchanged in its last branch.
        int errorCode = info != null ? info.getCode() : -1;
        String error = info != null ? info.getErrorMessage() : defaultError;

        return getErrorMessages(context, errorCode, error);
    }

    @AnyThread
    public static Boolean isGooglePlayAvailable() {
        // Anything other than SUCCESS, including updating or disabled services, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) ==
                ConnectionResult.SUCCESS;
    }

    @AnyThread
    public static String getUserInfo() {
        // Joins id and roles with a space; a logged-out user gives "N/A N/A".
        return getUserName() + " " + getUserRoles();
    }

    @AnyThread
    public static String getUserRoles() {

        LoginManager manager = LoginManager.getInstance(appContext);
        if(!manager.isLoggedIn()) {
            return "N/A";
        }

        if(manager.isGuest()) {
            return "Guest";
        }

        // Roles are joined with the ", " separator passed to Utils.addParam. A logged-in non-guest
        // with no roles gives "".
        StringBuilder sb = new StringBuilder();
        if(manager.isAdmin()) {
            Utils.addParam("Admin", ", ", sb);
        }

        if(manager.isSubscriber()) {
            Utils.addParam("Subscriber", ", ", sb);
        }

        if(manager.isModerator()) {
            Utils.addParam("Moderator", ", ", sb);
        }

        // Only the strongest of the three upload permissions is listed.
        if(manager.canManageContent()) {
            Utils.addParam("Upload All", ", ", sb);
        } else if(manager.canUploadMixes()) {
            Utils.addParam("Upload Mix", ", ", sb);
        } else if(manager.canUploadSounds()) {
            Utils.addParam("Upload Sound", ", ", sb);
        }

        return sb.toString();
    }

    @AnyThread
    public static String getUserName() {
        LoginManager manager = LoginManager.getInstance(appContext);
        if(!manager.isLoggedIn()) {
            return "N/A";
        }

        String userId = manager.getUserId();
        // A missing or empty id also reports "N/A".
        return userId != null && userId.length() > 0 ? userId : "N/A";
    }

    @AnyThread
    public static Spannable colorText(String textString, String substring, int color)
    {
        SpannableString spannable = new SpannableString(textString);
        return colorSubstring(spannable, substring, color);
    }

    @AnyThread
    public static Spannable colorSubstring(Spannable spannable, String substring, int color)
    {
        try {
            // Only the first occurrence is coloured. "Get 5 points" with "5" colours the range 4
            // to 5. An empty or absent substring returns the text unchanged, and a null substring
            // is caught and logged.
            int start = spannable.toString().indexOf(substring);
            if(substring.length() <= 0 || start < 0) return spannable;
            int end = start + substring.length();
            // EXCLUSIVE_EXCLUSIVE means text later inserted at either edge does not pick up the
            // colour.
            spannable.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            Log.e("MarketUtils","Failed to set substring text color: " + e.getMessage());
        }

        return spannable;
    }

    @AnyThread
    public static boolean isMixFile(File file) {
        if(file == null) return false;
        String path = file.getName().toLowerCase(Locale.US);
        // The name is matched without regard to case against the suffix, so "RainMix.WNA" counts,
        // as does any name ending in "mix.wna".
        return path.endsWith("mix.wna");
    }

    @AnyThread
    public static File getDownloadingFile(String uri) {
        // The in-progress file is the final file name with ".downloading" appended, in the same
        // shared folder.
        return getSharedFile(uri, ".downloading");
    }

    @AnyThread
    public static File getSoundFile(JSONObject soundJson) {
        String path = MarketJsonParser.getFile(soundJson);
        // Without a file field, the name is derived from the label plus ".wna", with slashes,
        // commas, apostrophes and spaces cleaned out the same way getSharedFile does.
        if(path == null || path.length() == 0) {
            path = MarketJsonParser.getLabel(soundJson);
            path = Uri.parse(path).getLastPathSegment() + ".wna";
            path = path.replace("/","-");
            path = path.replace(",","");
            path = path.replace("'","");
            path = path.replace(" ", "");
        }
        return getSharedFile(path, "");
    }

    @AnyThread
    private static File getSharedFile(String uri, String ext) {

        // An unset dataDir gives an empty File that never exists, so openSoundFile returns false.
        if(dataDir == null) {
            return new File("");
        }

        String name = Uri.parse(uri).getLastPathSegment() + ext;
        name = name.replace("/","-");
        name = name.replace(",","");
        name = name.replace("'","");
        name = name.replace(" ","");

        String playerDir = dataDir.getAbsolutePath() + File.separatorChar + "shared" + File.separatorChar;
        File file = new File(playerDir, name);

        // Creates dataDir if it is absent. The returned File itself may still not exist, and
        // callers check exists() where they need it.
        if(!dataDir.exists()) {
            if(!dataDir.mkdirs()) {
                Log.w("MarketUtils","Failed to mkdirs at path: " + dataDir);
            }
        }
        return file;
    }

    @MainThread
    public static void playSound(Activity activity, JSONObject soundJson) {

        if(soundJson == null) {
            return;
        }

        // Mixes need one of the three player packages at any version, while single sounds also
        // accept the fourth package from version 20. Otherwise a dialog offers the free player.
        boolean isMix = MarketUtils.isMixSound(soundJson);

        if((isMix && MarketUtils.hasPlayableApp(activity)) || (!isMix && hasAnyApp(activity))) {
            openSoundFile(activity, soundJson);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("Play Setup");
            alert.setMessage("White Noise is required for playback. Would you like to download the free version?");
            alert.setNegativeButton("Not Now", null);
            alert.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Utils.openURL(activity, "http://app.example/whitenoisefree/?store=google");
                }
            });

            alert.create().show();
        }
    }

    @AnyThread
    public static boolean openSoundFile(Activity activity, JSONObject soundJson) {
        if(activity == null || soundJson == null) return false;

        File file = getSoundFile(soundJson);
        // The sound must already be downloaded into the shared folder; otherwise nothing is opened
        // and false is returned.
        if(!file.exists()) {
            return false;
        }

        try {
            Intent shareIntent = new Intent(Intent.ACTION_VIEW);
            // A content URI from FileProvider plus the read-grant flag lets the chosen player open
            // a file that is private to this app.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if(uri != null) {
                Log.d("MarketUtils","Attempting to share wna archive with uri: " + uri);
                shareIntent.setDataAndType(uri,"application/whitenoise");
                // The same URI with a different scheme is also sent as "alt_data" for receivers
                // that read that extra.
                Uri fallbackUri = uri.buildUpon().scheme("com.zenvira.whitenoiseplayer").build();
                shareIntent.putExtra("alt_data", fallbackUri);
            } else {
                Toast.makeText(activity, "Error opening sound: Permission denied.",Toast.LENGTH_SHORT).show();
                Log.e("MarketUtils","Failed to resolve share uri for file: " + file.getAbsolutePath());
            }

            ArrayList<String> excludeList = new ArrayList<>();
            // The package excluded here matches the rule in playSound that mixes need one of the
            // other player apps.
            if(MarketUtils.isMixSound(soundJson)) {
                excludeList.add("com.zenvira.whitenoise.baby");
            }

            AppChooserActivity.showChooserForIntent(activity, shareIntent, excludeList);
            // True means the chooser was requested, not that a player actually opened the file.
            return true;

        } catch (Exception e) {
            Log.e("MarketUtils","Failed to start white noise: " + e.getMessage());
            Toast.makeText(activity, "Error opening sound: " + e.getMessage(),Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    @AnyThread
    public static boolean isMixSound(JSONObject soundJson) {
        if(soundJson == null) return false;

        String tags = MarketJsonParser.getTags(soundJson);
        // Any tag string containing "mix", such as "remix", marks the sound as a mix, as does a
        // file name ending in "mix.wna".
        boolean hasMixTag = tags != null ? tags.contains("mix") : false;

        File file = getSoundFile(soundJson);
        return hasMixTag || isMixFile(file);
    }

    @AnyThread
    public static String formatNumber(long number)
    {
        // Uses the default locale's grouping, so 3000 prints as "3,000" in a US locale.
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
        df.setDecimalSeparatorAlwaysShown(false);
        return df.format(number);
    }

    @AnyThread
    public static String formatDate(String dateTime)
    {
        if(dateTime == null || dateTime.length() <= 0) {
            return "";
        }

        String parsedDate = "";

        // The input is read as UTC. parse only needs a matching prefix, so trailing text such as
        // fractional seconds is ignored.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date date = dateFormat.parse(dateTime);
            // The output pattern uses the formatter's default time zone, so the shown day follows
            // the device zone. Any parse failure returns "".
            dateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.US);
            parsedDate = dateFormat.format(date);
        } catch(Exception e) {
            Log.e("MarketUtils","Error parsing date format: " + e.getMessage());
        }

        return parsedDate;
    }

    @AnyThread
    public static String formatCountDecimal(long count, int precision)
    {
        // A negative precision is clamped to 0.
        String fmt = "%." + (precision < 0 ? 0 : precision) + "f";

        String result;

        // The suffix matches the scale. 1,234,567 at precision 2 gives "1.23m". Counts below 1000,
        // including negative ones, are printed as plain integers.
        if(count >= 1000000000) {
            fmt = fmt + "b";
            result = String.format(Locale.US, fmt, (count/1000000000.0f));
        } else if(count >= 1000000) {
            fmt = fmt + "m";
            result = String.format(Locale.US, fmt, (count/1000000.0f));
        } else if(count >= 1000) {
            fmt = fmt + "k";
            result = String.format(Locale.US, fmt, (count/1000.0f));
        } else {
            result = String.valueOf(count);
        }

        return result;
    }

    @AnyThread
    public static String formatCountShort(long count)
    {
        // Two decimals are always shown, so 1500 gives "1.50k".
        return formatCountDecimal(count, 2);
    }

    @AnyThread
    public static String formatCountString(String count) {
        try {
            // Text that isn't a whole number, including null, is returned unchanged.
            long nCount = Long.parseLong(count);
            return formatCountShort(nCount);
        } catch (Exception e) {
            // Not a number; the original text is returned.
        }

        return count;
    }

    @AnyThread
    public static String formatFloat(float value, int decimalPlaces) {
        NumberFormat formatter = NumberFormat.getInstance();
        // At most this many fraction digits are kept, and trailing zeros are dropped: 2.0833 with
        // 2 gives "2.08", and 2.5 gives "2.5".
        formatter.setMaximumFractionDigits(decimalPlaces);
        return formatter.format(value);
    }

}
