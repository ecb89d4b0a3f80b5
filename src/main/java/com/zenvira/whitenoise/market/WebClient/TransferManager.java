/*
 * Runs file downloads and multipart uploads against the market service as background tasks,
 * queuing them so that at most a set number run at once. A TransferTask is created through the
 * single TransferManager, configured with its setters, then passed to enqueue, which puts it on
 * the pending list and starts it if a slot is free. Each task's lifecycle callbacks hand events to
 * the manager, which posts them to the main thread for every registered TransferListener. When a
 * task finishes or is cancelled it is removed from both lists, and the next pending task is
 * started.
 */
package com.zenvira.whitenoise.market.WebClient;

import app.marketdata.MarketJsonParser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.compat.SoundSceneCompat;

import retrofit2.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import com.dd.plist.NSDictionary;

public class TransferManager {
    public static String LOG_TAG = "TransfersManager";

    /**
     * Callbacks always arrive on the main thread through the manager's handler; a finished task
     * gets onError when its result is non-null and onCompleted when it is null.
     */
    public interface TransferListener {
        void onStarted(TransferTask task);
        void onProgress(TransferTask task, float progress);
        void onError(TransferTask task, TransferResult result);
        void onCompleted(TransferTask task);
    }

    private static TransferManager instance;
    /**
     * When true, the download loop sleeps throttleDelayMs after every chunk it writes, so a
     * 40-chunk file takes at least 800 ms extra at the default 20 ms.
     */
    private static boolean throttled;
    private static int throttleDelayMs = 20;

    /**
     * Outcome of a failed transfer; a successful task returns no TransferResult at all, so a
     * non-null instance always means failure.
     */
    public static class TransferResult {
        public String message;
        public int code;

        public TransferResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public TransferResult() {
            this.message = "";
            this.code = 0;
        }
    }

    /**
     * Inner, not static, so each task uses the manager's context and notify methods and must be
     * built from a manager instance, for example through createTask.
     */
    public class TransferTask extends AsyncTask<Void, Float, TransferResult> {
        private String filePath;
        private List<String> files;
        private String expectedType;
        private String url;
        private String statusMessage = "";
        private JSONObject response;
        /**
         * 0 selects download and 1 selects upload in doInBackground; any other value makes the
         * task fail with code -1.
         */
        private int transferType;
        private NSDictionary userData;

        /**
         * Upload progress counters shared by all parts of one upload; totalBytes is summed while
         * the parts are built and bytesDone is advanced by each part's listener.
         */
        private long totalBytes = 0;
        private long bytesDone = 0;

        public TransferTask(int transferType, String url) {
            this.transferType = transferType;
            this.url = url;

            this.totalBytes = 0;
            this.bytesDone = 0;
        }

        public JSONObject getResponse() {
            return response;
        }

