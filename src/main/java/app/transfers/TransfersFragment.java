/*
 * Shows the transfer screen: a sectioned list of downloads and uploads that are running, queued,
 * finished or failed, and starts new transfers asked for through the hosting activity's intent
 * extras. On each resume, handleIntentExtras either fetches and queues downloads by uid or copies
 * shared files into a staging directory, validates the staged property list and queues an upload.
 * The fragment listens to the shared TransferManager between onStart and onStop, and every start,
 * completion or error triggers refreshUi, which rebuilds all section lists from TransferManager
 * and SoundListStore before rebuilding the adapter. Uploads that fail with code 480 wait in
 * pendingRetries until onActivityResult sees a logged-in user.
 */
package app.transfers;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import app.market.MarketUtils;
import app.market.SoundListStore;

import app.marketdata.MarketJsonParser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.compat.SoundInfoCompat;
import com.zenvira.whitenoise.common.compat.SoundSceneCompat;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.MarketClient;
import com.zenvira.whitenoise.market.WebClient.TransferManager;
import com.zenvira.whitenoise.market.WebClient.TransferManager.TransferResult;
import com.zenvira.whitenoise.market.WebClient.TransferManager.TransferTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransfersFragment extends ListFragment implements TransferManager.TransferListener {
    /**
     * Running and queued lists are rebuilt from TransferManager on each loadTransferLists call;
     * the finished and failed lists come from SoundListStore.
     */
    private ArrayList<JSONObject> uploadingSounds;
    private ArrayList<JSONObject> downloadingSounds;
    private ArrayList<JSONObject> queuedSounds;
    private ArrayList<JSONObject> failedUploads;
    private ArrayList<JSONObject> existingFailedUploads;
    private ArrayList<JSONObject> downloadedSounds;
    private ArrayList<JSONObject> uploadedSounds;
    private TransferListAdapter adapter;
    /**
     * Upload responses whose transfer failed with code 480; each is retried once after a later
     * login, then dropped.
     */
    private ArrayList<JSONObject> pendingRetries = new ArrayList<JSONObject>();
    /**
     * Set only when a share-initiated upload was staged and queued; onStarted clears it the first
     * time an upload starts and scrolls to the Uploading section.
     */
    private boolean uploadPending = false;

    private static final String TAG = "TransfersFragment";

    /**
     * Copies each content URI into the staging directory under its last path segment and returns
     * true only when every entry was copied; a single rejected or failed entry makes the whole
     * call return false, though the files already copied stay in place.
     */
    private boolean copyUploadFiles(String[] files) {
        if(files == null || files.length == 0) {
            return false;
        }

        Activity activity = getActivity();
        String stagingDir = Utils.getPreferredDataDirWithFile(activity, "staging", null);
        int count = 0;
        for(int i=0; i<files.length; i++) {
            try {
                Uri uri = Uri.parse(files[i]);
                String name = uri.getLastPathSegment();
                String dest = stagingDir + name;
                // Rejects a name that would resolve outside the staging directory, e.g. a last
                // segment of ".." whose canonical path is the staging directory's parent.
                if(!isInsideDir(stagingDir, dest)) {
                    Log.e(TAG, "Failed to copy upload file: invalid file name " + name);
                    continue;
                }
                ContentResolver resolver = activity.getContentResolver();
                InputStream in = resolver.openInputStream(uri);
                // The count grows only when copyStream reports success, so a partial copy counts
                // as a failure in the final check.
                if(Utils.copyStream(in, dest)) {
                    count++;
                }
                Utils.tryCloseHandle(in);
            } catch (Exception e) {
                Log.e(TAG, "Failed to copy upload file: " + e.getMessage());
            }
        }

        return count == files.length;
    }

    /**
     * Canonicalizes both paths and requires the target to be a strict child of dir: with dir
     * "/data/staging", "/data/staging/a.wnd" passes, "/data/staging" itself fails the length test,
     * and "/data/stagingX/a" fails because the prefix includes the separator.
     */
    private static boolean isInsideDir(String dir, String path) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix) && target.length() > prefix.length();
    }

    /**
     * Builds the upload metadata object from the verified scene; any JSONException or accessor
     * failure is logged and yields null, which uploadSound treats as a failed upload.
     */
    private JSONObject buildUploadJson(SoundSceneCompat sc, String coverImageUrl) {
        try {
            JSONObject json = new JSONObject();

            json.put("Version", String.valueOf(sc.getVersion()));
            json.put("Label", sc.getLabel());
            json.put("Description", sc.getDescription());
            json.put("Uid", sc.getUUID());
            String recordDate = sc.getModifyDate();
            // A scene with no modify date is stamped with the current GMT date so RecordDate is
            // never empty.
            if(recordDate == null || recordDate.length() == 0)
                recordDate = Utils.getGMTDateString();
            json.put("RecordDate", recordDate);
            json.put("ImageUrl", coverImageUrl);

            // Location comes only from the first layer; loadAndVerifyScene has already ensured at
            // least one sound exists.
            DictionaryObject layer = sc.getSound(0);
            float la = layer.getFloatForKey("lat", 0f);
            float lo = layer.getFloatForKey("long", 0f);
            // Both coordinates must be non-zero, so a point with latitude 0 but a real longitude
            // is sent without a Location object.
            if(la != 0f && lo != 0f) {
                JSONObject location = new JSONObject();
                location.put("Lat", la);
                location.put("Long", lo);
                json.put("Location", location);
            }

            return json;
        } catch (Exception e) {
            Log.e(TAG, "Failed to create json object for scene: " + e.getMessage());
        }
        return null;
    }

    /**
     * Needs the view to exist; refreshUi runs its rebuild immediately when called on the UI
     * thread, as in onStart, so the adapter field is normally freshly built when it is assigned
     * here.
     */
    private void setupListView() {
        ListView lv = this.getListView();
        if (lv == null) {
            Log.d(TAG, "Skipping layout request because view is not yet created.");
            return;
        }

        refreshUi();

        registerForContextMenu(lv);
        lv.setLongClickable(true);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long l) {
                // Reads the field at click time rather than capturing it, so clicks always resolve
                // against the most recently rebuilt adapter.
                TransferListAdapter adapter = TransfersFragment.this.adapter;
                Object obj = adapter.getItem(pos);
                if(obj instanceof TransferListAdapter.ListRow) {
                    TransferListAdapter.ListRow row = (TransferListAdapter.ListRow)obj;
                    JSONObject json = row.object;

                    String url = MarketJsonParser.getWhiteNoiseUrl(json);

                    // Rows whose URL is still transferring do not open the details screen; header
                    // rows fail the instanceof check and are ignored.
                    if(TransferManager.getInstance(getActivity()).isRunning(url) == false) {
                        String uid = MarketJsonParser.getResolvedUid(json);
                        MarketUtils.showSoundDetails(getActivity(), uid, false);
                    }
                }
            }
        });

    }

    /**
     * Only transfer types 0 and 1 are shown: queued tasks of either type share one Queued list,
     * while active tasks are split into downloading (0) and uploading (1). Tasks without a
     * response object are skipped.
     */
    private void loadTransferLists() {
        downloadingSounds = new ArrayList<JSONObject>();
        queuedSounds = new ArrayList<JSONObject>();
        uploadingSounds = new ArrayList<JSONObject>();

        TransferManager tman = TransferManager.getInstance(getActivity());
        List<TransferTask> queue = tman.getPendingTasks();
        List<TransferTask> active = tman.getActiveTasks();

        for(int i=0; i<queue.size(); i++) {
            TransferTask task = queue.get(i);
            if(task.getTransferType() == 0 || task.getTransferType() == 1) {
                JSONObject resp = task.getResponse();
                if(resp != null) {
                    queuedSounds.add(resp);
                }
            }
        }

        for(int i=0; i<active.size(); i++) {
            TransferTask task = active.get(i);
            JSONObject resp = task.getResponse();
            if(resp != null) {

                if(task.getTransferType() == 0) {
                    downloadingSounds.add(resp);
                } else if(task.getTransferType() == 1) {
                    uploadingSounds.add(resp);
                }
            }
        }

        // The stored lists are reloaded from SoundListStore each time, so changes made by deletes
        // or retries appear on the next refresh.
        downloadedSounds = SoundListStore.getSuccessfulDownloads();

        uploadedSounds = SoundListStore.getSuccessfulUploads();

        failedUploads = SoundListStore.getFailedUploads();

        existingFailedUploads = SoundListStore.getExistingUploads();

    }

    /**
     * Handles both the value returned directly by fetchSound and any response delivered later
     * through the callback; each response passes through handleDownloadResponse, which ignores
     * null.
     */
    private void startDownload(String uid) {
        MarketClient mc = MarketClient.getInstance(getActivity());
        JSONObject json = mc.fetchSound(uid, new MarketClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                TransfersFragment.this.handleDownloadResponse(response);
            }

            @Override
            public void onError(MarketClient.ApiException error) {
                Log.e(TAG, "Failed to start download: " + error.getErrorMessage());
                MarketUtils.showErrorDialog(getActivity(), error.getCode(), error.getErrorMessage());
            }
        }, 86400);
        handleDownloadResponse(json);
    }

    /**
     * Uses only the first entry of the results array; a missing entry returns silently, while an
     * empty download URL shows a toast and queues nothing.
     */
    private void handleDownloadResponse(JSONObject response) {
        if(response != null) {

            JSONArray array = MarketJsonParser.getJSONArrayFromResults(response);
            JSONObject soundJson = MarketJsonParser.getJSONObjectFromArray(array, 0);

            if(soundJson == null) {
                return;
            }

            String wnUrl = MarketJsonParser.getWhiteNoiseUrl(soundJson);
            if(wnUrl.length() == 0) {
                Utils.showShortToast(getActivity(), "Sound is not available for download.");
                return;
            }

            queueDownload(soundJson);
        }
    }

    private void openStoreListing(DialogInterface dialogInterface, int i) {
        Utils.openURL(getActivity(), "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID");
    }

    /**
     * Downloads need a logged-in user: when logged out the prompt is shown and downloadIds is left
     * on the intent, so the next resume tries again unless onActivityResult clears it. Each
     * handled extra is removed so repeated resumes do not start the same transfer twice.
     */
    private boolean handleIntentExtras(Intent intent) {

        boolean shouldRefresh = false;

        if((!intent.hasExtra("downloadIds")) && (!intent.hasExtra("uploadIds"))) {
            return shouldRefresh;
        }

        // Handle downloadIds
        if(intent.hasExtra("downloadIds")) {
            String downloadIds = intent.getStringExtra("downloadIds");
            if(downloadIds != null && downloadIds.length() > 0) {
                LoginManager lm = LoginManager.getInstance(getActivity());
                if(lm.isLoggedIn() == false) {
                    showLoginPrompt();
                    return false;
                }

                // The id list is comma separated, e.g. "a1,b2" starts two fetches, "a1" and "b2".
                String[] uids = downloadIds.split(",");
                for(int i=0;i<uids.length;i++) {
                    startDownload(uids[i]);
                }
                intent.removeExtra("downloadIds");
                shouldRefresh = true;
            }
        }

        // Handle uploadIds
        if(intent.hasExtra("uploadIds")) {
            String uploadIds = intent.getStringExtra("uploadIds");
            String[] uploadFiles = intent.getStringArrayExtra("uploadFiles");
            int count = uploadFiles != null ? uploadFiles.length : 0;
            Log.d(TAG, "TransfersActivity found upload id:" + uploadIds + " with files: " + count);

            if (uploadIds != null && uploadIds.length() > 0) {
                // The extra is removed before any work, so a failed upload is not retried
                // automatically on the next resume.
                intent.removeExtra("uploadIds");

                if(uploadFiles != null && count > 0) {
                    boolean copied = copyUploadFiles(uploadFiles);
                    boolean uploaded = uploadSound(uploadIds);
                    // The non-short-circuit & means uploadSound still runs when copying failed,
                    // using whatever staged files already exist; uploadPending is true only if
                    // both steps succeeded.
                    uploadPending = (copied & uploaded);
                    if(!uploadPending) {
                        String message = "Market failed to read necessary files for upload.";
                        Utils.showAlert(getActivity(), message);
                    }
                } else {

                    new AlertDialog.Builder(getActivity()).setTitle("")
                            .setCancelable(false)
                            .setMessage("Market was unable to find the necessary files for upload. Please check that White Noise is updated and try again.")
                            .setPositiveButton("Update", this::openStoreListing)
                            .setNegativeButton("Cancel", null)
                            .create().show();
                }

                shouldRefresh = true;
            }
        }

        return shouldRefresh;
    }

    /**
     * Removes each entry through the iterator after retrying it, so each pending upload is retried
     * once and the list ends empty.
     */
    private void retryPendingUploads() {
        Iterator<JSONObject> i = pendingRetries.iterator();
        while(i.hasNext()) {
            retryUpload(i.next());
            i.remove();
        }
    }

    /**
     * Section order here is the display order; both failed sections share the "Attempted Uploads"
     * heading and differ only by row category. A row click on a failed upload retries it.
     */
    private void buildAdapter() {
        ListView lv = this.getListView();
        if (lv == null) return;

        adapter = new TransferListAdapter(getActivity());
        adapter.addSection(downloadingSounds, "Downloading", TransferListAdapter.RowType.DOWNLOADING);
        adapter.addSection(uploadingSounds, "Uploading", TransferListAdapter.RowType.UPLOADING);
        adapter.addSection(downloadedSounds, "Downloaded", TransferListAdapter.RowType.DOWNLOADED);
        adapter.addSection(uploadedSounds, "Uploaded", TransferListAdapter.RowType.UPLOADED);
        adapter.addSection(queuedSounds, "Queued", TransferListAdapter.RowType.QUEUED);
        adapter.addFailedSection(failedUploads, "Attempted Uploads", TransferListAdapter.RowType.FAILED, TransferListAdapter.RowCategory.OTHER);
        adapter.addFailedSection(existingFailedUploads, "Attempted Uploads", TransferListAdapter.RowType.FAILED, TransferListAdapter.RowCategory.EXISTS);
        adapter.setRowClickListener(new TransferListAdapter.RowClickListener() {
            @Override
            public void onRowClick(final JSONObject data) {
                retryUpload(data);
            }
        });
        // The first visible position and its pixel offset are captured before setAdapter resets
        // scrolling and restored afterwards, so periodic rebuilds do not jump the list.
        int index = lv.getFirstVisiblePosition();
        View v = lv.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        lv.setAdapter(adapter);
        lv.setSelectionFromTop(index, top);
    }

    /**
     * Two downloads clash when their file names match case-insensitively but their uids differ:
     * with an incoming "rain.wnd"/uid B and a stored "rain.wnd"/uid A, A's file and record are
     * deleted; the loop stops at the first such match. Same-uid matches are kept.
     */
    private void removeDuplicateDownload(JSONObject data) {
        if(data == null) return;

        String file = MarketJsonParser.getFile(data);
        String uid1 = MarketJsonParser.getResolvedUid(data);

        if(file == null || file.length() == 0 || uid1 == null || uid1.length() == 0) {
            return;
        }

        // Fetch list of existing downloads and compare the file name.
        List<JSONObject> downloads = SoundListStore.getSuccessfulDownloads();
        for(int i=0; i<downloads.size(); i++) {
            JSONObject ddata = downloads.get(i);
            String dfile = MarketJsonParser.getFile(ddata);
            String duid = MarketJsonParser.getResolvedUid(ddata);

            if(file.equalsIgnoreCase(dfile)) {
                if(uid1.equalsIgnoreCase(duid) == false) {
                    Log.d(TAG, "Removing existing download with same filename, but different uid.");
                    SoundListStore.deleteSoundFile(ddata);
                    SoundListStore.removeSuccessfulDownload(ddata);
                    break;
                }
            }
        }
    }

    /**
     * Drops the failed-upload record and re-queues from the staged files; records without a uid
     * are left untouched.
     */
    private void retryUpload(final JSONObject data) {
        String uid = MarketJsonParser.getResolvedUid(data);
        if(uid != null && uid.length() > 0) {
            SoundListStore.removeFailedUpload(data);
            uploadSound(uid);
            refreshUi();
        }
    }

    /**
     * Selects the position of the Uploading header; the loop checks every row, so the last
     * matching header wins.
     */
    private void scrollToUploading() {
        ListView lv = getListView();
        if(lv == null) return;

        TransferListAdapter adapter = (TransferListAdapter)lv.getAdapter();
        for(int i=0; i<adapter.getCount(); i++) {
            Object obj = adapter.getItem(i);
            if(obj instanceof TransferListAdapter.HeaderRow) {
                TransferListAdapter.HeaderRow hr = (TransferListAdapter.HeaderRow)obj;
                if(hr.type == TransferListAdapter.RowType.UPLOADING) {
                    lv.setSelection(i);
                }
            }
        }
    }

    private void showLoginPrompt() {
        LoginManager lm = LoginManager.getInstance(getActivity());
        if(lm.isLoggedIn() == false) {
            MarketUtils.showLoginFragment(this, false);
        }
    }

    /**
     * The status message "sound" passed here is what onProgress matches to report download
     * progress. The record is stored as a successful download as soon as downloadSound returns
     * non-null, before the transfer finishes.
     */
    private void queueDownload(JSONObject response) {
        removeDuplicateDownload(response);

        MarketClient mc = MarketClient.getInstance(getActivity());
        if(mc.downloadSound(response, "sound", -1) != null) {
            SoundListStore.addSuccessfulDownload(response);
            refreshUi();
        }
    }
    /**
     * Does nothing when detached; otherwise reloads the lists and rebuilds the adapter on the UI
     * thread, immediately if already on it.
     */
    private void refreshUi() {
        Activity activity = getActivity();
        if(activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TransfersFragment.this.loadTransferLists();
                TransfersFragment.this.buildAdapter();
            }
        });
    }

    private void sendUploadRequest(JSONObject json, List<String> files, NSDictionary sceneDict) {
        MarketClient mc = MarketClient.getInstance(getActivity());
        mc.queueUpload(null, files, json, sceneDict);
    }

    /**
     * Staged files are named after the uid with a leading dot, e.g. uid "abc" needs ".abc.plist"
     * and ".abc.jpg" in the staging directory, with ".abc.wnd" added only if present. The plist
     * must pass loadAndVerifyScene before anything is queued.
     */
    private boolean uploadSound(String uid) {
        if(uid == null || uid.length() <= 0) {
            Log.e(TAG, "Failed to upload files, no upload found.");
            return false;
        }

        ArrayList<String> files = new ArrayList<String>();
        String stagingDir = Utils.getPreferredDataDirWithFile(getActivity(), "staging", null);

        String plist = stagingDir + "." + uid + ".plist";
        if(Utils.fileExists(plist) == false) {
            Log.e(TAG, "Failed to find upload meta for sound id: " + uid);
            return false;
        }
        files.add(plist);

        String coverImage = stagingDir + "." + uid + ".jpg";
        if(Utils.fileExists(coverImage) == false) {
            Log.e(TAG, "Failed to find upload image for sound id: " + uid);
            return false;
        }
        files.add(coverImage);

        String soundPath = stagingDir + "." + uid + ".wnd";
        if(Utils.fileExists(soundPath) == true) {
            files.add(soundPath);
        }

        SoundSceneCompat scene = loadAndVerifyScene(plist);
        if(scene == null) {
            Log.e(TAG, "Failed to verify property list for sound id: " + uid);
            return false;
        }

        // The local cover image path becomes the ImageUrl field of the upload metadata.
        JSONObject json = buildUploadJson(scene, coverImage);
        if(json == null) {
            Log.e(TAG, "Failed to create json object for sound for id: " + uid);
            return false;
        }

        // The scene's entries are copied into a separate dictionary that is sent alongside the
        // files.
        NSDictionary metaData = new NSDictionary();
        metaData.putAll(scene.getDictionary());
        Log.d(TAG, "SHARE DEBUG: Sending scene data to server:\n" + metaData.toXMLPropertyList());
        Log.d(TAG, "SHARE DEBUG: Sending json data to server: \n" + json);

        sendUploadRequest(json, files, metaData);

        return true;

    }

    /**
     * Returns null, never throwing, when the file is missing, unparsable, not a dictionary root,
     * or fails the uid, content type or sound-count checks.
     */
    private SoundSceneCompat loadAndVerifyScene(String path) {
        if(path == null || path.length() == 0) {
            return null;
        }

        try {
            NSObject plist = PropertyListParser.parse(path);
            if(plist == null) {
                return null;
            }

            if(plist instanceof NSDictionary == false) {
                return null;
            }

            NSDictionary dict = (NSDictionary)plist;
            Log.d(TAG, "SHARE DEBUG: Read plist for sharing:\n" + dict.toXMLPropertyList());

            SoundSceneCompat scene = new SoundSceneCompat(dict);

            String uuid = scene.getUUID();
            if(uuid == null || uuid.length() == 0) {
                Log.e(TAG, "Verify property list failed, invalid uid.");
                return null;
            }

            int contentType = scene.getContentType();
            // Only content types 0 and 1 are accepted.
            if(contentType > 1 || contentType < 0) {
                Log.e(TAG, "Verify property list failed, invalid content type.");
                return null;
            }

            List<SoundInfoCompat> sounds = scene.getAllSounds();
            // A scene must hold between one and five sounds inclusive.
            if(sounds.size() == 0 || sounds.size() > 5) {
                Log.e(TAG, "Verify property list failed, invalid number of sounds.");
                return null;
            }

            Log.d(TAG, "Scene passed basic verification.");

            return scene;
        } catch (Exception e) {
            Log.e(TAG, "Failed to verify property list: " + e.getMessage());
        }

        return null;
    }

    @Override
    public void onProgress(TransferTask transfer, float percent) {
        if(transfer.getTransferType() == 0) {
            String msg = transfer.getStatusMessage();
            if(msg.equalsIgnoreCase("sound")) {
                try {
                    if (adapter == null) return;

                    final JSONObject json = transfer.getResponse();
                    String uid = MarketJsonParser.getResolvedUid(json);

                    adapter.updateProgress(uid, percent);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to update progress: " + e.getMessage());
                }
            }
        } else if(transfer.getTransferType() == 1) {
            try {
                if (adapter == null) return;

                final JSONObject json = transfer.getResponse();
                String uid = MarketJsonParser.getResolvedUid(json);

                adapter.updateProgress(uid, percent);
            } catch (Exception e) {
                Log.e(TAG, "Failed to update progress: " + e.getMessage());
            }
        }
    }

    @Override
    public void onError(TransferTask transfer, TransferResult result) {
        Log.e(TAG, "Transfer failed with error: " + result.message);

        refreshUi();
        setupListView();

        // Show login prompt.
        if(transfer.getTransferType() == 1 && result.code == 480) {
            if(SoundListStore.containsSound(pendingRetries, transfer.getResponse()) == false) {
                pendingRetries.add(transfer.getResponse());
            }
            showLoginPrompt();
        }
    }

    @Override
    public void onStarted(TransferTask transfer) {
        refreshUi();

        if(transfer.getTransferType() == 1 && uploadPending) {
            uploadPending = false;
            scrollToUploading();
        }
    }

    @Override
    public void onCompleted(TransferTask transfer) {
        refreshUi();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 10) {
            final Activity activity = getActivity();
            if(activity == null)
                return;
            LoginManager lm = LoginManager.getInstance(getActivity());
            if(lm.isLoggedIn() == false) {
                Utils.showLongToast(activity, "You need to be logged in to upload or download sounds.");
                Intent intent = activity.getIntent();
                if(intent != null) {
                    intent.removeExtra("downloadIds");
                    intent.removeExtra("uploadIds");
                }
            } else {
                retryPendingUploads();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        CharSequence sequence = item.getTitle();
        if(sequence == null) {
            return false;
        }

        String title = sequence.toString();
        if(title.equalsIgnoreCase("Cancel")) {
            return false;
        }

        // The group id of a context menu item holds the row position.
        int rowIndex = item.getGroupId();
        TransferListAdapter.ListRow row = (TransferListAdapter.ListRow)this.adapter.getItem(rowIndex);

        JSONObject sound = row.object;

        if(title.equalsIgnoreCase("Delete")) {
            // Deleting a downloaded row removes its sound file, an uploaded row drops its record,
            // and a failed row drops the record and its staged files; other row types only trigger
            // the refresh.
            if(row.type == TransferListAdapter.RowType.DOWNLOADED) {
                SoundListStore.deleteSoundFile(sound);
            } else if(row.type == TransferListAdapter.RowType.UPLOADED) {
                SoundListStore.removeUpload(sound);
            } else if(row.type == TransferListAdapter.RowType.FAILED) {
                SoundListStore.removeUpload(sound);
                SoundListStore.deleteStagingFiles(sound);
            }
            refreshUi();
            return true;
        } else if(title.equalsIgnoreCase("Open")) {
            MarketUtils.playSound(getActivity(), sound);
            return true;
        } else if(title.equalsIgnoreCase("View")) {
            String uid = MarketJsonParser.getResolvedUid(sound);
            MarketUtils.showSoundDetails(getActivity(), uid, false);
        }

        return false;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setHasOptionsMenu(true);
        setMenuVisibility(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);

        if(info instanceof AdapterView.AdapterContextMenuInfo == false) {
            return;
        }

        AdapterView.AdapterContextMenuInfo acm = (AdapterView.AdapterContextMenuInfo)info;
        Object obj = this.adapter.getItem(acm.position);
        if((obj instanceof TransferListAdapter.ListRow) == false) {
            return;
        }

        TransferListAdapter.ListRow row = (TransferListAdapter.ListRow)obj;
        JSONObject sound = row.object;

        if(sound == null) {
            return;
        }

        ListView lv = getListView();
        if(lv == null) {
            return;
        }

        String title = MarketJsonParser.getLabelOrSoundLabel(sound);

        if(view.getId() == lv.getId()) {
            menu.setHeaderTitle(title);

            if(row.type != TransferListAdapter.RowType.DOWNLOADING && row.type != TransferListAdapter.RowType.UPLOADING) {
                File file = MarketUtils.getSoundFile(sound);
                String uid = MarketJsonParser.getResolvedUid(sound);

                if(file != null && file.exists()) {
                    menu.add(acm.position, acm.position, 0, "Open");
                }

                if(uid != null && uid.length() > 0) {
                    menu.add(acm.position, acm.position, 0, "View");
                }

                menu.add(acm.position, acm.position, 0, "Delete");
                // Added with default ids; onContextItemSelected handles it by title before reading
                // the group id.
                menu.add("Cancel");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_transfers, container, false);
    }

    @Override
    public void onDestroyView() {
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.v(TAG, "On Low Memory");
    }

    @Override
    public void onResume() {

        super.onResume();
        handleIntentExtras(getActivity().getIntent());

    }

    @Override
    public void onStart() {
        super.onStart();

        TransferManager tman = TransferManager.getInstance(getActivity());
        tman.addListener(this);

        setupListView();
    }

    @Override
    public void onStop() {
        super.onStop();

        TransferManager tman = TransferManager.getInstance(getActivity());
        tman.removeListener(this);
    }

}
