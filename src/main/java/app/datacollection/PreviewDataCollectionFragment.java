/*
 * Plays audio previews for the feed item closest to a reading point in the list, inside a data
 * collection fragment. From onStart a poll runs every 100 ms on the main thread until the list is
 * settled and an item is selected; on the way it may show a one-time dialog asking to enable
 * audio. Selecting a position pushes the selection and an action type to the adapter and downloads
 * the item's preview through MarketClient, tagged "preview". Playback starts at once when the
 * client returns a file, or later in onCompleted if the finished URL still matches the selection.
 * An idle scroll selects again; onPause stops polling, cancels the selected download, fades out
 * audio and clears the selection.
 */
package app.datacollection;

import app.marketdata.MarketJsonParser;
import app.marketdata.PreviewManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.library.Log;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.whitenoise.market.WebClient.MarketClient;
import com.zenvira.whitenoise.market.WebClient.TransferManager;

import java.io.File;

import org.json.JSONObject;

public abstract class PreviewDataCollectionFragment extends DataCollectionFragment implements TransferManager.TransferListener, PreviewManager.PreviewListener {

    /**
     * Data index of the selected item, or -1 for none. It is reset to -1 on pause and on prompt
     * acceptance, so the next centering counts as a new selection even for the same item.
     */
    private int selectedPosition;
    /**
     * Set from onPreviewStopped so the adapter can show the paused action type; any new selection
     * or started preview clears it.
     */
    private boolean previewPaused;
    /**
     * Non-null only while a poll is scheduled; stopPolling removes the pending run and clears it.
     */
    private Handler pollHandler;
    /**
     * Built once on the first startPolling and reused by every later schedule.
     */
    private Runnable pollRunnable;
    /**
     * A per-fragment switch combined with the stored settings in both canPlayPreview and
     * isAutoPlayAllowed.
     */
    private boolean previewEnabled;

    public PreviewDataCollectionFragment() {
        selectedPosition = -1;
        previewPaused = false;
        previewEnabled = true;
    }

    /**
     * The selection is cleared before centering because setSelectedPosition ignores an unchanged
     * index: if item 3 was already selected, setSelectedPosition(3) would fetch nothing.
     */
    private void onPreviewPromptAccepted(PreferenceStore store, DialogInterface dialog, int which) {
        store.putBool("chatter_preview_audio", true);
        selectedPosition = -1;
        playPreviewAtCenter();
    }

    private void resetPreviewState() {
        previewPaused = false;
        selectedPosition = -1;
        updatePreviewUi();
    }

    /**
     * Returns true only when autoplay is allowed and a visible item was found; otherwise the
     * selection is untouched.
     */
    private boolean playPreviewAtCenter() {
        boolean isAutoPlay = isAutoPlayAllowed();
        if(isAutoPlay) {
            int position = findCenteredPosition();
            if (position >= 0) {
                setSelectedPosition(position);
                return true;
            }
        }
        return false;
    }

    private void stopPolling() {
        if(pollHandler != null) {
            pollHandler.removeCallbacks(pollRunnable);
            pollHandler = null;
        }
    }

    /**
     * Only a JsonFeedAdapter takes an action type and selection; any other adapter is left alone.
     */
    private void updatePreviewUi() {
        PagedAdapter<JSONObject> pagedAdapter = getAdapter();
        if(pagedAdapter == null || !(pagedAdapter instanceof JsonFeedAdapter)) {
            return;
        }

        JsonFeedAdapter adapter = (JsonFeedAdapter)pagedAdapter;
        PreviewManager previewManager = PreviewManager.getInstance(getActivity());

        boolean isPreviewEnabled = previewManager.isPreviewEnabled();
        boolean isAudioEnabled = previewManager.isPreviewAudioEnabled();
        // Action types: 0 none, 1 audio on, 2 audio off, 3 paused.
        if(!isPreviewEnabled) {
            adapter.setActionType(0);
        } else if(previewPaused) {
            adapter.setActionType(3);
        } else if(isAudioEnabled) {
            adapter.setActionType(1);
        } else {
            adapter.setActionType(2);
        }
        adapter.setSelectedPosition(selectedPosition);
    }