        /**
         * Runs the request synchronously on the background thread, checks status and content type,
         * then streams the body to filePath; returns null on success and a TransferResult
         * describing the failure otherwise.
         */
        private TransferResult downloadFile() {
            try {
                MarketClient client = MarketClient.getInstance(context);
                Response<ResponseBody> response = client.getService().downloadFile(url).execute();
                if (!response.isSuccessful()) {
                    // The HTTP error body is turned into a code and message by the client, and a
                    // null message is replaced with an empty string so listeners can print it.
                    MarketClient.ApiException apiError = client.parseError(response.code(), response.errorBody());
                    Log.d("TransferTask", "Transfer failed: " + apiError.getErrorMessage());
                    TransferResult result = new TransferResult();
                    result.code = apiError.getCode();
                    result.message = apiError.getErrorMessage();
                    if (result.message == null) {
                        result.message = "";
                    }
                    return result;
                }

                //Body can only be read once!
                try {
                    ResponseBody body = response.body();
                    if (body == null) {
                        TransferResult result = new TransferResult();
                        result.code = -1;
                        result.message = "Invalid body in response.";
                        return result;
                    }

                    //Validate
                    if(expectedType != null && expectedType.length() > 0) {
                        MediaType type = body.contentType();
                        // A response with no Content-Type header passes unchecked and is saved.
                        if (type != null) {
                            String strType = type.toString();
                            if (!strType.contains(expectedType)) {
                                TransferResult result = new TransferResult();
                                result.code = response.code();
                                result.message = "Failed to transfer file. Expected type: " + expectedType + " but got type: " + strType;
                                body.close();
                                return result;
                            }
                        }
                    }

                    InputStream inputStream = body.byteStream();
                    // Any existing file at filePath is overwritten from the start.
                    FileOutputStream fos = new FileOutputStream(filePath);
                    long fileSize = body.contentLength();
                    long downloaded = 0;
                    byte[] data = new byte[4096];
                    int count = 0;
                    while ((count = inputStream.read(data)) != -1) {
                        fos.write(data, 0, count);
                        downloaded += count;
                        // Fraction of the declared content length written so far; for a 16384-byte
                        // body after one 4096-byte chunk this gives 0.25, and it reaches 1.0 on
                        // the last chunk.
                        float progress = (float)downloaded / (float)fileSize;
                        publishProgress(progress);

                        //Simulates a slow download for testing.
                        if (throttled) {
                            Thread.sleep(throttleDelayMs);
                        }
                    }

                    fos.close();
                    inputStream.close();
                } catch (Exception e) {
                    Log.e("TransferTask", "Exception reading stream: " + e.getMessage());
                    TransferResult result = new TransferResult();
                    result.code = response.code();
                    result.message = "Failed to save file: " + e.getMessage();
                    return result;
                }
            } catch (Exception e) {
                Log.e("TransferTask", "Retrofit error transferring file: " + e.getMessage());
                TransferResult result = new TransferResult();
                result.code = -1;
                result.message = e.getMessage();
                if (result.message == null) {
                    result.message = "";
                }
                return result;
            }

            // Reached only after the whole body was saved; null tells notifyFinished to report
            // completion.
            return null;
        }

