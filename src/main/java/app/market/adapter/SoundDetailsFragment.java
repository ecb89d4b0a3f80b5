/*
 * Shows one marketplace sound with its threaded comments in a list, and lets the user preview,
 * download, heart, share and comment on it. onViewCreated reads the sound id from the arguments,
 * builds the adapter and starts loading the sound, its comments and its flags; cached responses
 * are applied at once, and server responses arrive later through callbacks. The shared fields
 * sound, comments, replyId and replyName feed both the adapter and the comment box. Transfer,
 * preview and flag events arrive only between onStart and onStop, which register and remove this
 * fragment as a listener, and onStop also saves or clears the per-sound comment draft.
 */
package app.market.adapter;

import com.zenvira.whitenoise.market.R;
import app.market.SoundListStore;

import app.marketdata.PreviewManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.LoadingView;
import com.zenvira.library.views.MaxLengthTextWatcher;
import com.zenvira.library.views.TMEditText;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.MarketClient;
import com.zenvira.whitenoise.market.WebClient.MarketFlags;
import com.zenvira.whitenoise.market.WebClient.TransferManager;

import app.market.MarketUtils;
import app.market.LoginFeedback;
import app.marketdata.MarketJsonParser;
import app.datacollection.MarketCoreActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for five interfaces: download and preview transfers, preview playback, flag
 * updates, and the adapter's header, click and option callbacks. Every event is routed back into
 * the adapter's download state, icon mode or item list.
 */
