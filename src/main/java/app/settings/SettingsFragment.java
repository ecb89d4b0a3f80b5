/*
 * Builds the preference screen from an XML resource, hooks listeners onto known keys, and
 * dispatches each tap or value change by key in onPreferenceClick and onPreferenceChange. Ten taps
 * on the build version set a process-wide flag, and updateServiceMenu then adds a hidden service
 * category of debug actions or removes it to match that flag. Locate-downloads lets the user pick
 * a directory, keeps the files named like pending downloads, and copies them on a background task
 * while one shared progress dialog, updated through the main looper, reports each step and a final
 * summary.
 */
package app.settings;

import app.market.MarketUtils;
import app.market.SoundListStore;

import app.marketdata.CacheManager;
import app.marketdata.PicassoHelper;
import app.marketdata.PreviewManager;

import admob.MediationDebugger;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.zenvira.library.AppRater;
import com.zenvira.library.BackgroundTask;
import com.zenvira.library.JsonHelper;
import com.zenvira.library.Log;
import com.zenvira.library.firebase.FirebaseUtils;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.StorageUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.InputDialog;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.MarketClient;
import com.zenvira.whitenoise.market.WebClient.MarketFlags;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Static, so once it is unlocked the service menu stays available to every instance of this
     * fragment for the life of the process; nothing here sets it back to false.
     */
    private static boolean debugMenuUnlocked = false;

    /**
     * Set to the view returned by the superclass in onCreateView; it is only assigned in this
     * class.
     */
    protected View rootView;

    /**
     * The category is still referenced after it is removed from the screen, so updateServiceMenu
     * can add the same category back and find its child preferences.
     */
    private PreferenceCategory serviceCategory;

    /**
     * Counts taps on the build version. It belongs to the instance, so a new fragment starts again
     * from zero, and it resets after reaching ten.
     */
    private int buildTapCount = 0;

    /**
     * The one progress dialog shared by showProgressMessage and dismissProgressDialog; null means
     * none is showing.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Undoes attachPreferenceListeners for one key. It searches inside the service category
     * itself, so it works while that category is off the screen; unknown keys are ignored.
     */
    private void detachPreferenceListeners(String key) {
        if(serviceCategory == null)
            return;

        Preference pref = serviceCategory.findPreference(key);
        if(pref != null) {
            pref.setOnPreferenceChangeListener(null);
            pref.setOnPreferenceClickListener(null);
        }
    }

    /**
     * Closes the dialog and clears the field so the next progress message builds a fresh one; a
     * failure to dismiss is only logged.
     */
    private void dismissProgressDialog() {
        try {
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch(Exception e) {
            Log.e("SettingsFragment", "Failed to dismiss dialog: "+e.getMessage());
        }
    }

    /**
     * Copies each picked document into the shared data directory under its own name. count rises
     * for every entry, named or not, and result rises only when Utils.copyStream reports success.
     * It runs inside BackgroundTask.run, so progress goes through postProgressMessage rather than
     * touching the dialog directly.
     */
    private void importDownloads(List<DocumentFile> wna, AtomicInteger count, int total, Context ctx, AtomicInteger result) {
        String databasePath = MarketUtils.getDataFilePath("shared/");

        for(DocumentFile entry : wna) {
            // Incremented before formatting so the message counts from one: with total 3, the
            // first entry shows 'Importing download 1 of 3...'.
            count.getAndIncrement();
            postProgressMessage(String.format(Locale.US,"Importing download %d of %d...", count.get(), total));
            String fileName = entry.getName();
            // An entry without a usable name cannot form a destination path and is skipped, though
            // it has already advanced the progress count.
            if(fileName != null && fileName.length() != 0) {
                InputStream input = null;
                try {
                    // Open a stream to the source file
                    Uri uri = entry.getUri();
                    ContentResolver resolver = ctx.getContentResolver();
                    input = resolver.openInputStream(uri);
                    if(Utils.copyStream(input, databasePath+fileName)) {
                        result.getAndIncrement();
                    }
                    // The stream is closed on both the success path and the exception path, so a
                    // failed copy does not leave it open.
                    Utils.tryCloseHandle(input);
                } catch (Exception err) {
                    Log.e("SettingsFragment","Failed to copy stream: "+err.getMessage());
                    Utils.tryCloseHandle(input);
                }
            }
        }
    }

    /**
     * Stores the developer host and points the market client at it, then logs out and clears the
     * cache so session and cached data from the previous host are dropped.
     */
    private void saveDevHost(PreferenceStore preferenceStore, String devHost) {
        if(devHost != null && devHost.length() > 0) {
            if(!devHost.contains("http"))
                devHost = String.format("https://%s", devHost);
            preferenceStore.putString("service_dev_host", devHost);
        } else {
            // Null or empty input clears the stored override, and that same null or empty value is
            // then passed to setHost.
            preferenceStore.remove("service_dev_host");
        }
        Context app = AppContext.getApp();
        MarketClient client = MarketClient.getInstance(app);
        client.setHost(devHost);

        LoginManager loginManager = LoginManager.getInstance(getActivity());
        loginManager.logout();

        CacheManager.clearCache();
    }

    /**
     * On first use this creates the dialog as indeterminate and not cancelable by the user; later
     * calls reuse it and only change its message. As a dialog it must be touched on the main
     * thread, which postProgressMessage arranges.
     */
    private void showProgressMessage(String message) {
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
    	}
    	progressDialog.setMessage(message);
    }

    /**
     * Starts the background copy of the matched files and reports the outcome when the task
     * completes. total is the current number of pending downloads, not the size of entries.
     */
    private void importMissingDownloads(List<DocumentFile> entries) {
        if(entries == null)
            return;

        Context ctx = getActivity();
        final int total = SoundListStore.getPendingDownloads().size();
        // These counters are shared between importDownloads and the completion callback, which may
        // run on different threads.
        final AtomicInteger result = new AtomicInteger(0);
        final AtomicInteger count = new AtomicInteger(0);

        BackgroundTask.Callback callback = new BackgroundTask.Callback() {
            @Override
            public void onTaskCompleted() {
                dismissProgressDialog();

                // With total 5, five successful copies give the success message, three give
                // 'Successfully imported 3 of 5 downloads.', and zero give the failure alert.
                if(result.get() == total) {
                    Utils.showAlert(getActivity(), "Successfully imported all downloads.");
                } else if (result.get() > 0){
                    String msg = String.format(Locale.US, "Successfully imported %d of %d downloads.", result.get(), total);
                    Utils.showAlert(getActivity(), msg);
                } else {
                    Utils.showAlert(getActivity(), "Failed to import any of the downloads.");
                }

            }

            @Override
            public void onTaskStarting() {
                postProgressMessage("Copying wna files...");
            }
        };

        // The lambda captures entries and the context that getActivity returned above, before the
        // work starts.
        BackgroundTask.run(() -> importDownloads(entries, count, total, ctx, result), callback);
    }

    /**
     * Sets a preference's summary by key; a null value shows as an empty summary, and a missing
     * key or preference does nothing.
     */
    private void setPreferenceSummary(String key, String value) {
        if(key == null || key.length() == 0)
            return;

        Preference pref = this.findPreference(key);
        if(pref != null) {
            if(value == null)
                value = "";
            pref.setSummary(value);
        }
    }

    /**
     * Sends clicks on one preference of the whole screen to onPreferenceClick; missing keys are
     * ignored.
     */
    private void attachClickListener(String key) {
        if(key == null || key.length() == 0)
            return;

        Preference pref = this.findPreference(key);
        if(pref != null) {
            pref.setOnPreferenceClickListener(this);
        }
    }

    /**
     * Makes the screen match debugMenuUnlocked. When the flag is set it adds the service category
     * if absent and wires its eight actions to this fragment; otherwise it removes the category
     * and unhooks them. Any exception from the preference tree is logged, not thrown.
     */
    private void updateServiceMenu() {
        if(serviceCategory == null) {
            Log.e("SettingsFragment", "Service menu not found!");
            return;
        }

        try {
            PreferenceGroup pref = this.getPreferenceScreen();
            if(debugMenuUnlocked) {
                String key = "service_menu";
                // Checking by key first keeps the category from being added twice when the menu is
                // refreshed while it is already shown.
                if (pref.findPreference(key) == null) {
                    pref.addPreference(serviceCategory);
                }
                attachPreferenceListeners("service_token_debug");
                attachPreferenceListeners("service_mediation_debugger");
                attachPreferenceListeners("service_consent_debug");
                attachPreferenceListeners("service_apprater_view");
                attachPreferenceListeners("service_apprater_activate");
                attachPreferenceListeners("service_force_crash");
                attachPreferenceListeners("service_api_error");
                attachPreferenceListeners("service_dev_host");
            } else {
                pref.removePreference(serviceCategory);
                detachPreferenceListeners("service_token_debug");
                detachPreferenceListeners("service_mediation_debugger");
                detachPreferenceListeners("service_consent_debug");
                detachPreferenceListeners("service_apprater_view");
                detachPreferenceListeners("service_apprater_activate");
                detachPreferenceListeners("service_force_crash");
                detachPreferenceListeners("service_api_error");
                detachPreferenceListeners("service_dev_host");
            }
        } catch(Exception e) {
            Log.e("SettingsFragment", "Error configuring service menu: "+e.getMessage());
        }
    }

    /**
     * Looks the key up inside serviceCategory rather than on the screen, so listeners can be
     * attached whether or not the category is currently on the screen.
     */
    private void attachPreferenceListeners(String key) {
        if(serviceCategory == null)
            return;

        Preference pref = serviceCategory.findPreference(key);
        if(pref != null) {
            pref.setOnPreferenceChangeListener(this);
            pref.setOnPreferenceClickListener(this);
        }
    }

    /**
     * Hands the update to the main looper so that callers on a background thread, such as
     * importDownloads, can drive the dialog.
     */
    private void postProgressMessage(String message) {
    	new Handler(Looper.getMainLooper()).post(() -> showProgressMessage(message));
    }

    /**
     * Copies the current user name and roles into the summaries of the user_id and user_roles
     * preferences, skipping either one if it is absent. It is called from both onCreateView and
     * onStart, so the values are read again each time the screen starts.
     */
    private void refreshLoginInfo() {
        Log.d("SettingsFragment", "Updating login info");
        Preference pref = this.findPreference("user_id");
        if(pref != null) {
            String userId = MarketUtils.getUserName();
            pref.setSummary(userId);
        }
        pref = this.findPreference("user_roles");
        if(pref != null) {
            String userRoles = MarketUtils.getUserRoles();
            pref.setSummary(userRoles);
        }
    }

    /**
     * Inflates the layout, hooks up listeners, then looks up the service category. serviceCategory
     * must be assigned before updateServiceMenu runs, or that method only logs and returns.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        this.addPreferencesFromResource(R.xml.my_prefs_layout);

        attachClickListener("delete_cache");
        attachClickListener("rate_app");
        attachClickListener("send_feedback");
        attachClickListener("report_problem");
        attachClickListener("request_deletion");
        attachClickListener("more_apps");
        attachClickListener("user_id");
        attachClickListener("request_sound");
        attachClickListener("notification_settings");
        attachClickListener("build_version");
        attachClickListener("market_sub");
        attachClickListener("locate_downloads");

        // The preview volume slider applies its level at once through onPreferenceChange.
        Preference volumePref = this.findPreference("preview_volume");
        if(volumePref != null) {
            volumePref.setOnPreferenceChangeListener(this);
        }

        try {
            // The version name becomes the build_version summary; if the lookup fails, that
            // summary is simply left unset.
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            setPreferenceSummary("build_version", pinfo.versionName);
        } catch(Exception e) {
            Log.e("SettingsFragment", "Unable to retrieve package information: "+e.getMessage());
        }

        Preference privacyCat = this.findPreference("privacy_category");
        if(privacyCat != null) {
            // The privacy category is visible only when the ad controller reports that consent can
            // be shown.
            privacyCat.setVisible(AppContext.getAdController().canShowConsent());
        }

        serviceCategory = this.findPreference("service_menu");
        // If the menu is still locked, this removes the service category that the inflated layout
        // contained.
        updateServiceMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the list view from the preference screen, and login info is then
        // filled in.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        refreshLoginInfo();

        return rootView;
    }

    @Override
    public void onStart() {
        // Runs each time the fragment starts: it reads login info again and reports the screen
        // name to analytics.
        super.onStart();
        refreshLoginInfo();
        TMAnalytics.setCurrentScreen("Preferences");
    }

    /**
     * Acts on value changes for preview_volume and the service token toggle. Every other key, and
     * a volume value that is not an Integer, still returns true, so the preference stores the new
     * value; only null input returns false, which rejects the change.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if(preference == null || newValue == null)
            return false;

        String key = preference.getKey();
        if(key.equalsIgnoreCase("preview_volume")) {
            if(newValue instanceof Integer) {
                int vol = (Integer) newValue;
                // The integer slider value is divided by 100, so 75 becomes a level of 0.75f and
                // 100 becomes 1.0f.
                float level = vol / 100.0f;
                PreviewManager manager = PreviewManager.getInstance(getActivity());
                manager.setVolumeLevel(level);
                return true;
            }
        } else if(key.equalsIgnoreCase("service_token_debug")) {
            if(newValue instanceof  Boolean) {
                Boolean useDebug = (Boolean)newValue;
                LoginManager loginManager = LoginManager.getInstance(getActivity());
                // The new switch state goes to LoginManager, and the change is then accepted by
                // the final return.
                loginManager.updateSettings(useDebug, true);
            }
        }

        // return true to update the state of the Preference with the new value.
        return true;
    }

    /**
     * Dispatches a click by preference key, compared without regard to case except for
     * service_consent_debug. Branches that act and return true mark the click as handled;
     * notification_settings, locate_downloads, privacy_ads_privacy and unknown keys reach the
     * final false.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if(preference == null)
            return false;

        String key = preference.getKey();
        if(key.equalsIgnoreCase("send_feedback")) {
            Utils.sendFeedback(getActivity());
            return true;
        } else if(key.equalsIgnoreCase("request_sound")) {
            RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(getActivity());
            // The form address is read from remote config under request_url, with a built-in
            // default when that key is unset.
            String url = helper.stringForKey("request_url", "https://docs.google.com/a/company.example/forms/d/e/FORM_ID/viewform");
            Utils.openURL(getActivity(), url);
            return true;
        } else if(key.equalsIgnoreCase("delete_cache")) {
            // Clears the market data cache, the image cache and the stored market flags, then
            // confirms with a toast.
            CacheManager.clearCache();
            PicassoHelper.clearCache();
            MarketFlags flags = MarketFlags.getInstance(getActivity());
            flags.clearFlags();
            Toast.makeText(getActivity(), "Cache Deleted", Toast.LENGTH_SHORT).show();
            return true;
        } else if(key.equalsIgnoreCase("more_apps")) {
            // The OS release string is appended as the osv query value.
            String url = "http://app.company.example/more/?store=google&osv="+ Build.VERSION.RELEASE;
            Utils.openURL(getActivity(), url);
            return true;
        } else if(key.equalsIgnoreCase("report_problem")) {
            MarketUtils.reportProblem(getActivity());
            return true;
        } else if(key.equalsIgnoreCase("rate_app")) {
            AppRater rater = AppRater.sharedInstance(getActivity());
            rater.rateApp(getActivity());
            return true;
        } else if(key.equalsIgnoreCase("user_id")) {
            ClipboardManager clipboardManager = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if(clipboardManager != null) {
            	String userId = MarketUtils.getUserName();
                // The user name serves as both the clip label and the clip text.
                ClipData clip = ClipData.newPlainText(userId, userId);
                clipboardManager.setPrimaryClip(clip);
                Toast.makeText(getActivity(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if(key.equalsIgnoreCase("notification_settings")) {
            Utils.showAppNotificationSettings(getActivity());
        } else if(key.equalsIgnoreCase("build_version")) {
            // Ten taps on the build version unlock the service menu
            buildTapCount++;
            // Reaching ten sets the static unlock flag and resets the counter, so ten more taps
            // run the update and show the toast again.
            if(buildTapCount >= 10) {
                buildTapCount = 0;
                debugMenuUnlocked = true;
                updateServiceMenu();
                Utils.showShortToast(getActivity(), "Service menu enabled");
            }
            return true;
        } else if(key.equalsIgnoreCase("market_sub")) {
            MarketUtils.showSubscription(getActivity());
            return true;
        } else if(key.equalsIgnoreCase("locate_downloads")) {
            int num = SoundListStore.getPendingDownloads().size();
            // The picker opens only while SoundListStore lists pending downloads; with none, an
            // alert is shown instead.
            if(num == 0) {
                Utils.showAlert(getActivity(), "There are no missing downloads detected.");
            } else {
                StorageUtils.StoragePickerResult result = new StorageUtils.StoragePickerResult() {
                    @Override
                    public void onPickerLocationSelected(Uri fileUri) {
                        // Runs after the user picks a directory: it lists the picked tree and
                        // passes on only files whose names match a pending download.
                        FragmentActivity activity = getActivity();

                        // Open the picked directory
                        DocumentFile documentFile = DocumentFile.fromTreeUri(activity, fileUri);
                        if(documentFile == null) {
                            Utils.showAlert(activity, "Failed to read directory.");
                            return;
                        }

                        // List the files in the directory
                        DocumentFile[] files = documentFile.listFiles();
                        // An empty directory stops here with an alert.
                        if(files.length == 0) {
                            Utils.showAlert(activity, "No files found in directory.");
                            return;
                        }

                        // Filter the wna list to the expected download list only
                        List<DocumentFile> wnaFiles = new ArrayList<DocumentFile>();
                        List<JSONObject> downloads = SoundListStore.getPendingDownloads();
                        for(DocumentFile file : files) {
                            String fileName = file.getName();
                            if(fileName == null)
                                continue;

                            // Each file name is compared, ignoring case, with the name of the file
                            // each pending download maps to, so 'Rain.WNA' matches an expected
                            // 'rain.wna'.
                            for(JSONObject download : downloads) {
                                File dl = MarketUtils.getSoundFile(download);
                                String dlFileName = dl.getName();
                                if(fileName.equalsIgnoreCase(dlFileName)) {
                                    wnaFiles.add(file);
                                }
                            }
                        }
                        // If no names match, the import never starts.
                        if(wnaFiles.size() == 0) {
                            Utils.showAlert(activity, "No missing wna files found in directory.");
                            return;
                        }

                        importMissingDownloads(wnaFiles);
                    }

                    @Override
                    public void onPickerCancelled() {

                    }
                };

                // The picker reports back through the callbacks above; cancelling does nothing.
                StorageUtils.showLocatePicker(getActivity(), result);
            }
        } else if("privacy_ads_privacy".equalsIgnoreCase(key)) {
            // Opens the ad controller's privacy options.
            AppContext.getAdController().showPrivacyOptions(getActivity());
        } else {
            // Service menu
            if(key.equalsIgnoreCase("service_apprater_view")) {
                AppRater rater = AppRater.sharedInstance(getActivity());
                String desc = rater.description();
                // The rater's description is shown as a long toast so its current state can be
                // read.
                Utils.showLongToast(getActivity(), desc);
                return true;
            } else if(key.equalsIgnoreCase("service_apprater_activate")) {
                AppRater rater = AppRater.sharedInstance(getActivity());
                // Marks the rater ready to rate, then shows its resulting state.
                rater.setReadyToRate();
                String desc = rater.description();
                Utils.showLongToast(getActivity(), desc);
                return true;
            } else if("service_force_crash".equalsIgnoreCase(key)){
                FirebaseUtils.forceCrash();
                return true;
            } else if("service_mediation_debugger".equalsIgnoreCase(key)){
                MediationDebugger.show(getActivity());
                return true;
            } else if("service_consent_debug".equals(key)) {
                AppContext.getAdController().requestConsentInfo();
                return true;
            } else if("service_api_error".equalsIgnoreCase(key)) {
                MarketClient client = MarketClient.getInstance(getActivity());
                // Both paths end in an error dialog: a success response shows its Message field
                // with code -1, and a failure shows the exception's status code and message.
                MarketClient.ResponseCallback callback = new MarketClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        String errorMessage = JsonHelper.getString(json, "Message");
                        MarketUtils.showErrorDialog(getActivity(), -1, errorMessage);
                    }

                    @Override
                    public void onError(MarketClient.ApiException apiError) {
                        int statusCode = apiError.getCode();
                        String errorMessage = apiError.getErrorMessage();
                        MarketUtils.showErrorDialog(getActivity(), statusCode, errorMessage);
                    }
                };
                client.triggerRandomError(callback, -2);
                return true;
            } else if("service_dev_host".equalsIgnoreCase(key)) {
                PreferenceStore store = PreferenceStore.defaultStore(getActivity());
                // The stored host, or an empty string when none is saved, fills the input dialog
                // in advance.
                String devHost = store.getString("service_dev_host", "");

                InputDialog.Builder builder = new InputDialog.Builder(getActivity());
                builder.setTitle("Enter Host");
                builder.setMessage("Enter a custom host for Market API");
                builder.setHintText("https://");
                builder.setDefaultText(devHost);
                builder.setOkButton(R.string.pref_set_host);
                builder.setSingleLine(true);
                // On confirmation the typed text goes to saveDevHost, which adds a scheme if
                // needed and stores the host, or clears it when the text is empty.
                builder.setInputCallback(input -> saveDevHost(store, input));
                builder.create().show();
                return true;
            }
        }

        // Reached by branches that do not return true themselves and by keys that match no branch.
        return false;
    }
}