        /**
         * Checks files and account permissions in a fixed order, derives an upload URL when none
         * was given, builds one multipart part per known file type, and sends them in a single
         * synchronous request; returns null on success.
         */
        private TransferResult uploadFiles() {
            try {
                if (files == null || files.size() <= 0) {
                    Log.e("TransferTask", "Transfer failed because there are no files to upload.");
                    TransferResult result = new TransferResult();
                    result.code = -1;
                    result.message = "Transfer failed because there are no files to upload.";
                    return result;
                }

                // Codes 480, 481 and 482 tell listeners which login check failed: not logged in,
                // guest account, or no upload rights.
                LoginManager loginManager = LoginManager.getInstance(context);
                if (!loginManager.isLoggedIn()) {
                    Log.e("TransferTask", "Transfer failed: not logged in");
                    return new TransferResult(480, "Not logged in");
                }

                if (loginManager.isGuest()) {
                    Log.e("TransferTask", "Transfer failed: Logged in as Guest");
                    return new TransferResult(481, "Logged in as Guest");
                }

                if (!loginManager.canUpload()) {
                    Log.e("TransferTask", "Transfer failed: User does not have permission to upload.");
                    return new TransferResult(482, "Upload permission denied");
                }

                //Check specific permissions
                NSDictionary dic = getUserData();
                if (dic != null) {
                    SoundSceneCompat scene = new SoundSceneCompat(dic);
                    if (!loginManager.canUploadSounds() && scene.isSound()) {
                        Log.e("TransferTask", "Transfer failed: User does not have permission to upload sounds.");
                        return new TransferResult(482, "Sound upload Permission Denied");
                    }

                    //Check specific permissions
                    if (!loginManager.canUploadMixes() && scene.isMix()) {
                        Log.e("TransferTask", "Transfer failed: User does not have permission to upload mixes.");
                        return new TransferResult(482, "Mix upload permission denied");
                    }
                } else {
                    //Without user data the sound and mix permissions cannot be checked.
                    Log.e("TransferTask", "Failed to verify all upload permissions: User data is null, but expected a SoundScene dictionary.");
                }

                MarketClient client = MarketClient.getInstance(context);
                MarketClient.MarketApiService service = client.getService();
                // With no URL given, one is built from the resolved uid in the response set
                // earlier on this task; the new value is stored in url, so later lookups by URL
                // use it.
                if(url == null || url.length() == 0) {
                    url = client.uploadSound(MarketJsonParser.getResolvedUid(getResponse()));
                    if (url == null || url.length() <= 0) {
                        Log.e("TransferTask", "No valid upload url could be created.");
                        TransferResult result = new TransferResult();
                        result.code = 485;
                        result.message = "Invalid upload URL.";
                        return result;
                    }
                }

                List<MultipartBody.Part> multiFiles = new ArrayList<MultipartBody.Part>();
                // Part name and media type come from the file extension alone; files with other
                // extensions are skipped and add nothing to totalBytes.
                for (int i = 0; i < files.size(); i++) {
                    String file = files.get(i);

                    String type = null;
                    String name = null;
                    if (file.endsWith(".plist")) {
                        type = "text/xml";
                        name = "plist";
                    } else if (file.endsWith(".jpg")) {
                        type = "image/jpg";
                        name = "image";
                    } else if (file.endsWith(".wnd")) {
                        type = "application/octet-stream";
                        name = "sound";
                    } else if (file.endsWith(".mp3")) {
                        type = "audio/mpeg";
                        name = "preview";
                    }else{
                        Log.d("TransferTask", "Skipping file upload with unknown type: " + file);
                        continue;
                    }

                    File sourceFile = new File(file);
                    // The total grows as parts are built, before any bytes are sent, so progress
                    // is measured against the size of every part in the request.
                    totalBytes += sourceFile.length();

                    ProgressRequestBody body = new ProgressRequestBody(okhttp3.MediaType.parse(type), sourceFile);
                    body.setProgressListener(new ProgressRequestBody.ProgressListener() {
                        private long partDone = 0;

                        @Override
                        public void onProgress(int progress, long transferred, long total) {
                            // Each part reports its own running total, so only the bytes written
                            // since its last report are added to the shared counter. Example: files
                            // of 100, 200 and 700 bytes give totalBytes 1000, and 500 bytes written
                            // in all report 0.5. The clamp keeps the value at or below 1.0.
                            bytesDone += transferred - partDone;
                            partDone = transferred;

                            if(totalBytes > 0){
                                float done = (float)bytesDone / (float)totalBytes;
                                if(done > 1.0f){
                                    done = 1.0f;
                                }
                                publishProgress(done);
                            }
                        }
                    });

                    // The form field name tells the server which role the file plays, and the part
                    // keeps the file's own name.
                    MultipartBody.Part filePart = MultipartBody.Part.createFormData(name, sourceFile.getName(), body);
                    multiFiles.add(filePart);
                }

                Log.d("TransferTask", "Starting upload to: " + url);
                Response<ResponseBody> response = service.uploadSoundParts(url, multiFiles).execute();
                if (response.isSuccessful() && response.body() != null) {
                    Log.d("TransferTask", "Successfully uploaded files: " + response.message() + "(" + response.code() + ")");
                    //Return result
                    ResponseBody body = response.body();
                    // The body can be read only once, so it is read into a string before being
                    // parsed as the task's response JSON.
                    String responseString = body.string();
                    setResponse(new JSONObject(responseString));
                    return null;
                } else {
                    MarketClient.ApiException apiError = client.parseError(response.code(), response.errorBody());
                    Log.e("TransferTask", "Transfer failed with error: " + apiError.getErrorMessage() + "(" + apiError.getCode() + ")");
                    TransferResult result = new TransferResult();
                    result.code = apiError.getCode();
                    result.message = apiError.getErrorMessage();
                    if (result.message == null) {
                        result.message = "";
                    }
                    return result;
                }
            } catch(MarketClient.ApiException apiError){
                Log.e("TransferTask", "Transfer failed with error: " + apiError.getMessage());
                TransferResult result = new TransferResult();
                result.code = apiError.getCode();
                result.message = apiError.getErrorMessage();
                return result;
            } catch (Exception e) {
                Log.e("TransferTask", "Transfer failed with error: " + e.getMessage());
                TransferResult result = new TransferResult();
                result.code = -1;
                result.message = e.getMessage();
                if (result.message == null) {
                    result.message = "";
                }
                return result;
            }
        }