    /**
     * The reading point moves with the scroll state. With a list top of 0 and height 1000, it is
     * at 100 when the list cannot scroll up, 900 when it is at the bottom and 500 otherwise. A
     * list that cannot scroll either way takes the top case, 100.
     */
    private int findCenteredPosition() {
        RecyclerView recyclerView = getRecyclerView();
        PagedAdapter<JSONObject> adapter = getAdapter();
        if(recyclerView == null || recyclerView.getChildCount() == 0 || adapter == null) {
            return -1;
        }

        boolean topSatisfied = !recyclerView.canScrollVertically(-1);
        boolean bottomSatisfied = !recyclerView.canScrollVertically(1);

        float chooseY;
        if(topSatisfied) {
            chooseY = recyclerView.getTop() + recyclerView.getHeight() * .1f;
        } else {
            if(bottomSatisfied) {
                chooseY = recyclerView.getTop() + recyclerView.getHeight() * .9f;
            } else {
                chooseY = recyclerView.getTop() + recyclerView.getHeight() * .5f;
            }
        }

        // Starts very large so the first child with a valid index always wins.
        float minDist = 10000000;
        int minPosition = -1;
        for(int i=0; i<recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            // Children whose index maps to a negative value are skipped; if none qualify, -1 is
            // returned.
            int position = toDataIndex(recyclerView.getChildAdapterPosition(child));
            if(position >= 0) {
                // Integer division: a child of height 101 has its center taken at top + 50. Child
                // tops are list-relative, so the list's own top is added, as in the reading point.
                float dist = Math.abs(chooseY - (recyclerView.getTop() + child.getTop() + child.getHeight()/2));
                // Strict less-than: on a tie, the earlier child keeps the selection.
                if(dist < minDist) {
                    minDist = dist;
                    minPosition = position;
                }
            }
        }
        return minPosition;
    }

    /**
     * Each isAdded check guards getActivity, which returns null once the fragment is detached.
     */
    protected boolean isDownloadRunning(String url) {
        if(!isAdded()) {
            return false;
        }

        return TransferManager.getInstance(getActivity()).isRunning(url);
    }

    protected boolean isPreviewPlaying() {
        if(!isAdded()) {
            return false;
        }

        return PreviewManager.getInstance(getActivity()).isPreviewPlaying();
    }

    /**
     * Order matters: polling stops first so no poll selects again, and the download is cancelled
     * before resetPreviewState, because after the reset the selection is -1 and
     * getSelectedPreviewUrl would return an empty string.
     */
    public void pausePreview() {
        stopPolling();
        String previewUrl = getSelectedPreviewUrl();
        cancelDownload(previewUrl);
        if(isAdded()) {
            PreviewManager.getInstance(getActivity()).fadeOutPreview();
        }
        resetPreviewState();
    }

    @Override
    public void onProgress(TransferManager.TransferTask task, float progress) {

    }

    @Override
    public void onError(TransferManager.TransferTask task, TransferManager.TransferResult result) {

    }

    @Override
    public void onStarted(TransferManager.TransferTask task) {

    }

    @Override
    public void onCompleted(TransferManager.TransferTask task) {
        // Transfer type 0 is a sound download.
        if(task.getTransferType() == 0) {
            // Only transfers tagged "preview" start playback here, and only while audio is on and
            // the preview is the selected sound's. Other tags are ignored.
            if(task.getStatusMessage().equals("preview") && canPlayPreview() && task.getUrl().equals(getSelectedPreviewUrl())) {
                Log.d(PreviewDataCollectionFragment.class.getSimpleName(), "Preview Download finished");
                playPreviewFile(new File(task.getFilePath()));
            }
        }
    }

    /**
     * Each new adapter gets the click listener right after it is installed.
     */
    @Override
    public void setAdapter(PagedAdapter<JSONObject> adapter, boolean clear) {
        super.setAdapter(adapter, clear);
        attachPreviewListener(adapter);
    }

    /**
     * Needs the audio setting, while isAutoPlayAllowed needs the preview setting. With previews on
     * and audio off, items are still selected, but nothing is downloaded or played.
     */
    protected boolean canPlayPreview() {
        if(!isAdded()) {
            return false;
        }

        PreviewManager previewManager = PreviewManager.getInstance(getActivity());
        return previewManager.isPreviewAudioEnabled() && previewEnabled;
    }

    protected void playPreviewFile(File file) {
        if(!isAdded() || file == null) {
            return;
        }
        PreviewManager previewManager = PreviewManager.getInstance(getActivity());
        previewManager.playPreview(file.getAbsolutePath());
    }

