/*
 * Shows one user's profile header and that user's published sounds in a paged list. The profile
 * and each page of sounds are used twice: once from the JSON a MarketClient call returns straight
 * away, and again when its callback answers. The user id must be set through newInstance,
 * setUserId or the arguments Bundle before onCreate, which fetches the profile and registers for
 * login events that onDestroy removes. requestData feeds pages through deliverPublishedResult into
 * onCacheResult. applyProfile stores the profile, retitles the action bar, hands the profile to
 * the ProfileAdapter and rebuilds the menu. Owner-only actions depend on whether the logged-in
 * user matches userId.
 */
package app.profile;

import app.marketdata.MarketJsonParser;
import app.market.MarketUtils;
import app.datacollection.JsonFeedAdapter;
import app.datacollection.PagedAdapter;
import app.market.adapter.SoundCollectionFragment;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.MarketClient;
import com.zenvira.whitenoise.market.WebClient.MarketFlags;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.views.SegmentControl;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ProfileFragment extends SoundCollectionFragment implements LoginManager.LoginListener, JsonFeedAdapter.OnActionClickListener, SegmentControl.SegmentChangeListener {

    static final String TAG = "ProfileFragment";

    /**
     * Null or empty means there is no user: requestData then shows the empty state without making
     * a request, and shareProfile does nothing.
     */
    private String userId = null;
    private String userName = null;
    /**
     * Holds the last Profile object that applyProfile found; setupContent gives it to a newly
     * built adapter, so a rebuilt view keeps its header.
     */
    private JSONObject profile = null;

    /**
     * The first updateTitle call that gets past its attach check sets this, so the analytics
     * screen name is reported once per fragment instance, with the title known at that moment.
     */
    private boolean profileLoaded = false;
    /**
     * onViewCreated sets this for the my-sounds tab, and onCacheResult clears it after scrolling
     * on the first non-empty page.
     */
    private boolean scrollToSounds = false;

    /**
     * A null result means failure or nothing found, and emptyMessage is passed on for display. A
     * non-null result is parsed into a list. A non-zero offset is passed on as true.
     */
    private void deliverPublishedResult(final JSONObject result, final int offset, final boolean isCache, final String emptyMessage) {
        if (result != null) {
            // Parse out the audio items
            onCacheResult(MarketJsonParser.arrayToList(MarketJsonParser.getJSONArrayFromResults(result)), offset != 0, isCache, null);
        } else {
            onCacheResult(null, false, isCache, emptyMessage);
        }
    }

    /**
     * Picks the empty-list message: an empty string while detached, the no-uploads text when the
     * profile belongs to the logged-in user, and the generic no-sounds text in every other case,
     * including a missing user id.
     */
    private String getEmptyStateText() {
        if (!isAdded()) {
            return "";
        }
        final boolean notValid = (userId == null || userId.length() == 0);
        if (notValid) {
            return getString(R.string.text_no_user_sounds_found);
        }
        if (LoginManager.getInstance(getActivity()).isCurrentUser(userId)) {
            return getString(R.string.text_my_uploads_none_found);
        }
        return getString(R.string.text_no_user_sounds_found);
    }

    /**
     * The menu is rebuilt whatever the outcome, so onCreateOptionsMenu reads the favorite state
     * from MarketFlags again.
     */
    private void onFavoriteToggled(final boolean success) {
        invalidateMenu();
    }

    /**
     * Runs from the confirm button of the delete dialog; the result goes to DeleteSoundCallback,
     * which reloads the list from offset 0 on success.
     */
    private void deleteSound(final Activity activity, String uid, DialogInterface dialog, int which) {

        MarketClient client = MarketClient.getInstance(activity);
        client.deleteSound(uid, new DeleteSoundCallback(this, activity));

    }

    /**
     * Every path returns true, including an unknown item id and the early exits for a guest, an
     * empty image url or a non-owner, so every tap on the popup counts as handled.
     */
    private boolean onSoundMenuItemSelected(final LoginManager lm, final Activity activity, final JSONObject audio, MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_change_avatar) {

            // Ensure logged in user is not a guest
            if (lm.isGuest()) {
                // A guest gets an error dialog and no settings request is sent.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.text_error_login_title)
                        .setMessage(R.string.text_error_login_message)
                        .setPositiveButton(R.string.text_guest_error_title, null)
                        .create().show();
                return true;
            }

            String avatarUrl = MarketJsonParser.getImageUrl(audio);
            // A sound with no image url cannot become an avatar; this is only logged, and no toast
            // is shown.
            if (avatarUrl == null || avatarUrl.length() == 0) {
                Log.e(TAG, "Changed user avatar failed: invalid image url.");
                return true;
            }

            // The setting is sent as a Name/Value pair that makes this sound's image url the
            // user's avatar url.
            JsonObject setting = new JsonObject();
            setting.add("Name", new JsonPrimitive("UserAvatarUrl"));
            setting.add("Value", new JsonPrimitive(avatarUrl));
            MarketClient client = MarketClient.getInstance(activity);
            client.postUserSettings(setting, new AvatarChangeCallback(this, avatarUrl, activity));

        } else if (id == R.id.action_delete_sound) {

            // Only the owner may delete a sound
            final String uid = MarketJsonParser.getResolvedUid(audio);
            // Compares the logged-in user with the profile's userId, whose items fill this list,
            // rather than with the sound itself; showSoundMenu also hides this item for anyone
            // else.
            if (!lm.isCurrentUser(userId)) {
                Log.e(TAG, "Attempted to delete a sound (" + uid + ") that does not belong to logged in user (" + userId + ")!");
                return true;
            }

            // Prompt user for confirmation first
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.text_warning_title)
                    .setMessage(R.string.message_delete_confirmation)
                    .setPositiveButton(R.string.text_delete_sound, (dialog, which) -> deleteSound(activity, uid, dialog, which))
                    .setNeutralButton(R.string.text_generic_cancel, null)
                    .setCancelable(false)
                    .create().show();
        } else if (id == R.id.action_share) {
            MarketUtils.shareSound(getActivity(), audio);
        }

        return true;
    }

    /**
     * The view mode and the user id go into the arguments Bundle, so a fragment recreated by the
     * system gets its user id back in onCreate.
     */
    public static ProfileFragment newInstance(String uid) {
        Bundle args = new Bundle();
        args.putInt("view_mode", VIEW_MODE_LIST);
        args.putString("user_id", uid);
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        // The field is set directly as well, so the id is in place before onCreate, which reads
        // the arguments only while userId is still null.
        fragment.setUserId(uid);
        return fragment;
    }

    private void shareProfile() {
        if (userId != null && userId.length() > 0) {
            Log.d(TAG, "Share button pressed for user profile " + userName + " - " + userId);

            // Build the shareable url
            String baseShareUrl = "{host}/user/{uid}";
            String baseUrl = MarketClient.resolveBaseUrl(getActivity());
            // {host} becomes the resolved base url and {uid} the user id, so user id 42 gives the
            // base url followed by /user/42.
            String shareUrl = baseShareUrl.replace("{host}", baseUrl).replace("{uid}", userId);

            String chooserTitle = "White Noise Market";
            String shareText = "White Noise Market User Sounds can be downloaded for free!";
            // Until a display name is known, for example before the profile has loaded, the
            // generic share text without a name is used.
            if (userName != null && userName.length() > 0) {
                shareText = String.format(Locale.US, "White Noise Market Sounds by %s can be downloaded for free!", userName);
            }

            MarketUtils.shareText(getActivity(), chooserTitle, shareText, shareUrl);
        }
    }

    /**
     * Sets the outline icon from the state that toggleFavorite just returned, without waiting for
     * a menu rebuild.
     */
    private void updateFavoriteIcon(MenuItem favoriteItem, final boolean isFavorite) {
        if (favoriteItem != null) {
            MarketFlags flags = MarketFlags.getInstance(getActivity());
            Drawable favoriteIcon = flags.getOutlineIcon(isFavorite);
            favoriteItem.setIcon(favoriteIcon);
        }
    }

    /**
     * Rebuilding the menu makes onCreateOptionsMenu run again with the current profile and login
     * state; it is skipped while detached.
     */
    private void invalidateMenu() {
        AppCompatActivity c = (AppCompatActivity) getActivity();
        if (c != null) {
            c.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Name order: the logged-in user's own display name wins on their own profile, then a name
     * already held, then one parsed from the profile, then the fixed title; profile may be null,
     * as when onViewCreated calls this before loading.
     */
    private void updateTitle(final JSONObject profile) {
        AppCompatActivity c = (AppCompatActivity) getActivity();
        if (c == null || !isAdded()) {
            return;
        }

        final LoginManager lm = LoginManager.getInstance(c);
        if (lm.isCurrentUser(userId)) {
            userName = lm.getDisplayName();
        }
        if (userName == null || userName.length() == 0) {
            if (profile != null) {
                userName = MarketJsonParser.getDisplayNameOrFallback(profile);
            }
        }

        String title = "User Sounds";
        if (userName != null && userName.length() > 0) {
            title = userName;
        }

        ActionBar ab = c.getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
        }

        if (!profileLoaded) {
            TMAnalytics.setCurrentScreen(title);
            profileLoaded = true;
        }

    }

    private void fetchProfile(final boolean forceLatest) {
        final LoginManager manager = LoginManager.getInstance(getActivity());

        // Cache age is in seconds: 12 hours by default, 0 for a forced refresh, and 60 when the
        // profile is the logged-in user's own.
        int age = 60 * 60 * 12;         // 12 hour default time
        if (forceLatest) {
            age = 0;                    // Force download
        } else if (manager.isCurrentUser(userId)) {
            age = 60;                   // 1 minute profile caching
        }

        // The call can return profile JSON at once and also answer through the callback, so
        // applyProfile may run twice for a single fetch.
        JSONObject json = MarketClient.getInstance(getActivity()).fetchUserProfile(userId, age, new MarketClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                applyProfile(response);
            }

            @Override
            public void onError(MarketClient.ApiException error) {
                Log.e(TAG, "Error fetching user profile: " + error.getErrorMessage());
            }
        });
        applyProfile(json);
    }

    private void applyProfile(JSONObject response) {
        // When the response holds no Profile object, the stored profile, title, adapter and menu
        // all stay as they were.
        JSONObject profile = MarketJsonParser.getObjectFromJSON(response, "Profile");
        if (profile != null) {
            this.profile = profile;
            updateTitle(profile);
            PagedAdapter<JSONObject> adapter = getAdapter();
            // Only a ProfileAdapter shows the header; if the adapter is built later, setupContent
            // gives it the stored profile instead.
            if (adapter instanceof ProfileAdapter) {
                ((ProfileAdapter) adapter).setProfile(this.profile);
            }
            invalidateMenu();
        }
    }

    private boolean showSoundMenu(final View anchorView, int position) {

        final Activity activity = getActivity();
        if (activity == null || anchorView == null) {
            return false;
        }

        // A null item means no menu is shown, and returning false leaves the long press
        // unconsumed.
        final JSONObject audioItem = getItemAt(position);
        if (audioItem == null) {
            return false;
        }

        PopupMenu popupMenu = new PopupMenu(activity, anchorView, Gravity.CENTER);
        popupMenu.inflate(R.menu.menu_profile_sound_item);

        final LoginManager lm = LoginManager.getInstance(activity);
        // Change avatar is shown to any logged-in user and delete only to the owner;
        // onSoundMenuItemSelected checks again for guests and non-owners when an item is picked.
        popupMenu.getMenu().findItem(R.id.action_change_avatar).setVisible(lm.isLoggedIn());
        popupMenu.getMenu().findItem(R.id.action_delete_sound).setVisible(lm.isCurrentUser(userId));
        popupMenu.setOnMenuItemClickListener(item -> onSoundMenuItemSelected(lm, activity, audioItem, item));
        popupMenu.show();

        return true;
    }

    @Override
    public void onActionClick(JsonFeedAdapter.FeedViewHolder viewHolder, int action) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        PagedAdapter<JSONObject> adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        // toDataIndex turns the holder's adapter position into an index into the data items before
        // the lookup.
        JSONObject audioItem = adapter.getItem(toDataIndex(viewHolder.getAdapterPosition()));
        if (audioItem == null) {
            return;
        }
        if (action == R.id.item_action_share) {
            MarketUtils.shareSound(activity, audioItem);
        } else if (action == R.id.item_action_stats) {
            MarketUtils.showListenerStats(activity, audioItem);
        } else if (action == R.id.item_action_favorite) {
            MarketFlags flags = MarketFlags.getInstance(activity);
            // The returned favorite state sets the row's status icon, and only a newly set
            // favorite plays the points animation.
            boolean state = flags.toggleFavorite(1, audioItem, null);
            Drawable icon = flags.getPlainIcon(state);
            viewHolder.statusIcon.setImageDrawable(icon);
            if (state) {
                MarketUtils.showPointsAnimation(1, viewHolder.footerContainer);
            }
        } else if (action == R.id.item_action_comments) {
            MarketUtils.showSoundDetailsComment(activity, MarketJsonParser.getResolvedUid(audioItem), false, true);
        } else {
            // Open for detail
            String uid = MarketJsonParser.getResolvedUid(audioItem);
            // Any other action, including an unknown id, opens the sound's details.
            MarketUtils.showSoundDetails(getActivity(), uid, false);
        }
    }

    @Override
    public void onLoginError(int errorCode, String errorMessage) {
        // Ignored
    }

    @Override
    public void onLoginSuccess() {
        final LoginManager lm = LoginManager.getInstance(getActivity());
        // A login matters here only when it makes this profile the user's own; the profile is then
        // fetched with no cache, so the title and menu switch to owner mode.
        if (lm.isCurrentUser(userId)) {
            fetchProfile(true);
        }
    }

    @Override
    public void onLoginStatus(int status) {
        // Ignored
    }

    @Override
    protected void requestData(final int offset, int limit, final int cacheTime, final boolean show) {

        if (show) {
            showLoadingMessage("Fetching User Sounds", true);
        }

        // With no user id, the empty-state text goes straight to onCacheResult and no request is
        // made.
        if (userId == null || userId.length() <= 0) {
            onCacheResult(null, false, false, getEmptyStateText());
            return;
        }

        MarketClient client = MarketClient.getInstance(getActivity());
        // fetchUserItems can return a cached page at once and can also answer through the
        // callback; both paths end in deliverPublishedResult, and only the returned page is
        // flagged as cache.
        JSONObject result = client.fetchUserItems(userId, offset, limit, new MarketClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d(TAG, "Get published items success.");
                deliverPublishedResult(response, offset, false, null);
            }

            @Override
            public void onError(MarketClient.ApiException error) {
                Log.e(TAG, "Get published items failed with error: " + error.getErrorMessage());
                // The second entry of the returned messages becomes the empty-list text shown on
                // failure.
                String[] strs = MarketUtils.getErrorMessagesFromInfo(getContext(), error, "There was a problem fetching published sounds.");
                deliverPublishedResult(null, offset, false, strs[1]);
            }
        }, cacheTime);

        // Treat cached data the same as a network call
        deliverPublishedResult(result, offset, true, getEmptyStateText());
    }

    @Override
    protected void setupContent(View container, Bundle savedInstanceState) {
        // The fragment listens for item clicks, long clicks, row actions and segment changes; the
        // saved sort index chooses the order, and onSegmentChanged writes new choices under the
        // same key.
        ProfileAdapter adapter = new ProfileAdapter(container.getContext(), this);
        adapter.setPageSize(100);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        adapter.setHasStableIds(true);
        adapter.setAdsEnabled(true);
        adapter.setOnActionClickListener(this);
        adapter.setSegmentChangeListener(this);

        PreferenceStore prefs = PreferenceStore.defaultStore(getActivity());
        int sortType = prefs.getInt("profile_sort_type", 0);
        adapter.setSortType(sortType);

        if (profile != null) {
            adapter.setProfile(profile);
        }
        // The profile may already be here from a cached fetch in onCreate, so it is set on the
        // adapter before the adapter is installed.
        setAdapter(adapter, true);
    }

    @Override
    protected void startSwipeRefresh() {
        super.startSwipeRefresh();
        // A pull to refresh also reloads the profile with no cache, alongside whatever the base
        // class refreshes.
        fetchProfile(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 9000 reloads the profile, bypassing its cache.
        if (requestCode == 9000) {
            if (resultCode == Activity.RESULT_OK) {
                fetchProfile(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recreated by the system: the user id comes back from the arguments.
        if (userId == null && getArguments() != null) {
            userId = getArguments().getString("user_id");
        }

        // Setup the initial cache window
        setCacheAge(60 * 60 * 12);      // 12 hour cache

        // Uses the 12-hour window, or 60 seconds for the user's own profile; profile JSON returned
        // at once is stored here and later reaches the title through onViewCreated.
        fetchProfile(false);

        setHasOptionsMenu(true);

        final LoginManager lm = LoginManager.getInstance(getActivity());
        // Paired with removeListener in onDestroy, so login callbacks stop once the fragment is
        // destroyed.
        lm.addListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        final Context c = getContext();
        if (c == null) {
            return;
        }

        inflater.inflate(R.menu.menu_profile, menu);
        MenuItem myFavorites = menu.findItem(R.id.action_favorite);
        MenuItem editProfile = menu.findItem(R.id.item_action_editprofile);

        final LoginManager lm = LoginManager.getInstance(c);
        // The owner sees edit profile and no favorite item; anyone else sees the favorite item,
        // whose outline icon follows the profile's favorite state in MarketFlags.
        if (lm.isCurrentUser(userId)) {
            myFavorites.setVisible(false);
            editProfile.setVisible(true);
        } else {
            myFavorites.setVisible(true);
            editProfile.setVisible(false);

            MarketFlags flags = MarketFlags.getInstance(c);
            boolean isFavorite = flags.isFavorite(3, profile);
            myFavorites.setIcon(flags.getOutlineIcon(isFavorite));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        final LoginManager lm = LoginManager.getInstance(getActivity());
        lm.removeListener(this);
    }

    @Override
    public void onItemClicked(View view, int position) {

        // Position 0 is never passed on, so a tap on the first row does nothing.
        if (position == 0) {
            return;
        } else {
            super.onItemClicked(view, position);
        }
    }

    @Override
    public boolean onItemLongClicked(View view, int position) {
        return showSoundMenu(view, position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share) {

            shareProfile();
            return true;

        } else if (id == R.id.action_favorite) {

            MarketFlags flags = MarketFlags.getInstance(getActivity());
            // The icon is updated at once from the returned state; onFavoriteToggled then rebuilds
            // the whole menu when the toggle completes.
            boolean favorite = flags.toggleFavorite(3, profile, this::onFavoriteToggled);
            updateFavoriteIcon(item, favorite);
            return true;

        } else if (id == R.id.item_action_editprofile) {

            MarketUtils.showEditProfileFragment(this);
            return true;

        }
        return false;
    }

    @Override
    public void onSegmentChanged(View view, int index) {
        // The list reloads from offset 0, and the new index is then saved so that setupContent
        // uses it as the sort type for later adapters.
        reloadData(0);
        PreferenceStore prefs = PreferenceStore.defaultStore(getActivity());
        prefs.putInt("profile_sort_type", index);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateTitle(profile);

        // The tab asked for (ProfileActivity's tab_id): edit profile opens the account settings
        // over the profile, my sounds starts at the sounds below the header.
        Bundle args = getArguments();
        // This runs only on first creation and not on a restore, so recreating the fragment
        // neither reopens edit profile nor scrolls again.
        if (savedInstanceState == null && args != null) {
            int tabId = args.getInt("tab_id", 0);
            if (tabId == R.id.tab_edit_profile) {
                MarketUtils.showEditProfileFragment(this);
            } else if (tabId == R.id.tab_my_sounds) {
                scrollToSounds = true;
            }
        }
    }

    @Override
    protected void onCacheResult(List<JSONObject> results, boolean append, boolean cache, String emptyMessage) {
        super.onCacheResult(results, append, cache, emptyMessage);
        // The scroll waits for a result with items and a linear layout; position 1 at offset 0
        // puts the row after the first at the top, and clearing the flag keeps later pages from
        // scrolling.
        if (scrollToSounds && results != null && !results.isEmpty() && getLayoutManager() instanceof LinearLayoutManager) {
            scrollToSounds = false;
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(1, 0);
        }
    }

    /**
     * Changing the id affects later loads only; onCreate reads the arguments only while this field
     * is still null.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

}