public class SoundDetailsFragment extends ListFragment implements
        TransferManager.TransferListener,
        PreviewManager.PreviewListener,
        SoundDetailsAdapter.ActionListener,
        SoundDetailsAdapter.SoundClickListener,
        SoundDetailsAdapter.OptionListener,
        MarketFlags.FlagListener {

    private static final String TAG = "SoundDetailsFragment";

    /**
     * Both keys are written by newInstance and read once in onViewCreated, where a true
     * force-refresh value sets the cache age to zero.
     */
    private static final String ARG_SOUND_ID = "soundId";
    private static final String ARG_FORCE_REFRESH = "forceRefresh";

    /**
     * These keys are read only in onStart. The presence of ARG_START_COMMENT alone triggers
     * focusing the comment box, and the reply id and name are applied only when both are
     * non-empty.
     */
    private static final String ARG_START_COMMENT = "startComment";
    private static final String ARG_REPLY_ID = "replyId";
    private static final String ARG_REPLY_NAME = "replyName";

    /**
     * Holds the Action constant to report after a login finishes; 0 means no action is pending,
     * and onActivityResult resets it to 0 once it has been reported.
     */
    private int pendingAction = 0;
    /**
     * Stays true from a shown login screen until onActivityResult sees request code 10, so
     * repeated taps cannot open a second login screen.
     */
    private boolean loginPending = false;

    /**
     * Blocks overlapping loadSoundInfo calls. Both the success and the error callbacks clear it,
     * and so does the cache path.
     */
    private boolean loadingSoundInfo = false;

    // HTTP API Response Objects
    private String soundId;
    /**
     * Stays null until applySoundResult accepts a result that has a slug. Menu building, download
     * handling and the draft keys all read this field.
     */
    private JSONObject sound;
    /**
     * Holds the threaded list that is currently shown. It is replaced on every load and appended
     * to in place after a successful post.
     */
    private ArrayList<JSONObject> comments = new ArrayList<>();

    // List View and Adapter
    private SoundDetailsAdapter commentAdapter;

    // Comments
    private String replyId = "";
    private String replyName = "";
    /**
     * Counts key releases of backspace or back on an empty comment field while a reply is active.
     * It is reset to 0 each time a reply target is shown.
     */
    private int backspaceCount = 0;
    private TextWatcher commentWatcher;

    // UI
    private SwipeRefreshLayout refreshLayout;

    /**
     * Takes only the first element of the response's results array, and silently ignores an empty
     * array or an item with no slug. The current sound and header are therefore kept when a
     * response is unusable.
     */
    private void applySoundResult(JSONObject obj) {
        JSONArray array = MarketJsonParser.getJSONArrayFromResults(obj);
        if (array == null || array.length() == 0) {
            return;
        }
        JSONObject item = MarketJsonParser.getJSONObjectFromArray(array, 0);
        if (!MarketJsonParser.hasSlug(item)) {
            return;
        }

        // Stored before the UI updates below, because updateDownloadButton and the menu rebuild
        // both read this field.
        sound = item;

        if (commentAdapter != null) {
            commentAdapter.setHeaderItem(sound);
        }

        Activity context = getActivity();
        if (context != null) {
            String title = MarketJsonParser.getLabelOrSoundLabel(sound);
            String screen = "Sound Detail";
            // For a label "Rain", the activity title becomes "Rain" and the analytics screen
            // becomes "Sound Rain". With no label, both fall back to "Sound Detail".
            if (title != null && title.length() != 0) {
                screen = "Sound " + title;
            } else {
                title = "Sound Detail";
            }
            context.setTitle(title);
            TMAnalytics.setCurrentScreen(screen);
        }

        updateDownloadButton();
        refreshOptionsMenu();
    }

    private boolean onCommentKey(TMEditText view, View v, int keyCode, KeyEvent event) {
        // Clears the reply at-mention after a second backspace on an empty field.
        boolean undo = keyCode == KeyEvent.KEYCODE_DEL
                || keyCode == KeyEvent.KEYCODE_BACK;
        boolean inReply = replyId != null && replyId.length() > 0;
        int action = event.getAction();
        // Only ACTION_UP is counted, so a single press, which also sends a down event, adds one.
        // With the field still empty, the second release clears the reply and the key is consumed
        // by returning true.
        if (inReply && view.length() == 0 && undo && action == KeyEvent.ACTION_UP) {
            backspaceCount++;
            if (backspaceCount >= 2) {
                Utils.showShortToast(getActivity(), getString(R.string.message_reply_backspace));
                clearReplyState();
                return true;
            }
        }
        return false;
    }

    /**
     * Only the IME send action posts the comment. Other editor actions return false so the default
     * handling runs.
     */
    private boolean onCommentEditorAction(TMEditText view, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            postComment(view);
            return true;
        }
        return false;
    }

    /**
     * Losing focus hides the keyboard and shows the activity's player bar again; gaining focus
     * shows the keyboard and hides the bar. Both branches change the bar only when
     * isPlaybackAllowed returns true.
     */
    private void onCommentFocusChanged(TMEditText view, View v, boolean hasFocus) {
        Activity parent = getActivity();
        if (parent == null) {
            return;
        }

        if (!hasFocus) {
            clearCommentFocus();
            MarketUtils.hideKeyboard(view);
            boolean allowShowPlayer = isPlaybackAllowed();
            if (allowShowPlayer) {
                showPlayerBar();
            }
        } else {
            MarketUtils.showKeyboard(view);
            boolean allowShowPlayer = isPlaybackAllowed();
            if (allowShowPlayer) {
                hidePlayerBar();
            }
        }
    }

    /**
     * Called when the IME is dismissed with back. The view is made focusable again before focus is
     * moved off the comment field.
     */
    private void onCommentImeBack(TMEditText view, String text) {
        Log.d(TAG, "IME dismissed with back button.");
        view.setFocusable(true);
        clearCommentFocus();
    }

    /**
     * A maxAge of 0 makes both loads re-validate with the server. The spinner is stopped by
     * loadSoundInfo's callbacks or by its cache path.
     */
    private void onSwipeRefresh() {
        Log.d(TAG, "Refreshing sound details from swipe to refresh.");
        refreshLayout.setRefreshing(true);

        loadComments(0);
        loadSoundInfo(0);
        syncSoundFlags();
    }

    /**
     * Filter which strips out newline characters.
     */
    private static CharSequence stripNewlines(CharSequence source, int start, int end,
                                              Spanned dest, int dstart, int dend) {
        // Returning null tells the InputFilter to keep the input unchanged. Otherwise a
        // replacement with the newlines removed is returned, so pasting "a\nb" inserts "ab".
        if (source != null) {
            String s = source.toString();
            if (s.contains("\n")) {
                return s.replaceAll("\n", "");
            }
        }
        return null;
    }

    /**
     * TextWatcher which gives user notice when entering more than max allowed characters.
     */
    private class CommentTextWatcher extends MaxLengthTextWatcher {

        /**
         * Stops a second dialog from stacking while the first is still open; it is cleared only
         * when OK is pressed.
         */
        private boolean warningShown = false;

        public CommentTextWatcher(int maxLength, EditText editText, TextView counter) {
            super(maxLength, editText, counter);
        }

        private void onWarningDismissed(DialogInterface dialog, int which) {
            warningShown = false;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = trimCommentText(s.toString());
            // The check runs on the trimmed text without the reply prefix, so the "@name " at the
            // start does not count toward the 500-character limit that postComment also enforces.
            if (!warningShown && length(text) > 500) {
                warningShown = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle("Oops!");
                builder.setMessage("Tell us a little less detail in your comment.");
                builder.setPositiveButton(R.string.dialog_ok, (dialog, which)
                        -> onWarningDismissed(dialog, which));
                builder.create().show();
            }
            // The base watcher still runs after the warning, whether or not a dialog was shown.
            super.afterTextChanged(s);
        }
    }

    /**
     * Stops sound sample playback.
     */
    private void stopSamplePlayback() {
        // Any failure while fading out is logged rather than thrown, so onPause and playSample can
        // call this without their own handling.
        try {
            Context context = getActivity();
            PreviewManager manager = PreviewManager.getInstance(context);
            manager.fadeOutPreview();
            if (commentAdapter != null) {
                commentAdapter.setIconMode(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop sample playback: " + e.getMessage());
        }
    }

    /**
     * Starts sound sample playback.
     */
    private void playSample(File audioFile) {
        try {
            // The online check runs even for a file that is already local. When offline, a toast
            // is shown and nothing plays.
            if (!MarketUtils.isOnline()) {
                Toast.makeText(getActivity(), "No connection. Please try again later.",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Any running preview is faded out first, so only one sample plays at a time.
            stopSamplePlayback();

            // Setup the sound
            String path = audioFile.getAbsolutePath();
            Log.d(TAG, "Attempting to play file: " + path
                    + " exists: " + audioFile.exists()
                    + " readable: " + audioFile.canRead());

            PreviewManager manager = PreviewManager.getInstance(getActivity());
            manager.playPreview(path);

        } catch (Exception e) {
            Log.e(TAG, "Failed to start media player: " + e.getMessage());
            Utils.showAlert(getActivity(), "Oops!", "Failed to start the sample.\n(" + e.getMessage() + ")");
        }
    }

    /**
     * Attempt to restore a previously saved draft comment + reply state.
     */
    private void restoreDraft() {

        // Attempt to restore a previously saved message.
        PreferenceStore settings = PreferenceStore.defaultStore(getActivity());

        // The saved message goes through trimCommentText using the replyName held before the saved
        // reply name is read below.
        String msg = trimCommentText(settings.getString(commentMessageKey(), ""));

        replyId = settings.getString(replyIdKey(), "");
        replyName = settings.getString(replyNameKey(), "");
        showReplyDraft(replyId, replyName, msg);
    }

    /**
     * Saves the current comment.
     */
    private void saveDraft() {
        String msg = trimCommentText(getCommentText());
        // Only non-empty text is saved. onStop clears the stored entries instead when the box is
        // empty.
        if (msg.length() > 0) {
            SharedPreferences.Editor settings = PreferenceStore.defaultStore(getContext()).edit();
            settings.putString(commentMessageKey(), msg);
            settings.putString(replyIdKey(), replyId);
            settings.putString(replyNameKey(), replyName);
            settings.apply();
        }
    }

    /**
     * Loads the comments for the current sound. If the comments are cached
     * and not stale, then they will be returned immediately, otherwise the web server
     * will be queried for updated comments.
     *
     * @param maxAge Cache Control flag. Defaults to 24 hours or set to 0 to immediately re-validate.
     */
    private void loadComments(int maxAge) {

        // Without a sound id there is nothing to request, and the current comments stay as they
        // are.
        if (soundId == null) {
            return;
        }

        MarketClient client = MarketClient.getInstance(getActivity());
        // The returned object is a cached response, which is applied immediately below. The
        // callback handles the server's answer, and errors there are only logged.
        JSONObject fromCache = client.fetchSoundComments(soundId, new MarketClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                setCommentsFromJson(json);
            }

            @Override
            public void onError(MarketClient.ApiException e) {
                Log.e(TAG, "Failed to refresh comments: " + e.getErrorMessage());
            }
        }, maxAge);

        if (fromCache != null) {
            setCommentsFromJson(fromCache);
        }
    }

    /**
     * Scrolls the list view so the item at the given position is visible.
     *
     * @param position The index of the item in the list.
     */
    private void scrollToPosition(int position) {
        // Without a view (a reply that arrives after the screen closed) there is no list to scroll.
        ListView list = getView() != null ? getListView() : null;
        if (list == null) {
            return;
        }
        list.smoothScrollToPositionFromTop(position, 0);
    }

    /**
     * Scrolls the ListView so the most recent comment is visible at the top of the visible bounds.
     */
    private void scrollToLatestComment() {
        // The first comment sits right after the adapter's header rows. Because threadComments
        // sorts newest first, that row is the latest top-level comment.
        if (commentAdapter != null && commentAdapter.getItemCount() > 0) {
            scrollToPosition(commentAdapter.getHeaderCount());
        }
    }

    /**
     * Checks whether the user can heart: the device must be online and the user logged in.
     */
    private boolean canHeart() {
        // The offline alert comes before the login check, so a logged-out user who is also offline
        // sees the alert and no login screen.
        if (!MarketUtils.isOnline()) {
            Utils.showAlert(getActivity(), "Oops!", "Make sure the device is online and then try again.");
            return false;
        }

        LoginManager login = LoginManager.getInstance(getActivity());
        if (!login.isServerSession()) {
            Log.d(TAG, "Can't heart while logged out. Starting login flow.");
            // Passing false means the login screen does not allow a guest login for hearting.
            requireLogin(Action.ACTION_HEART, false);
            return false;
        }
        return true;
    }

    /**
     * Updates the download button state for the current sound.
     */
    private void updateDownloadButton() {
        if (this.commentAdapter == null) {
            return;
        }

        // State 2 is the downloaded state that onCompleted also sets. State 0 is the state onError
        // sets for a failed sound download.
        if (SoundListStore.hasSoundFile(sound) && SoundListStore.isDownloaded(sound)) {
            this.commentAdapter.setDownloadState(2);
        } else {
            this.commentAdapter.setDownloadState(0);
        }
    }

    /**
     * Checks if we need to remove a downloaded sound before attempting a new download.
     *
     * @param sound The sound element to check.
     */
    private void removeConflictingDownload(JSONObject sound) {
        // Downloads are compared by file name, ignoring case. Only the first stored download that
        // shares the file name but has a different uid is removed from the list and deleted; one
        // with the same uid is left alone.
        String newFileName = MarketJsonParser.getFile(sound);
        String newId = MarketJsonParser.getResolvedUid(sound);

        List<JSONObject> queue = SoundListStore.getSuccessfulDownloads();
        for (int i = 0; i < queue.size(); i++) {
            JSONObject existing = queue.get(i);
            String existingFileName = MarketJsonParser.getFile(existing);
            String existingId = MarketJsonParser.getResolvedUid(existing);

            if (newFileName.equalsIgnoreCase(existingFileName)) {
                if (!newId.equalsIgnoreCase(existingId)) {
                    Log.d(TAG, "Removing existing download with same filename, but different uid.");
                    SoundListStore.removeSuccessfulDownload(existing);
                    SoundListStore.deleteSoundFile(existing);
                    return;
                }
            }
        }
    }

    /**
     * A transfer belongs to this screen when its URL matches the sound's full URL or its preview
     * URL, ignoring case. Returns false until a sound has loaded.
     */
    private boolean isCurrentSound(TransferManager.TransferTask task) {
        if (sound == null) {
            return false;
        }

        String url = MarketJsonParser.getWhiteNoiseUrl(sound);
        String previewUrl = MarketJsonParser.getPreviewUrl(sound);
        return url.equalsIgnoreCase(task.getUrl()) || previewUrl.equalsIgnoreCase(task.getUrl());
    }


    @Override
    public void onProgress(TransferManager.TransferTask task, float progress) {
        // Only transfers tagged "sound" drive the progress bar; preview transfers are ignored
        // here.
        if (isCurrentSound(task)) {
            if (task.getStatusMessage().equalsIgnoreCase("sound")) {
                // Progress is scaled to a percentage and truncated by the int cast, so 0.425
                // becomes 42.
                float percent = progress * 100.0f;
                if (commentAdapter != null) {
                    commentAdapter.setDownloadProgress((int)percent);
                }
            }
        }
    }

    @Override
    public void onStarted(TransferManager.TransferTask task) {
        // A starting preview sets icon mode 1, and a starting full download sets download state 1.
        if (isCurrentSound(task)) {
            if (task.getStatusMessage().equalsIgnoreCase("preview")) {
                if (commentAdapter != null) {
                    commentAdapter.setIconMode(1);
                }
            } else if (task.getStatusMessage().equalsIgnoreCase("sound")) {
                if (commentAdapter != null) {
                    commentAdapter.setDownloadState(1);
                }
            }
        }
    }

    @Override
    public void onCompleted(TransferManager.TransferTask task) {
        if (isCurrentSound(task)) {
            String path = task.getFilePath();
            File file = new File(path);
            // A finished preview is played right away. This is how onPlayClick's preview reaches
            // playback when it was not already cached.
            if (task.getStatusMessage().equalsIgnoreCase("preview")) {
                playSample(file);
            } else if (task.getStatusMessage().equalsIgnoreCase("sound")) {
                if (commentAdapter != null) {
                    commentAdapter.setDownloadState(2);
                }

                // The menu is rebuilt so the download item is replaced by the remove-download
                // menu.
                refreshOptionsMenu();
            }
        }
    }

    @Override
    public void onError(TransferManager.TransferTask task, TransferManager.TransferResult result) {
        // A failed preview resets the icon and shows one of two alerts, chosen by whether the
        // device is online now. A failed sound download only resets the button to state 0.
        if (isCurrentSound(task)) {
            if (task.getStatusMessage().equalsIgnoreCase("preview")) {
                Log.d(TAG, "Preview failed with error: " + result.message);
                stopSamplePlayback();
                if (commentAdapter != null) {
                    commentAdapter.setIconMode(0);
                }
                if (MarketUtils.isOnline()) {
                    Utils.showAlert(getActivity(), "Oops!", "Error Downloading Sample, Please Try Again Later");
                } else {
                    Utils.showAlert(getActivity(), "Oops!", "Unable to play audio sample, please make sure device is online.");
                }
            } else if (task.getStatusMessage().equalsIgnoreCase("sound")) {
                if (commentAdapter != null) {
                    commentAdapter.setDownloadState(0);
                }
            }
        }
    }

    /**
     * Icon mode 2 marks a playing preview; onPreviewStopped returns the icon to mode 0.
     */
    @Override
    public void onPreviewStarted() {
        if (commentAdapter != null) {
            commentAdapter.setIconMode(2);
        }
    }

    @Override
    public void onPreviewStopped(boolean success) {
        if (commentAdapter != null) {
            commentAdapter.setIconMode(0);
        }
    }

    private String trimCommentText(String value) {
        if (value == null) {
            return "";
        }

        String result = value.trim();
        if (replyName != null && replyName.length() > 0) {
            if (value.startsWith(replyName)) {
                result = value.replace(replyName, "");
            }
        }
        return result;
    }

    /**
     * Gets the existing comment message from the UI.
     *
     * @return The existing comment message in the UI.
     */
    private String getCommentText() {
        // Returns "" when there is no view or no field, so callers can treat a missing view as
        // empty text.
        View v = getView();
        if (v == null) {
            return "";
        }

        EditText editText = v.findViewById(R.id.sound_comment_edittext);
        if (editText == null) {
            return "";
        }
        return editText.getText().toString();
    }

    /**
     * Each draft entry is keyed by the sound's resolved uid, for example "comment.msg." followed
     * by the uid, so every sound keeps its own draft and reply target.
     */
    private String commentMessageKey() {
        return "comment.msg." + MarketJsonParser.getResolvedUid(this.sound);
    }

    private String replyNameKey() {
        return "comment.reply.name." + MarketJsonParser.getResolvedUid(this.sound);
    }

    private String replyIdKey() {
        return "comment.reply." + MarketJsonParser.getResolvedUid(this.sound);
    }

    /**
     * Does nothing without a reply id. The text argument must not be null because its length is
     * read below.
     */
    private void showReplyDraft(String id, String name, String text) {
        if (id == null || id.length() == 0) {
            return;
        }

        View v = getView();
        if (v == null) {
            return;
        }

        TextView replyTextView = v.findViewById(R.id.sound_replying_to);
        if (name != null && name.length() > 0) {
            // An "@" is added only when the name does not already start with one, so "sam" shows
            // as "@sam" and "@sam " stays as it is.
            String at = "@";
            if (name.startsWith(at)) {
                at = "";
            }
            at += name;
            replyTextView.setText(at);
            replyTextView.setVisibility(View.VISIBLE);
            backspaceCount = 0;
        } else {
            replyTextView.setVisibility(View.GONE);
            replyTextView.setText("");
        }

        EditText editText = v.findViewById(R.id.sound_comment_edittext);
        // The field is replaced with the given text, and the cursor is placed at its end when
        // there is any.
        editText.setText(text);
        if (text.length() > 0) {
            editText.setSelection(text.length());
        }
    }

    /**
     * A null response keeps the current comments. Otherwise the list is rebuilt entirely from the
     * response, then sorted and threaded before being handed to the adapter.
     */
    private void setCommentsFromJson(JSONObject json) {
        if (json == null) {
            return;
        }

        JSONArray array = MarketJsonParser.getJSONArrayFromResults(json);
        comments = parseComments(array);
        comments = threadComments(comments);

        if (commentAdapter != null) {
            commentAdapter.setItems(comments);
        }
    }

    /**
     * Entries that cannot be read as objects are skipped, so the result may be shorter than the
     * array.
     */
    private ArrayList<JSONObject> parseComments(JSONArray array) {
        if (array == null) {
            return new ArrayList<>();
        }

        ArrayList<JSONObject> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = MarketJsonParser.getObjectFromArray(array, i);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list;
    }

    /**
     * Helper to parse a date string.
     *
     * @param date    The date string.
     * @param pattern The date string pattern. Example: "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
     * @return Returns the date object for the parsed date string, or null if failed.
     */
    private Date parseDate(String date, String pattern) {
        try {
            // A new formatter is built for each call because SimpleDateFormat keeps mutable parse
            // state. Locale.US keeps parsing independent of the device locale. SimpleDateFormat
            // reads every fraction digit as milliseconds, so a six-digit fraction (microseconds)
            // is cut to its first three digits.
            DateFormat format = new SimpleDateFormat(pattern, Locale.US);
            return format.parse(date.replaceFirst("(\\.\\d{3})\\d+", "$1"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compare the dates of two comment objects, newest first.
     *
     * @param a The first comment object.
     * @param b The second comment object.
     * @return A negative value if a is newer than b, a positive value if a is older,
     * or 0 if equal or either date cannot be parsed.
     */
    private int compareCommentDates(JSONObject a, JSONObject b) {

        String date1String = MarketJsonParser.getPostedAt(a);
        String date2String = MarketJsonParser.getPostedAt(b);

        // The pattern with a fraction is tried first, then the one without a fraction part.
        // Both dates go through the same patterns and the same default time zone, so their
        // relative order holds.
        Date date1 = parseDate(date1String, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        if (date1 == null) {
            date1 = parseDate(date1String, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        }

        Date date2 = parseDate(date2String, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        if (date2 == null) {
            date2 = parseDate(date2String, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        }

        if (date1 == null || date2 == null) {
            return 0;
        }

        // Comparing date2 to date1 reverses the natural order, so a comment from 10:05 is placed
        // before one from 09:00.
        return date2.compareTo(date1);
    }

    /**
     * Sorts and threads comments by parent/child relationships and returns
     * a nested comment array.
     *
     * @param comments The comments to thread.
     * @return The same comments passed in, but nested by replies.
     */
    private ArrayList<JSONObject> threadComments(List<JSONObject> comments) {
        // Sorts the caller's list in place, newest first, before it is split.
        Collections.sort(comments, (a, b) -> compareCommentDates(a, b));

        ArrayList<JSONObject> nested = new ArrayList<>(comments.size());
        ArrayList<JSONObject> replies = new ArrayList<>(comments.size());

        // A comment with a non-empty reply uid is a reply. All other comments are top-level and
        // keep their newest-first order in nested.
        for (JSONObject c : comments) {
            String replyId = MarketJsonParser.getReplyUid(c);
            if (replyId != null && replyId.length() > 0) {
                replies.add(c);
            } else {
                nested.add(c);
            }
        }

        // Replies are walked from the end, oldest first, and each is inserted right after its
        // parent. With replies R3 (newest), R2 and R1 to parent P, the result is P, R3, R2, R1. A
        // reply to a reply can find its parent because earlier insertions are searched as well.
        ListIterator<JSONObject> iterator = replies.listIterator(replies.size());
        while (iterator.hasPrevious()) {
            JSONObject reply = iterator.previous();
            String targetId = MarketJsonParser.getReplyUid(reply);
            boolean found = false;
            for (int i = 0; i < nested.size(); i++) {
                JSONObject c = nested.get(i);
                String cId = MarketJsonParser.getCommentUid(c);
                if (cId.equalsIgnoreCase(targetId)) {
                    found = true;
                    nested.add(i + 1, reply);
                    break;
                }
            }

            // A reply whose parent is not present is left out of the returned list and only
            // logged.
            if (!found) {
                String uid = MarketJsonParser.getCommentUid(reply);
                String message = MarketJsonParser.getMessage(reply);
                Log.w(TAG, "Failed to find parent: " + targetId + " for comment message: " + uid + "(" + message + ")");
            }
        }
        return nested;
    }

    /**
     * Updates the options menu so that it reflects the current sound state.
     */
    private void refreshOptionsMenu() {
        // Invalidating the menu makes the framework call onCreateOptionsMenu again, which picks
        // the menu for the current download state.
        FragmentActivity context = getActivity();
        if (context != null) {
            context.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.sound_detail_fragment, container, false);

        // Swipe to refresh setup
        refreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        MarketUtils.applySwipeColors(refreshLayout);
        refreshLayout.setOnRefreshListener(this::onSwipeRefresh);

        TextView replying = v.findViewById(R.id.sound_replying_to);
        // The reply hint starts hidden and empty. restoreDraft or onStart shows it again when a
        // reply is active.
        replying.setVisibility(View.GONE);
        replying.setText("");

        // Comment Edit Text UI

        final TMEditText editText = v.findViewById(R.id.sound_comment_edittext);
        // The filter removes newlines as text is typed or pasted, so a comment stays on one line.
        editText.setFilters(new InputFilter[] { (s, start, end, dest, dstart, dend)
                -> stripNewlines(s, start, end, dest, dstart, dend)});
        editText.setOnKeyListener((view, keyCode, event) -> onCommentKey(editText, view, keyCode, event));
        // The limit of 500 matches the upper bound postComment checks. Passing null means no
        // character counter view is attached.
        commentWatcher = new CommentTextWatcher(500, editText, null);
        editText.addTextChangedListener(commentWatcher);
        editText.setOnFocusChangeListener((view, hasFocus) -> onCommentFocusChanged(editText, view, hasFocus));
        editText.setOnEditorActionListener(
                (view, actionId, event) -> onCommentEditorAction(editText, view, actionId, event));
        // IME_ACTION_NONE sets the editor's IME option; onCommentEditorAction still posts only on
        // IME_ACTION_SEND.
        editText.setImeOptions(EditorInfo.IME_ACTION_NONE);
        editText.setOnEditTextImeBackListener((view, text)
                -> onCommentImeBack(view, text));

        clearCommentFocus();

        // Hook up Comment POST button
        Button postButton = v.findViewById(R.id.send_comment_button);
        // The button and the IME send action both go through postComment.
        postButton.setOnClickListener(this::postComment);

        return v;
    }

    /**
     * Focus is first handed to the surrounding layout, so clearing the field's focus does not move
     * it straight back to the field. Returns early when there is no view yet.
     */
    private void clearCommentFocus() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        ViewGroup focusLayout = rootView.findViewById(R.id.sound_focus_layout);
        if (focusLayout != null) {
            focusLayout.requestFocus();
        }

        EditText editText = rootView.findViewById(R.id.sound_comment_edittext);
        if (editText != null) {
            editText.clearFocus();
        }
    }

    /**
     * Shows the comments loading view.
     *
     * @param text The message to display.
     * @param show If true, shows an indeterminate progress animation.
     */
    private void showLoadingView(String text, boolean show) {
        // Hides the content layout while the loading view is shown. hideLoadingView reverses both
        // changes.
        View v = getView();
        if (v == null) {
            return;
        }

        LoadingView loadingView = v.findViewById(R.id.loading_view);
        loadingView.setText(text);
        loadingView.show();
        if (show) {
            loadingView.startAnimating();
        } else {
            loadingView.stopAnimating();
        }

        ViewGroup contentLayout = v.findViewById(R.id.sound_content_layout);
        contentLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the comments loading view.
     */
    private void hideLoadingView() {
        View v = getView();
        if (v == null) {
            return;
        }

        LoadingView loadingView = v.findViewById(R.id.loading_view);
        loadingView.setText("");
        loadingView.hide();
        loadingView.stopAnimating();

        ViewGroup contentLayout = v.findViewById(R.id.sound_content_layout);
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the player bar.
     */
    private void showPlayerBar() {
        // The player bar belongs to the activity's layout, not this fragment's, so it is looked up
        // through the activity. The bar is skipped when that layout has none.
        Activity context = getActivity();
        if (context == null) {
            return;
        }

        ViewGroup bar = context.findViewById(R.id.media_player_layout);
        if (bar != null) {
            bar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the player bar.
     */
    private void hidePlayerBar() {
        Activity context = getActivity();
        if (context == null) {
            return;
        }

        ViewGroup bar = context.findViewById(R.id.media_player_layout);
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * Checks whether the hosting activity shows a banner ad.
     *
     * @return Returns true if the hosting activity is a MarketCoreActivity that
     * should show a banner ad, otherwise false.
     */
    private boolean isPlaybackAllowed() {
        // Returns the host's banner-ad answer only when the host is a MarketCoreActivity, and
        // false for any other host or when detached.
        FragmentActivity context = getActivity();
        if (context != null && context instanceof MarketCoreActivity) {
            MarketCoreActivity mainActivity = (MarketCoreActivity)context;
            return mainActivity.shouldShowBannerAd();
        }

        return false;
    }

    /**
     * Loads the information about the given sound.
     *
     * @param maxAge If zero, then information will always be re-validated with the server. If greater
     *               than zero, then it will be used as the cache controller max age for the request.
     */
    private void loadSoundInfo(int maxAge) {

        // A load already in flight makes this call a no-op. Swipe-to-refresh still clears its
        // spinner through the running request's callbacks.
        if (this.loadingSoundInfo) {
            return;
        }

        if (soundId == null || soundId.length() <= 0) {
            return;
        }

        // The flag is set before the request so that a re-entrant call made during fetchSound is
        // blocked.
        this.loadingSoundInfo = true;
        MarketClient client = MarketClient.getInstance(getActivity());
        JSONObject fromCache = client.fetchSound(this.soundId, new MarketClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                Log.d(TAG, "Successfully refreshed sound info.");
                applySoundResult(json);
                loadingSoundInfo = false;

                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }

                hideLoadingView();
            }

            @Override
            public void onError(MarketClient.ApiException e) {
                Log.e(TAG, "Failed to retrieve sound info: " + e.getErrorMessage());
                loadingSoundInfo = false;
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }

                // The error screen replaces the content only when no sound has been shown yet; a
                // failed refresh keeps the sound already on screen. The "sound_unavailable" code
                // gets its own message.
                if (sound == null) {
                    if (e.getErrorMessage().equalsIgnoreCase("sound_unavailable")) {
                        showLoadingView("The requested sound is not available.",
                                false);
                    } else {
                        showLoadingView("There was a problem fetching sound details.", false);
                    }
                }
            }
        }, maxAge);

        // A cached response is shown right away and unlocks further loads; the loading view and
        // spinner are cleared just as on success.
        if (fromCache != null) {
            this.loadingSoundInfo = false;
            applySoundResult(fromCache);
            hideLoadingView();
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is cleared first so that a rebuild after invalidation does not stack items from
        // an earlier build.
        menu.clear();

        if (sound == null) {
            return;
        }

        // A sound with a download URL that is not yet on disk gets the download menu, and one
        // already downloaded gets the remove menu. With no download URL, the standard menu is used
        // whatever the file state.
        boolean hasFile = SoundListStore.hasSoundFile(sound);
        boolean downloaded = hasFile && SoundListStore.isDownloaded(sound);

        String url = MarketJsonParser.getWhiteNoiseUrl(sound);
        boolean canDownload = (url != null && url.length() > 0);

        if (!downloaded && canDownload) {
            inflater.inflate(R.menu.menu_sound_detail, menu);
        } else if (canDownload) {
            inflater.inflate(R.menu.menu_remove_sound_download, menu);
        } else {
            inflater.inflate(R.menu.menu_standard, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both items route to onDownloadClick, which plays the sound when it is already
        // downloaded.
        if (id == R.id.action_download || id == R.id.action_add_to_favorites) {
            onDownloadClick(getView());
            return true;
        } else if (id == R.id.action_share_sound) {
            MarketUtils.shareSound(getActivity(), sound);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        // Stops preview playback whenever the screen leaves the foreground.
        super.onPause();
        stopSamplePlayback();
    }

    @Override
    public void onURLClicked(String text, String url) {
        handleLink(url);
    }

    @Override
    public void onTagClick(String tagName) {
        FragmentActivity context = getActivity();
        // A tag is sent as a broadcast and the app returns home.
        if (tagName == null || context == null) {
            return;
        }
        MarketUtils.sendTagBroadcast(context, tagName);
        MarketUtils.goHome(context);
    }

    @Override
    public void onLocationClick(PointF coords) {
        FragmentActivity context = getActivity();
        if (coords == null || context == null) {
            return;
        }
        // A coordinate of exactly 0 on either axis is rejected as invalid, so a point on the
        // equator or on the prime meridian is also refused.
        if (coords.x == 0 || coords.y == 0) {
            Log.e(TAG, "Clicked location with invalid coordinates!");
            return;
        }

        MarketUtils.sendLocationBroadcast(context, coords.x, coords.y);
        MarketUtils.goHome(context);
    }

    private void handleLink(String url) {
        if (url == null || url.length() == 0) {
            return;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            return;
        }

        String[] parts = MarketUtils.parseUriSegments(uri);
        // A link whose first path segment is "tag" is treated as a tag click on the second
        // segment. Other links are offered to the app's intent handling first, and they open
        // externally only when that returns false.
        if (parts[0].equalsIgnoreCase("tag")) {
            onTagClick(parts[1]);
        } else {
            if (!MarketUtils.handleIntentUri(getActivity(), url, null)) {
                Utils.openURL(getActivity(), url);
            }
        }
    }

    @Override
    public void onCommentsClick(View v) {
        // Tapping the comment count scrolls to the newest comment.
        scrollToLatestComment();
    }

    @Override
    public void onMinutesClick(View v) {
        MarketUtils.showListenerStats(getActivity(), sound);
    }

    @Override
    public void onLinkClick(View view, String url, String text) {
        handleLink(url);
    }

    @Override
    public void onPlayClick(View v) {
        // The play button toggles: while a preview plays it stops, otherwise it fetches the
        // preview.
        if (isSamplePlaying()) {
            stopSamplePlayback();
        } else {
            String previewUrl = MarketJsonParser.getPreviewUrl(sound);
            MarketClient client = MarketClient.getInstance(getActivity());
            // A non-null file is a cached preview and plays at once. With null, playback waits for
            // onCompleted to receive a finished "preview" transfer for this sound.
            File localCacheFile = client.downloadAudio(previewUrl, "preview", -1);
            if (localCacheFile != null) {
                playSample(localCacheFile);
            }
        }
    }

    @Override
    public void onHeartComment(View v, String soundUid, String commentUid) {
        // Only an ImageView can be updated with the toggled icon, so other views are ignored.
        if (v == null || !(v instanceof ImageView)) {
            return;
        }

        if (canHeart() == false) {
            return;
        }

        ImageView icon = (ImageView)v;
        // The flag is keyed per comment as "soundUid/commentUid". The value read back after
        // toggling is what gets posted to the server.
        String flagName = String.format("%s/%s", soundUid, commentUid);
        MarketFlags flags = MarketFlags.getInstance(getActivity());
        Drawable drawable = flags.toggleIcon(flagName);
        icon.setImageDrawable(drawable);

        boolean favorited = flags.getFlag(flagName);
        flags.postServerFlag(flagName, favorited);

        // The points animation is shown only when the comment becomes hearted, not when the heart
        // is removed.
        if (favorited) {
            MarketUtils.showPointsAnimation(1, v);
        }
    }

    @Override
    public void onFlagsFetched(String flagName, JSONObject json) {
        // Fetched or applied flags can change heart icons in any row, so the whole list is
        // redrawn.
        if (this.commentAdapter != null) {
            this.commentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFlagsApplied(String flagName, JSONObject json) {
        if (this.commentAdapter != null) {
            this.commentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // These three registrations are paired with the removals in onStop, so events reach this
        // fragment only while it is started.
        MarketFlags flags = MarketFlags.getInstance(getActivity());
        flags.addListener(this);

        TransferManager transfer = TransferManager.getInstance(getActivity());
        transfer.addListener(this);

        PreviewManager preview = PreviewManager.getInstance(getActivity());
        preview.addListener(this);

        // The draft is restored before the arguments are read, so a reply passed in the arguments
        // overrides a restored reply.
        restoreDraft();
        refreshOptionsMenu();

        // Options from the fragment arguments
        Bundle args = getArguments();
        // An argument reply id or name that is missing falls back to the value just restored from
        // the draft.
        if (args != null && args.containsKey(ARG_START_COMMENT)) {

            // Initialize the post reply fields:
            String replyId = args.getString(ARG_REPLY_ID, this.replyId);
            String replyName = args.getString(ARG_REPLY_NAME, this.replyName);
            if (replyId != null && replyId.length() > 0 && replyName != null && replyName.length() > 0) {
                this.replyId = replyId;
                // A name "sam" becomes "@sam ", the same format onReplyComment uses, so
                // trimCommentText can strip it.
                this.replyName = String.format("@%s ", replyName);
                showReplyDraft(this.replyId, this.replyName, "");
            }

            // Automatically focus the edit text and show the keyboard so the user can start typing.
            focusCommentInput();
        }
    }

    /**
     * Scrolls to the newest comment, moves focus into the comment field and shows the keyboard
     * after 200 ms.
     */
    private void focusCommentInput() {
        View v = getView();
        if (v == null) {
            return;
        }

        scrollToLatestComment();

        ViewGroup root = v.findViewById(R.id.sound_focus_layout);
        // Focus is cleared from the wrapping layout that clearCommentFocus parks it on, so the
        // field can take it.
        root.clearFocus();

        EditText editText = v.findViewById(R.id.sound_comment_edittext);
        editText.requestFocus();
        editText.requestFocusFromTouch();
        MarketUtils.showKeyboardDelayed(editText, 200L);
    }

    @Override
    public void onStop() {
        super.onStop();

        MarketFlags flags = MarketFlags.getInstance(getActivity());
        flags.removeListener(this);

        TransferManager manager = TransferManager.getInstance(getActivity());
        manager.removeListener(this);

        PreviewManager preview = PreviewManager.getInstance(getActivity());
        preview.removeListener(this);

        // Text that is empty after trimming counts as no draft: the reply state and the stored
        // entries are cleared, so an abandoned reply is not restored next time.
        if (hasCommentText()) {
            saveDraft();
        } else {
            resetReplyFields();
            clearSavedDraft();
        }
    }

    private boolean hasCommentText() {
        String text = getCommentText();
        String result = trimCommentText(text);
        return (result.length() > 0);
    }

    /**
     * Shows the login dialog for a guest user who needs to login before a requested action can be completed.
     *
     * @param action The action to perform once logged in.
     */
    private void requireLogin(int action, boolean allowGuest) {
        // A second request while a login screen is open is ignored, and so is its action.
        if (loginPending) {
            return;
        }

        // The action is recorded only if the login screen was actually shown, so a false result
        // leaves no action pending.
        boolean result = MarketUtils.showLoginFragment(this, allowGuest);
        if (result) {
            pendingAction = action;
            loginPending = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 10 ends the pending login whatever the result, so a later tap can open the
        // login screen again.
        if (requestCode == 10) {
            loginPending = false;

            // Only perform the pending action if login was not cancelled.
            if (resultCode != Activity.RESULT_CANCELED) {
                // After a successful login, LoginFeedback reports the pending action once. The
                // action itself, such as the comment or download, is not retried here.
                if (pendingAction != 0) {
                    LoginFeedback.showLoginResult(getActivity(), pendingAction);
                    pendingAction = 0;
                }
            }
        }
    }

    /**
     * Confirms that you wish to delete the comment.
     *
     * @param soundUid The sound the comment is on.
     * @param commentUid The comment.
     */
    private void confirmDeleteComment(String soundUid, String commentUid) {
        // The author is looked up by the comment uid, and "user" is used when the name cannot be
        // found.
        String name = getCommentAuthor(commentUid);
        if (name == null || name.length() == 0) {
            name = "user";
        }
        String message = String.format(Locale.US, "Are you sure you want to remove %s's comment? " +
                "This operation cannot be undone.", name);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Confirm Deletion");
        builder.setMessage(message);
        // The deletion runs only from the positive button; Cancel just closes the dialog.
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteComment(soundUid, commentUid);
            }
        });
        builder.setNegativeButton("Cancel", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes the comment on the server using the provided sound UID and comment UID.
     *
     * @param soundUid The UID of the sound the comment is on.
     * @param commentUid The UID of the comment.
     */
    private void deleteComment(String soundUid, String commentUid) {
        // On success the comments are reloaded with maxAge 0, bypassing the cache. On failure an
        // error dialog shows the server's code and message.
        MarketClient.ActionCallback callback = new MarketClient.ActionCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                Log.d(TAG, "Delete comment success with result: " + (json != null));

                // Force refresh comments.
                loadComments(0);
                // Flags are synced again after the reload so that heart states match the refreshed
                // list.
                syncSoundFlags();
            }

            @Override
            public void onError(MarketClient.ApiException e) {
                Log.e(TAG, "Failed to delete comment with error: " + e.getErrorMessage());
                MarketUtils.showErrorDialog(getActivity(), e.getCode(), e.getErrorMessage());
            }
        };

        MarketClient client = MarketClient.getInstance(getActivity());
        client.deleteComment(soundUid, commentUid, callback);
    }

    /**
     * Posts the comment entered in the UI for the current sound, starting the login flow if needed.
     *
     * @param v The view that was tapped.
     */
    public void postComment(final View v) {

        // A server session is required before any validation, so a logged-out user goes to login
        // even with an empty box.
        LoginManager login = LoginManager.getInstance(getActivity());
        if (!login.isServerSession()) {
            Log.d(TAG, "Can't comment while logged out. Starting login flow.");
            requireLogin(Action.ACTION_COMMENT, false);
            return;
        }

        View rootView = getView();
        if (rootView == null) {
            return;
        }

        String comment = trimCommentText(getCommentText());
        // The length is measured after trimming and after removing the reply prefix: "nice!" (5
        // characters) is rejected as too short, and 501 characters are rejected as too long.
        if (comment.length() < 7) {
            Utils.showAlert(getActivity(), "Oops!", "Tell us a little more detail in your comment.");
            return;
        } else if (comment.length() > 500) {
            Utils.showAlert(getActivity(), "Oops!", "Tell us a little less detail in your comment.");
            return;
        }

        MarketClient.ActionCallback callback = new MarketClient.ActionCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                Log.d(TAG, "WebClient post success result: " + (json != null));

                // A success callback with a null body is treated as not posted, and the reply
                // state and draft are kept.
                if (json == null) {
                    Utils.showAlert(getActivity(), "Oops!", "Comment Not Posted, Check If Online");
                    return;
                }

                MarketUtils.promptNotifications(getActivity(), R.string.prompt_comments_notifications_title,
                        R.string.prompt_comments_notifications_message);

                // The keyboard is hidden through the window token of the view that triggered the
                // post.
                InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // Do not bother to refresh comments, just append comment.
                resetReplyFields();
                // The draft is cleared only after a confirmed post, so a failed post keeps the
                // text in the box.
                clearSavedDraft();

                JSONObject result = MarketJsonParser.getJSONObjectFromResult(json);
                if (result != null) {
                    String uid = MarketJsonParser.getCommentUid(result);
                    if (uid != null && uid.length() > 0) {
                        // The server's new comment is added and the whole list is threaded again,
                        // so a reply lands under its parent. The list then scrolls to the row the
                        // adapter reports for the new uid.
                        comments.add(result);
                        comments = threadComments(comments);
                        if (commentAdapter != null) {
                            commentAdapter.setItems(comments);
                            int position = commentAdapter.findPosition(uid);
                            scrollToPosition(position);
                        }
                        return;
                    }
                }

                // Fallback in case something goes wrong
                loadComments(0);
                // If the response has no usable comment uid, the comments are reloaded from the
                // server instead.
                syncSoundFlags();
            }

            @Override
            public void onError(MarketClient.ApiException e) {
                Log.d(TAG, "WebClient post failed with error: " + e.getErrorMessage());
                MarketUtils.showErrorDialog(getActivity(), e.getCode(), e.getErrorMessage());
            }
        };

        // Post a comment to a specific Sound UID
        String soundId = MarketJsonParser.getResolvedUid(sound);
        MarketClient client = MarketClient.getInstance(getActivity());
        // The reply id read at send time is what the server receives; an empty id posts a
        // top-level comment.
        client.postComment(soundId, this.replyId, comment, callback);
    }

    /**
     * Unlike resetReplyFields, this keeps the typed text, so only the reply target is dropped.
     */
    private void clearReplyState() {
        replyId = "";
        replyName = "";
        backspaceCount = 0;

        View rootView = getView();
        if (rootView != null) {
            TextView replyToHint = rootView.findViewById(R.id.sound_replying_to);
            replyToHint.setVisibility(View.GONE);
            replyToHint.setText("");
        }
    }

    /**
     * Clears the reply state that was set for "reply to comment": when a comment is made while replying
     * to an existing comment, the replyId and replyName fields become set. These values need to be cleared
     * so that a new regular comment can be sent.
     */
    private void resetReplyFields() {
        // Clears the typed text as well as the reply target. It is used after a successful post
        // and in onStop when the box has no real text.
        this.replyId = "";
        this.replyName = "";
        View v = getView();
        if (v != null) {
            EditText commentText = v.findViewById(R.id.sound_comment_edittext);
            commentText.setText("");

            TextView replyToText = v.findViewById(R.id.sound_replying_to);
            replyToText.setText("");
            replyToText.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the saved draft comment and reply state from the preferences.
     */
    private void clearSavedDraft() {
        // Removes all three per-sound entries together, so a reply target is never left without
        // its message.
        SharedPreferences.Editor settings = PreferenceStore.defaultStore(getActivity()).edit();
        settings.remove(commentMessageKey());
        settings.remove(replyIdKey());
        settings.remove(replyNameKey());
        settings.apply();
    }

    /**
     * Gets the username of the author of the comment.
     *
     * @param uid The comment UID.
     * @return The username of the author.
     */
    private String getCommentAuthor(String uid) {

        if (commentAdapter == null) {
            return null;
        }

        int position = commentAdapter.findPosition(uid);
        // The adapter's position is checked against its count before getItem is called, so a
        // missing uid yields null and never an out-of-range read.
        if (position < 0 || position >= commentAdapter.getCount()) {
            return null;
        }

        JSONObject comment = (JSONObject)commentAdapter.getItem(position);
        return MarketJsonParser.getDisplayName(comment);
    }

    @Override
    public void onDownloadClick(View v) {
        // For an already downloaded sound, the same action plays it instead of downloading.
        if (SoundListStore.hasSoundFile(sound) && SoundListStore.isDownloaded(sound)) {
            MarketUtils.playSound(getActivity(), sound);
        } else {
            // Starts the download process for the current sound.
            String soundUrl = MarketJsonParser.getWhiteNoiseUrl(sound);
            if (soundUrl == null || soundUrl.length() == 0) {
                Log.e(TAG, "Attempting download of sound without download URL");
                return;
            }

            // The checks run in this order: download URL, storage space, network, login and an
            // already running transfer. The first one that fails stops the download without
            // touching the button state.
            if (MarketUtils.checkStorageSpace(true) == false) {
                return;
            }

            if (!MarketUtils.isOnline()) {
                Utils.showAlert(getActivity(), "Oops!", "Make sure the device is online and then try again.");
                return;
            }

            LoginManager login = LoginManager.getInstance(getActivity());
            // This check uses isLoggedIn, and requireLogin receives true so that the login screen
            // allows a guest login for downloading.
            if (!login.isLoggedIn()) {
                Log.d(TAG, "Can't download while logged out. Starting login flow.");
                requireLogin(Action.ACTION_DOWNLOAD, true);
                return;
            }

            TransferManager manager = TransferManager.getInstance(getActivity());
            // An identical URL already in progress is not started again.
            if (manager.isRunning(soundUrl)) {
                Log.d(TAG, "Sound is already downloading.");
                return;
            }

            Log.d(TAG, "Starting download.");
            // Get points for downloading.
            MarketUtils.showPointsAnimation(1, v);

            // Remove any previous download that might have the same file name.
            removeConflictingDownload(sound);

            // Start the download
            if (commentAdapter != null) {
                // The button shows state 1 before the request, so the user gets feedback even when
                // the transfer callbacks arrive later.
                commentAdapter.setDownloadState(1);
            }

            MarketClient client = MarketClient.getInstance(getActivity());
            // A non-null file means the sound was already cached; it is recorded as downloaded at
            // once and no transfer events follow. Otherwise the transfer callbacks drive the
            // button state.
            File localCacheFile = client.downloadSound(sound, "sound", -1);
            if (localCacheFile != null) {
                Log.d(TAG, "Found download in cache.");
                SoundListStore.addSuccessfulDownload(sound);
                if (commentAdapter != null) {
                    commentAdapter.setDownloadState(2);
                }
            } else {
                String soundLabel = MarketJsonParser.getLabelOrSoundLabel(sound);
                TMAnalytics.logEvent("download", "sound", soundLabel);
                Log.d(TAG, "Recording download: " + soundLabel);
            }
        }
    }

    @Override
    public void onDeleteComment(View v, String soundUid, String commentUid) {
        confirmDeleteComment(soundUid, commentUid);
    }

    @Override
    public void onHeartClick(View v) {
        // Only an ImageButton is handled, because its drawable is replaced below.
        if (!(v instanceof ImageButton)) {
            return;
        }

        if (!canHeart()) {
            return;
        }

        ImageButton btn = (ImageButton)v;
        MarketFlags flags = MarketFlags.getInstance(getActivity());
        // toggleFavorite returns the new state, which chooses both the points animation and
        // whether the icon is filled.
        boolean favorited = flags.toggleFavorite(1, sound, null);
        if (favorited) {
            MarketUtils.showPointsAnimation(1, v);
        }
        Drawable drawable = flags.getFilledIcon(favorited);
        btn.setImageDrawable(drawable);
    }

    @Override
    public void onInfoClick(View v) {
        String url = null;
        String event = null;

        // The recommend, download and share buttons act and return at once. The store buttons fall
        // through to log an event and open their URL.
        int id = v.getId();

        // First few buttons are handled differently from the store buttons.
        if (id == R.id.action_recommend_sound) {
            String soundId = MarketJsonParser.getResolvedUid(sound);
            String soundName = MarketJsonParser.getLabelOrSoundLabel(sound);
            MarketUtils.startRecommendSearch(getActivity(), soundId, soundName);
            return;
        } else if (id == R.id.sound_header_download_button) {
            onDownloadClick(v);
            return;
        } else if (id == R.id.action_detail_share) {
            MarketUtils.shareSound(getActivity(), sound);
            return;
        } else if (id == R.id.more_in_play_button) {
            event = "play";
            String soundName = MarketJsonParser.getLabelOrSoundLabel(sound);
            TMAnalytics.logEvent("store", event, soundName);
            url = MarketJsonParser.getPlayUrl(sound);
        } else if (id == R.id.more_in_itunes_button) {
            event = "applemusic";
            String soundName = MarketJsonParser.getLabelOrSoundLabel(sound);
            TMAnalytics.logEvent("store", event, soundName);
            url = MarketJsonParser.getItunesUrl(sound);
        } else if (id == R.id.more_in_amazon_button) {
            event = "amazon";
            String soundName = MarketJsonParser.getLabelOrSoundLabel(sound);
            TMAnalytics.logEvent("store", event, soundName);
            url = MarketJsonParser.getAmazonUrl(sound);
        } else if (id == R.id.more_in_spotify_button) {
            event = "spotify";
            String soundName = MarketJsonParser.getLabelOrSoundLabel(sound);
            TMAnalytics.logEvent("store", event, soundName);
            url = MarketJsonParser.getSpotifyUrl(sound);
        } else if (id == R.id.more_in_youtube_button) {
            event = "youtube";
            String soundName = MarketJsonParser.getLabelOrSoundLabel(sound);
            TMAnalytics.logEvent("store", event, soundName);
            url = MarketJsonParser.getYouTubeUrl(sound);
        }

        // An id that matches no branch leaves url and event null, so nothing opens.
        if (url == null || event == null) {
            return;
        }

        Log.d(TAG, "Opening " + event + " store with url " + url);
        Utils.openURL(getActivity(), url);
    }

    @Override
    public void onReplyComment(View v, String soundUid, String commentUid) {

        // Show message if we cannot confirm the user's email address.
        LoginManager login = LoginManager.getInstance(getActivity());
        // Replying requires a verified email; otherwise the login flow starts with the comment
        // action pending.
        if (!login.isEmailVerified()) {
            Log.d(TAG, "Can't comment while logged out. Starting login flow.");
            requireLogin(Action.ACTION_COMMENT, false);
            return;
        }

        View rootView = getView();
        if (rootView == null) {
            return;
        }

        EditText editText = rootView.findViewById(R.id.sound_comment_edittext);
        TextView replyToHint = rootView.findViewById(R.id.sound_replying_to);
        String name = getCommentAuthor(commentUid);
        // The reply target is set only when the author's name is found. Without a name the field
        // is still focused, but the next comment is posted as a top-level comment.
        if (name != null && name.length() > 0) {
            this.replyId = commentUid;
            this.replyName = String.format("@%s ", name);
            backspaceCount = 0;
            replyToHint.setText(this.replyName);
            replyToHint.setVisibility(View.VISIBLE);
        }
        editText.requestFocus();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean forceReload = false;
        // The list view comes from the layout inflated in onCreateView.
        ListView listView = getListView();

        // Setup Sound from args
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARG_SOUND_ID)) {
                this.soundId = args.getString(ARG_SOUND_ID);
            }

            forceReload = args.getBoolean(ARG_FORCE_REFRESH, false);
        }

        // The adapter is built with whatever sound and comments are held now, often null and
        // empty. applySoundResult and setCommentsFromJson fill it in later.
        commentAdapter = new SoundDetailsAdapter(view.getContext());
        commentAdapter.setHeaderItem(sound);
        commentAdapter.setItems(comments);
        commentAdapter.setActionListener(this);
        commentAdapter.setClickListener(this);
        commentAdapter.setOptionListener(this);
        listView.setAdapter(commentAdapter);

        // The loading view stays until loadSoundInfo succeeds or a cached sound is applied. On an
        // error it is replaced by a message only when no sound was loaded.
        showLoadingView("Fetching sound details...", true);

        // Zero re-validates with the server, otherwise cache for 24 hours.
        int cache = forceReload ? 0 : 86400;

        // 86400 seconds is 24 hours. The same cache age is used for both the sound and the
        // comments.
        loadSoundInfo(cache);
        loadComments(cache);
        syncSoundFlags();
    }

    /**
     * Checks whether a sound sample is currently playing.
     *
     * @return Returns true if a sample is playing, or false if not or the state could not be queried.
     */
    private boolean isSamplePlaying() {
        // Any failure while querying the preview state is logged and treated as not playing, so
        // onPlayClick then starts a preview.
        try {
            Context context = getActivity();
            PreviewManager manager = PreviewManager.getInstance(context);
            return manager.isPreviewPlaying();
        } catch (Exception e) {
            Log.e(TAG, "Failed to query sample playback state: " + e.getMessage());
        }
        return false;
    }

    private void syncSoundFlags() {
        LoginManager loginManager = LoginManager.getInstance(getActivity());
        // Only logged-in users who are not guests have flags to sync. The request is also skipped
        // until the sound's uid is known.
        if (!loginManager.isLoggedIn() || loginManager.isGuest()) {
            return;
        }

        String uid = MarketJsonParser.getResolvedUid(this.sound);
        if (uid == null || uid.length() <= 0) {
            return;
        }

        MarketFlags flags = MarketFlags.getInstance(getActivity());
        // Server flags are fetched only when none are held locally for this uid; the result
        // arrives through onFlagsFetched.
        if (!flags.hasFlag(uid)) {
            flags.fetchServerFlags(uid);
        }
    }

    /**
     * Every screen should be created through this factory, because onViewCreated reads the sound
     * id and force-refresh flag from these arguments.
     */
    public static SoundDetailsFragment newInstance(String soundId, boolean forceRefresh) {
        Bundle args = new Bundle();
        args.putString(ARG_SOUND_ID, soundId);
        args.putBoolean(ARG_FORCE_REFRESH, forceRefresh);

        SoundDetailsFragment detail = new SoundDetailsFragment();
        detail.setArguments(args);
        return detail;
    }

    /**
     * Contains all outcomes a user can associate with a login event, such as tap commenting or
     * tapping download.
     */
    public static class Action {

        /**
         * These values are stored in pendingAction and passed to LoginFeedback after login; 0 is
         * reserved to mean no pending action.
         */
        public static final int ACTION_HEART = 1;
        public static final int ACTION_COMMENT = 2;
        public static final int ACTION_DOWNLOAD = 3;


    }
}