    protected boolean isAutoPlayAllowed() {
        if(!isAdded()) {
            return false;
        }
        PreviewManager previewManager = PreviewManager.getInstance(getActivity());
        return previewManager.isPreviewEnabled() && previewEnabled;
    }

    public void attachPreviewListener(PagedAdapter<JSONObject> adapter) {
        if(adapter == null || !(adapter instanceof JsonFeedAdapter)) {
            return;
        }
        JsonFeedAdapter feedAdapter = (JsonFeedAdapter)adapter;

        // Setup on click listener for item clicks.
        feedAdapter.setOnItemClickListener(new JsonFeedAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, boolean isDownloadAction, int position) {
                if(!isViewReady() || !isAdded()) {
                    return;
                }
                // The download action fetches the selected item's preview. Otherwise toggle preview audio.
                if(isDownloadAction) {
                    fetchPreviewForSelected();
                } else {
                    PreferenceStore store = PreferenceStore.defaultStore(getActivity());
                    // A missing setting reads as false, so the first tap turns audio on. After the
                    // flip, playback stops when audio can no longer play; otherwise the selected
                    // preview is fetched unless something is already playing.
                    boolean enabled = !store.getBool("chatter_preview_audio", false);
                    store.putBool("chatter_preview_audio", enabled);
                    updatePreviewUi();

                    if(!canPlayPreview()) {
                        stopPlayback();
                    } else {
                        boolean isPlaying = isPreviewPlaying();
                        if (!isPlaying) {
                            fetchPreviewForSelected();
                        }
                    }
                }
            }
        });
    }

    /**
     * Clears the selection and polls again, so whatever is centered once the list settles gets
     * picked and fetched anew.
     */
    public void restartPreview() {
        stopPlayback();
        resetPreviewState();
        startPolling();
    }

    protected void maybeShowPreviewPrompt() {
        // If prompt wasn't displayed, start playing.
        // If preview is already playing, keep going, if not play whatever is now centered...
        boolean didShow = showPreviewPrompt(getActivity());
        // While the dialog shows, nothing is selected here; Enable plays through
        // onPreviewPromptAccepted. After Cancel, the next poll selects the centered item, but
        // fetchPreviewForSelected downloads nothing because audio stays off.
        if(!didShow && getSelectedPosition() < 0) {
            playPreviewAtCenter();
        }
    }

    /**
     * The same index does nothing, which stops repeated scroll-idle events from fetching again.
     */
    public void setSelectedPosition(int position) {
        if(selectedPosition != position) {
            selectedPosition = position;
            previewPaused = false;
            updatePreviewUi();
            fetchPreviewForSelected();
        }
    }

    /**
     * Disabling only blocks later fetches and autoplay; a preview already playing keeps going.
     */
    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
        if(enabled) {
            maybeShowPreviewPrompt();
        }
    }

    /**
     * The position and name are used only for the log line; the name falls back to the sound label
     * when the label is empty.
     */
    protected void fetchPreviewForSelected() {
        if(!canPlayPreview()) {
            return;
        }

        int position = getSelectedPosition();
        JSONObject sound = getSelectedSound();
        if(sound != null) {
            String url = MarketJsonParser.getPreviewUrlForSound(sound);
            String soundName = MarketJsonParser.getLabelOrSoundLabel(sound);
            if(soundName == null || soundName.length() == 0) {
                soundName = MarketJsonParser.getSoundLabel(sound);
            }
            Log.d(PreviewDataCollectionFragment.class.getSimpleName(), "Fetching preview for sound: " + soundName + " position: " + position);
            downloadPreview(url);
        }
    }

    /**
     * Each call drops any pending run and schedules a new one 100 ms later on the main looper. The
     * run polls again while a request is in flight or the list is missing or computing layout.
     * Otherwise it tries the prompt or autoplay, and stops once a position is selected.
     */
    protected void startPolling() {
        stopPolling();
        pollHandler = new Handler(Looper.getMainLooper());
        if (pollRunnable == null) {
            pollRunnable = new Runnable() {
                private void repoll() {
                    startPolling();
                }

                @Override
                public void run() {
                    if (isRequesting()) {
                        repoll();
                    } else {
                        RecyclerView recyclerView = getRecyclerView();
                        if (recyclerView != null && !recyclerView.isComputingLayout()) {
                            maybeShowPreviewPrompt();
                            if (getSelectedPosition() < 0) {
                                repoll();
                            } else {
                                stopPolling();
                            }
                        } else {
                            repoll();
                        }
                    }
                }
            };
        }
        pollHandler.postDelayed(pollRunnable, 100);
    }

    /**
     * Stops all previews, not just the selected one, and only when one is playing.
     */
    protected void stopPlayback() {
        if(!isAdded()) {
            return;
        }
        PreviewManager previewManager = PreviewManager.getInstance(getActivity());
        if(isPreviewPlaying()) {
            previewManager.stopAllPreviews();
        }
    }

    /**
     * Shown once at most: the displayed flag is stored before the dialog opens, and the dialog is
     * skipped when audio is already enabled. Returns true only when the dialog was shown.
     */
    protected boolean showPreviewPrompt(Context context) {
        if(context == null || !isViewReady() || !isAdded()) {
            return false;
        }
        PreferenceStore store = PreferenceStore.defaultStore(context);
        boolean promptDisplayed = store.getBool("chatter_prompt_displayed", false);
        boolean hasSetting = store.getBool("chatter_preview_audio", false);
        if(!promptDisplayed && !hasSetting) {
            store.putBool("chatter_prompt_displayed", true);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Audio Previews");
            builder.setMessage("Enable audio previews? This can be changed at anytime in the settings. You can also mute audio previews by tapping the speaker icon while previews are playing.");
            builder.setPositiveButton("Enable", (dialog, which)-> onPreviewPromptAccepted(store, dialog, which));
            builder.setNegativeButton("Cancel", null);
            builder.setCancelable(false);
            builder.create().show();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePreview();
    }

    @Override
    public void onPreviewStarted() {
        previewPaused = false;
        updatePreviewUi();
    }

    @Override
    public void onPreviewStopped(boolean paused) {
        previewPaused = paused;
        updatePreviewUi();
    }

    /**
     * Listeners are added here and removed in onStop, so transfer and preview callbacks only
     * arrive while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        TransferManager.getInstance(getActivity()).addListener(this);
        PreviewManager.getInstance(getActivity()).addListener(this);
        startPolling();
    }

    @Override
    public void onStop() {
        super.onStop();
        TransferManager.getInstance(getActivity()).removeListener(this);
        PreviewManager.getInstance(getActivity()).removeListener(this);
        stopPolling();
    }

    protected boolean cancelDownload(String url) {
        // getSelectedPreviewUrl returns an empty string when nothing is selected. In that case
        // nothing is cancelled and false is returned.
        if(!isAdded() || url == null || url.length() == 0) {
            return false;
        }

        TransferManager.getInstance(getActivity()).cancelByName(url);
        return true;
    }

    /**
     * An empty URL or one already downloading is skipped, so repeated fetches for the same
     * selection start only one transfer.
     */
    protected void downloadPreview(String url) {
        if(url == null || url.length() <= 0 || isDownloadRunning(url)) {
            return;
        }

        Log.d(PreviewDataCollectionFragment.class.getSimpleName(), "Downloading and playing sound preview: " + url);
        MarketClient client = MarketClient.getInstance(getActivity());
        // A non-null file is played at once. The "preview" tag also lets onCompleted play the file
        // when the transfer finishes.
        File outFile = client.downloadAudio(url, "preview", -1);
        if(outFile != null) {
            playPreviewFile(outFile);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = getRecyclerView();
        if(recyclerView != null) {
            // Only reaching the idle state selects again; an unchanged centered item is a no-op in
            // setSelectedPosition.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                        playPreviewAtCenter();
                    }
                }
            });
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public JSONObject getSelectedSound() {
        PagedAdapter<JSONObject> adapter = getAdapter();
        if(adapter == null) {
            return null;
        }
        int position = getSelectedPosition();
        // The bounds check against the data count returns null for a stale index after the data
        // shrinks.
        if(position >= 0 && position < adapter.getDataCount()) {
            return adapter.getItem(position);
        }
        return null;
    }

    /**
     * Returns an empty string rather than null when nothing is selected, which callers such as
     * cancelDownload and onCompleted compare against safely.
     */
    public String getSelectedPreviewUrl() {
        JSONObject sound = getSelectedSound();
        if(sound == null) {
            return "";
        }
        return MarketJsonParser.getPreviewUrlForSound(sound);
    }
}