        @Override
        protected TransferResult doInBackground(Void... params) {
            // 0 = download, 1 = upload
            if (transferType == 0) {
                return downloadFile();
            } else if (transferType == 1) {
                return uploadFiles();
            }
            Log.e("TransferTask", "Unknown transfer type: " + transferType);
            TransferResult res = new TransferResult();
            res.code = -1;
            res.message = "Transfer failed due to unknown type. Specify either upload or download";
            return res;
        }

        public int getTransferType() {
            return transferType;
        }

        public String getUrl() {
            return url;
        }

        public String getStatusMessage() {
            return statusMessage;
        }

        public String getFilePath() {
            return filePath;
        }

        public NSDictionary getUserData() {
            return userData;
        }

        @Override
        protected void onCancelled(TransferResult result) {
            super.onCancelled(result);
            notifyFinished(this, result);
        }

        @Override
        protected void onPostExecute(TransferResult result) {
            super.onPostExecute(result);
            notifyFinished(this, result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notifyStarted(this);
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            // Each publishProgress call passes a single float, so only the first value is used.
            float progress = values[0];
            notifyProgress(this, progress);
        }

        public void setExpectedType(String expectedType) {
            this.expectedType = expectedType;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setResponse(JSONObject response) {
            this.response = response;
        }

        public void setStatusMessage(String statusMessage) {
            this.statusMessage = statusMessage;
        }

        public void setFiles(List<String> files) {
            this.files = files;
        }

        public void setUserData(NSDictionary userData) {
            this.userData = userData;
        }
    }

    /**
     * Kept from the first getInstance call; contexts passed on later calls are ignored.
     */
    private Context context;
    /**
     * Tasks that have been started and not yet removed; its size is compared against maxActive
     * before starting another.
     */
    private ArrayList<TransferTask> activeTasks;
    /**
     * FIFO queue of tasks waiting for a free slot; startNextPending always takes index 0.
     */
    private ArrayList<TransferTask> pendingTasks;
    private ArrayList<TransferListener> listeners;
    /**
     * Bound to the main looper so every listener call runs on the main thread whatever thread the
     * event came from.
     */
    private Handler mainHandler;

    /**
     * Upper limit on tasks in activeTasks; 5 unless changed by setMaxActive.
     */
    private int maxActive = 5;

    private TransferManager(Context context) {
        this.context = context;
        activeTasks = new ArrayList<TransferTask>();
        pendingTasks = new ArrayList<TransferTask>();
        listeners = new ArrayList<TransferListener>();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Searches pending tasks before active ones and matches URLs ignoring case, so the first task
     * with that URL wins; url must not be null.
     */
    private TransferTask findTask(String url) {
        for (int i = 0; i < pendingTasks.size(); i++) {
            TransferTask task = pendingTasks.get(i);
            if (url.equalsIgnoreCase(task.getUrl())) {
                return task;
            }
        }

        for (int i = 0; i < activeTasks.size(); i++) {
            TransferTask task = activeTasks.get(i);
            if (url.equalsIgnoreCase(task.getUrl())) {
                return task;
            }
        }

        return null;
    }

    /**
     * Removes the task first, which can start the next pending task, then posts the result to
     * listeners.
     */
    private void notifyFinished(final TransferTask task, final TransferResult result) {
        removeTask(task);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    TransferListener listener = listeners.get(i);
                    if(result != null){
                        listener.onError(task, result);
                    }else{
                        // Uploads and downloads both map to onCompleted; a task of any other type
                        // fails in doInBackground and so never reaches this branch.
                        if (task.getTransferType() == 0) {
                            listener.onCompleted(task);
                        } else if (task.getTransferType() == 1) {
                            listener.onCompleted(task);
                        }
                    }
                }
            }
        });
    }

    private void notifyProgress(final TransferTask task, final float progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    TransferListener listener = listeners.get(i);
                    listener.onProgress(task, progress);
                }
            }
        });
    }

    private void notifyStarted(final TransferTask task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    TransferListener listener = listeners.get(i);
                    listener.onStarted(task);
                }
            }
        });
    }

    /**
     * Starts at most one task per call, and only when something is pending and a slot is free.
     */
    private void startNextPending() {
        if (pendingTasks.size() == 0) {
            return;
        }
        //Try to start the next queued up download that has not been started yet.
        if (activeTasks.size() >= maxActive) {
            return;
        }

        TransferTask task = pendingTasks.get(0);
        pendingTasks.remove(task);
        // The head task is taken off the pending list either way; one that was already executed or
        // finished elsewhere is dropped instead of being started.
        if (task.getStatus() == AsyncTask.Status.PENDING) {
            Log.d(LOG_TAG, "Moving transfer task to active: " + task.getUrl());
            activeTasks.add(task);
            // The pool executor lets several transfers run in parallel; the serial default
            // executor would run them one at a time.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Synchronized so concurrent first calls create only one manager.
     */
    public static synchronized TransferManager getInstance(Context context) {
        if (instance == null) {
            instance = new TransferManager(context);
        }

        return instance;
    }

    /**
     * The task starts right away if fewer than maxActive are running; otherwise it waits until a
     * finishing task frees a slot.
     */
    public void enqueue(TransferTask task) {
        Log.d(LOG_TAG, "Adding transfer task to queue: " + task.getUrl());
        pendingTasks.add(task);
        startNextPending();
    }

    /**
     * Adding the same listener twice has no effect, so it is notified once per event.
     */
    public void addListener(TransferListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void cancelTask(TransferTask task) {
        if (task == null) {
            return;
        }

        // Tasks that have already finished are left alone.
        if (task.getStatus() != AsyncTask.Status.PENDING && task.getStatus() != AsyncTask.Status.RUNNING) {
            return;
        }

        if (task.isCancelled()) {
            return;
        }

        // Passing true interrupts the background thread, which can stop a blocking read or the
        // throttle sleep; the task then finishes through onCancelled.
        task.cancel(true);
    }

    public void cancelByName(String url) {
        TransferTask task = getTask(url);
        if (task != null) {
            cancelTask(task);
        }
    }

    public TransferTask createTask(int transferType, String url) {
        return new TransferTask(transferType, url);
    }

    /**
     * Returns the live list, not a copy, so callers see later changes and can alter the queue.
     */
    public List<TransferTask> getActiveTasks() {
        return activeTasks;
    }

    public List<TransferTask> getPendingTasks() {
        return pendingTasks;
    }

    public TransferTask getTask(String url) {
        return findTask(url);
    }

    /**
     * A task that is queued but not started, or already finished, reports false.
     */
    public boolean isRunning(String url) {
        TransferTask task = findTask(url);
        if (task == null) {
            return false;
        }

        return task.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Safe to call on a finished task because cancelTask skips it; removing it frees a slot, which
     * is refilled from the pending list.
     */
    public void removeTask(TransferTask task) {
        Log.d(LOG_TAG, "Removing transfer task: " + task.getUrl());
        cancelTask(task);
        pendingTasks.remove(task);
        activeTasks.remove(task);
        startNextPending();
    }

    public void removeListener(TransferListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Negative values become 1, while 0 is kept and stops any new task from starting.
     */
    public void setMaxActive(int max) {
        if (max < 0) {
            max = 1;
        }
        maxActive = max;
        // Each call either starts a task or drops one from pending, so the loop ends; raising the
        // limit starts waiting tasks at once.
        while (pendingTasks.size() > 0 && activeTasks.size() < maxActive) {
            startNextPending();
        }
    }
}
