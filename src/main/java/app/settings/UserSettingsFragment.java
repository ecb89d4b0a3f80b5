/*
 * Builds a preference screen from a JSON array of user settings and saves each edit to the server.
 * onCreate parses the array into settingItems before the superclass builds the screen, and
 * addPreferencesToScreen turns each item into a non-persistent widget keyed by the item's name.
 * The switch, list, seek bar, text dialog and avatar chooser edit paths each write the new value
 * into the matching item, sync the widget from it through updatePreferenceValue, and post it with
 * saveSetting, which reverts the item and widget if the server rejects it. A delete entry runs a
 * confirm, progress and terminate sequence whose result comes back through DeleteAccountCallback.
 */
package app.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenvira.library.JsonHelper;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.InputDialog;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.MarketClient;
import com.zenvira.whitenoise.market.activity.AvatarChooserActivity;
import com.zenvira.whitenoise.market.settings.preferences.AvatarPreference;
import com.zenvira.whitenoise.market.settings.preferences.ValueListPreference;
import com.zenvira.whitenoise.market.settings.preferences.ValueTextPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * Registered in onAttach and unregistered in onDetach; it is null outside that window, which
     * disables the avatar chooser.
     */
    private ActivityResultLauncher<Intent> avatarLauncher;
    /**
     * Parsed settings in JSON order; this order decides widget order and section grouping, and
     * lookups return the first match.
     */
    private final List<SettingItem> settingItems = new ArrayList<>();
    /**
     * Set only while a deletion request is pending, and cleared on dismissal so a repeated dismiss
     * does nothing.
     */
    private ProgressDialog progressDialog;
    /**
     * Set directly by newInstance, or rebuilt from the arguments in onCreate when the system
     * recreates the fragment.
     */
    private JSONArray settingsJson;

    /**
     * Package-level bridges let DeleteAccountCallback close the dialog and raise the failure alert
     * without access to the private methods.
     */
    static void dismissDeleteProgress(UserSettingsFragment fragment) {
        fragment.dismissProgressDialog();
    }

    static void notifyDeleteFailed(UserSettingsFragment fragment) {
        fragment.showDeleteErrorAlert();
    }

    private void dismissProgressDialog() {
        // Dismissal failures are logged rather than thrown, so the calling callback still goes on
        // to its alerts.
        try {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        } catch (Exception e) {
            Log.e("UserSettingsFragment", "Failed to dismiss delete progress alert: " + e.getMessage());
        }
    }


    /**
     * Returns the first avatar item, or null when the settings contain none.
     */
    private SettingItem findAvatarSetting() {
        for (int i = 0; i < this.settingItems.size(); i++) {
            SettingItem item = this.settingItems.get(i);
            if (item.isAvatar()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Matches preference keys, which addPreferencesToScreen sets to item.name; returns null for an
     * unknown key.
     */
    private SettingItem findSettingByKey(String key) {
        for (int i = 0; i < this.settingItems.size(); i++) {
            SettingItem item = this.settingItems.get(i);
            if (item.name.equals(key)) {
                return item;
            }
        }

        return null;
    }

    private void confirmAccountDeletion() {
        LoginManager loginManager = LoginManager.getInstance(getActivity());
        // Deletion is offered only to a logged-in user who is not a guest, admin or moderator.
        boolean allowDeleteAccount = true;
        if (!loginManager.isLoggedIn() || loginManager.isGuest() || loginManager.isAdmin() || loginManager.isModerator()) {
            allowDeleteAccount = false;
        }

        if (allowDeleteAccount) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete_account_title)
                    .setMessage(R.string.delete_account_warning)
                    .setPositiveButton(R.string.delete, (dialog, which) -> deleteAccount(dialog, which))
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        } else {

            // The guest check comes first, so a guest gets the guest message. Admins and
            // moderators get the admin message, and any other refusal falls through to the login
            // message.
            String errorMessage;
            if (loginManager.isGuest()) {
                errorMessage = getString(R.string.delete_account_error_guest);
            } else if (loginManager.isAdmin() || loginManager.isModerator()) {
                errorMessage = getString(R.string.delete_account_error_admin);
            } else {
                errorMessage = getString(R.string.delete_account_error_login);
            }

            Utils.showAlert(getActivity(), getString(R.string.delete_account_title), errorMessage);
        }
    }

    private void deleteAccount(DialogInterface dialog, int which) {
        // The progress dialog is shown before the request starts, and DeleteAccountCallback
        // dismisses it on both success and error.
        showDeleteProgress();
        // The outcome of the terminate request is handled only in DeleteAccountCallback.
        MarketClient.getInstance(getActivity()).terminateUser(new DeleteAccountCallback(this));
    }

    private void onAvatarChosen(ActivityResult result) {
        // A cancelled chooser, or a result without a non-empty avatarUrl extra, leaves the setting
        // unchanged.
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        Intent data = result.getData();
        if (data != null && data.hasExtra("avatarUrl")) {
            SettingItem setting = findAvatarSetting();
            if (setting == null) {
                return;
            }

            String avatarUrl = data.getStringExtra("avatarUrl");
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                // The item is updated first because refreshPreference copies the widget value from
                // it and saveSetting posts it.
                setting.value = avatarUrl;
                refreshPreference(setting.name);
                saveSetting(setting);
            }
        }
    }

    private void onInputSaved(final SettingItem item, final Preference preference, String value) {
        // A null dialog result is stored as an empty string, so later equals calls on item.value
        // never see null.
        item.value = value;
        if (item.value == null) {
            item.value = "";
        }
        updatePreferenceValue(preference);
        saveSetting(item);
    }

    private void reportProblem(DialogInterface dialog, int which) {
        Utils.sendProblemReport(getActivity());
    }

    private void saveSetting(final SettingItem item) {
        if (item == null) {
            return;
        }

        // Only items whose isChanged reports true are posted. The callback then either commits the
        // value with saveValue or, on error, reverts it.
        if (item.isChanged()) {
            JsonObject data = item.toJson();
            final Activity activity = getActivity();
            MarketClient.getInstance(activity).postUserSettings(data, new MarketClient.ActionCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    item.saveValue();
                }

                @Override
                public void onError(MarketClient.ApiException exception) {
                    String errorMessage = exception.getErrorMessage();
                    // A missing or empty server message is replaced, so the alert under the item's
                    // title is never blank.
                    if (errorMessage == null || errorMessage.isEmpty()) {
                        errorMessage = "Unknown error from server.";
                    }

                    Utils.showAlert(getActivity(), item.title, errorMessage);

                    // Server rejected the change, restore the previous value
                    item.revertValue();
                    // After revertValue the widget is re-synced from the item so it shows the
                    // restored value.
                    refreshPreference(item.name);
                }
            });
        }
    }

    private void showDeleteErrorAlert() {
        try {
            // Not cancelable, so the user must pick OK or the report button, which calls
            // reportProblem; show failures are only logged.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.delete_account_title)
                    .setMessage(R.string.delete_account_error)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.report_problem, (dialog, which) -> reportProblem(dialog, which)).create().show();
        } catch (Exception e) {
            Log.e("UserSettingsFragment", "Failed to show delete error alert: " + e.getMessage());
        }
    }

    private void showDeleteProgress() {
        try {
            // Indeterminate and not cancelable, so it stays until dismissProgressDialog runs. A
            // failure to show is logged, and deleteAccount still sends the request.
            this.progressDialog = new ProgressDialog(getActivity());
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setTitle(getString(R.string.delete_account_progress_title));
            this.progressDialog.setMessage(getString(R.string.delete_account_progress_message));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        } catch (Exception e) {
            Log.e("UserSettingsFragment", "Failed to show delete progress alert: " + e.getMessage());
        }
    }

    public static UserSettingsFragment newInstance(JSONArray settings) {
        UserSettingsFragment fragment = new UserSettingsFragment();
        fragment.settingsJson = settings;
        // Also kept in the arguments, so a fragment recreated by the system has its settings.
        Bundle args = new Bundle();
        // A null array is stored as "[]", giving an empty screen after recreation.
        args.putString("settings", settings != null ? settings.toString() : "[]");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from the superclass onCreate after settingItems has been filled; it builds the screen
     * in code from those items.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        androidx.preference.PreferenceManager manager = getPreferenceManager();
        PreferenceScreen screen = manager.createPreferenceScreen(manager.getContext());
        addPreferencesToScreen(screen);

        setPreferenceScreen(screen);
    }

    /**
     * Returns null when there is no activity, no item or an unknown type, and
     * addPreferencesToScreen then skips the item. Text, avatar and delete entries react to clicks,
     * the rest to value changes, and all are routed back to this fragment.
     */
    protected Preference createPreference(SettingItem item) {

        FragmentActivity activity = getActivity();
        Preference result = null;

        if (activity == null || item == null) {
            return result;
        }

        if (item.isText()) {
            ValueTextPreference textPref = new ValueTextPreference(activity);
            // Text items show their value and open an input dialog through onPreferenceClick
            // instead of editing in place.
            textPref.setValue(item.getValue());
            textPref.setOnPreferenceClickListener(this);
            result = textPref;
        } else if (item.isBool()) {
            SwitchPreference boolPref = new SwitchPreference(activity);
            boolPref.setChecked(item.asBoolean());
            boolPref.setOnPreferenceChangeListener(this);
            result = boolPref;
        } else if (item.isChoice()) {
            final ValueListPreference listPref = new ValueListPreference(activity);
            listPref.setDialogTitle(item.title);
            listPref.setOnPreferenceChangeListener(this);
            listPref.setValue(item.getValue());
            // Options are comma-separated and serve as both labels and values, so
            // "low,medium,high" gives three entries whose stored value is the label itself.
            String[] options = item.options.split(",");
            listPref.setEntries(options);
            listPref.setEntryValues(options);
            result = listPref;
        } else if (item.isRange()) {
            // min, max and step come from the item; with continuous updates off, the change
            // listener fires only when the seek bar is released.
            int rangeValue = item.asInt();
            SeekBarPreference numberPref = new SeekBarPreference(activity);
            numberPref.setOnPreferenceChangeListener(this);
            numberPref.setShowSeekBarValue(true);
            numberPref.setUpdatesContinuously(false);
            numberPref.setMin(item.min);
            numberPref.setMax(item.max);
            numberPref.setSeekBarIncrement(item.step);
            numberPref.setValue(rangeValue);
            result = numberPref;
        } else if (item.isAvatar()) {
            AvatarPreference avatarPref = new AvatarPreference(activity);
            avatarPref.setAvatarUrl(item.value);
            avatarPref.setOnPreferenceClickListener(this);
            result = avatarPref;
        } else if (item.isDelete()) {
            Preference pref = new Preference(activity);
            pref.setOnPreferenceClickListener(this);
            result = pref;
        } else {
            Log.w("UserSettingsFragment", "Unknown setting type: " + item.type);
        }

        return result;
    }

    protected void addPreferencesToScreen(PreferenceScreen screen) {
        if (screen == null) {
            return;
        }

        // A non-empty section opens a new category that collects this item and each following one
        // until the next section. For example, sections "Account", "", "Sound" put the first two
        // items under Account and the third under Sound.
        Preference category = null;
        for (int i = 0; i < this.settingItems.size(); i++) {
            SettingItem item = this.settingItems.get(i);
            if (!item.section.isEmpty()) {
                PreferenceCategory cat = new PreferenceCategory(screen.getContext());
                cat.setTitle(item.section);
                cat.setIconSpaceReserved(false);
                screen.addPreference(cat);

                category = cat;
            }

            Preference itemPref = createPreference(item);
            if (itemPref != null) {
                // Not persisted to shared preferences, since the server holds the values. The key
                // links the widget back to its item for lookups.
                itemPref.setPersistent(false);
                itemPref.setIconSpaceReserved(false);
                itemPref.setKey(item.name);
                itemPref.setTitle(item.title);
                itemPref.setSummary(item.description);

                // Items go into the latest section, or the screen itself if there is none yet
                PreferenceGroup group = (PreferenceGroup) NullFallback.firstNonNull(category, screen);
                group.addPreference(itemPref);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered in onAttach because the launcher must be registered before the fragment is
        // created.
        this.avatarLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onAvatarChosen(result));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The list is rebuilt on each creation and filled before super.onCreate, because that call
        // builds the screen through onCreatePreferences.
        this.settingItems.clear();
        if (settingsJson == null) {
            // Recreated by the system: the settings come back from the arguments.
            try {
                // Missing or unparsable arguments fall back to an empty array.
                settingsJson = new JSONArray(getArguments() != null ? getArguments().getString("settings", "[]") : "[]");
            } catch (Exception e) {
                settingsJson = new JSONArray();
            }
        }
        for (int i = 0; i < settingsJson.length(); i++) {
            JSONObject settingJson = JsonHelper.getObjectFromArray(settingsJson, i);
            // Entries that are not JSON objects, or whose item fails isValid, are dropped.
            if (settingJson != null) {
                SettingItem item = SettingItem.fromJson(settingJson);
                if (item.isValid()) {
                    this.settingItems.add(item);
                }
            }
        }

        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDetach() {
        // Unregistering here pairs with onAttach, so a reattach registers a fresh launcher.
        if (this.avatarLauncher != null) {
            this.avatarLauncher.unregister();
            this.avatarLauncher = null;
        }
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView uiPrefs = getListView();
        if (uiPrefs != null) {
            uiPrefs.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);

                    // Extra space below the last item only
                    int position = parent.getChildAdapterPosition(view);
                    // Only the last adapter position gets a 60 dp bottom gap; with 5 items,
                    // position 4 gets it and positions 0 to 3 get 0.
                    if (position == state.getItemCount() - 1) {
                        outRect.bottom = Math.round(Utils.getPixelsForDensity(UserSettingsFragment.this.getContext(), 60.0f));
                    } else {
                        outRect.bottom = 0;
                    }
                }
            });
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        SettingItem setting = findSettingByKey(preference.getKey());
        if (setting != null) {
            // The new value is written to the item, the widget is updated from it, and then the
            // value is posted.
            setting.value = String.valueOf(newValue);
            updatePreferenceValue(preference);
            saveSetting(setting);
        }

        // Returning false stops the framework from applying the value itself. The widget was
        // already set from the item above, and saveSetting may later revert it.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        SettingItem setting = findSettingByKey(preference.getKey());
        if (setting != null) {
            if (setting.isText()) {
                // Single-line input is used for URLs or limits of 50 characters or fewer; a
                // non-URL with max 200 gets a multi-line box.
                boolean singleLine = setting.max <= 50 || setting.isUrl();

                new InputDialog.Builder(getContext()).setTitle(setting.title)
                        .setMessage(setting.description)
                        .setDefaultText(setting.value)
                        .setMaxLength(setting.max)
                        .setSingleLine(singleLine)
                        .setOkButton(R.string.pref_save)
                        .setInputCallback(s -> onInputSaved(setting, preference, s))
                        .create().show();

            } else if (setting.isDelete()) {
                confirmAccountDeletion();
            } else if (setting.isAvatar() && this.avatarLauncher != null) {
                Intent avatarIntent = new Intent(getContext(), AvatarChooserActivity.class);
                this.avatarLauncher.launch(avatarIntent);
            }
        }

        // Clicks are reported as handled even when no item matches the key.
        return true;
    }


    /**
     * Copies item.value into the preference according to its widget class, setting it only when it
     * differs. A key without an item does nothing.
     */
    protected void updatePreferenceValue(Preference preference) {
        SettingItem item = findSettingByKey(preference.getKey());
        if (item == null) {
            return;
        }

        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            String existingValue = listPref.getValue();
            if (!item.value.equals(existingValue)) {
                listPref.setValue(item.value);
            }
        } else if (preference instanceof TwoStatePreference) {
            TwoStatePreference tsPref = (TwoStatePreference) preference;
            boolean existingValue = tsPref.isChecked();
            boolean value = item.asBoolean();
            if (value != existingValue) {
                tsPref.setChecked(value);
            }
        } else if (preference instanceof ValueTextPreference) {
            ValueTextPreference tvPref = (ValueTextPreference) preference;
            String existingValue = tvPref.getValue();
            if (item.value != null && !item.value.equals(existingValue)) {
                tvPref.setValue(item.value);
            }
        } else if (preference instanceof SeekBarPreference) {
            SeekBarPreference seekPref = (SeekBarPreference) preference;
            int existingValue = seekPref.getValue();
            // Seek bars compare the integer form of the item value with the current position.
            int value = item.asInt();
            if (existingValue != value) {
                seekPref.setValue(value);
            }
        } else if (preference instanceof AvatarPreference) {
            AvatarPreference avatarPref = (AvatarPreference) preference;
            String existingValue = avatarPref.getAvatarUrl();
            if (!existingValue.equals(item.value)) {
                avatarPref.setAvatarUrl(item.value);
            }
        }
    }

    /**
     * Finds the widget by its key, the item name; names with no widget on the screen, such as
     * items of unknown type, are ignored.
     */
    protected void refreshPreference(String name) {
        Preference preference = findPreference(name);
        if (preference != null) {
            updatePreferenceValue(preference);
        }
    }
}
