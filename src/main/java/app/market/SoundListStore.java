/*
 * Keeps four lists of sound JSON objects: finished downloads, and finished, failed and existing
 * uploads. Each list is mirrored in its own file under the downloading directory. Every public
 * read or change first calls loadLists, which fills a list from its file only while its field is
 * still null; after that, the in-memory list is the copy all callers share. Each change rewrites
 * that list's whole file. Sounds are matched by resolved uid ignoring case, and recording a
 * successful upload also drops the sound from the failed list.
 */
package app.market;

import app.marketdata.MarketJsonParser;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SoundListStore {

    /**
     * Each field is null only until loadLists first runs. loadList leaves an empty list, not null,
     * when its file is missing or unreadable.
     */
    private static ArrayList<JSONObject> existingUploads;
    private static ArrayList<JSONObject> failedUploads;
    private static ArrayList<JSONObject> successfulUploads;
    private static ArrayList<JSONObject> successfulDownloads;

    /**
     * Removes the first entry with the same uid and rewrites the file; nothing is written when no
     * entry matches.
     */
    public static void removeSuccessfulUpload(JSONObject sound) {
        loadLists();
        if (successfulUploads != null) {
            int idx = indexOfSound(successfulUploads, sound);
            if (idx >= 0) {
                successfulUploads.remove(idx);
                saveList(successfulUploads, "successful_uploads");
            }
        }
    }

    /**
     * Writes every object as its JSON text, one serialized String each, replacing the file's
     * contents. Any failure is only logged, so the in-memory list and the file can then differ.
     */
    private static void saveList(ArrayList<JSONObject> arrayList, String name) {
        File cache = MarketUtils.getDownloadingFile(name);
        try (OutputStream fos = new FileOutputStream(cache);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            for (JSONObject obj : arrayList) {
                oos.writeObject(obj.toString());
            }
        } catch (Exception e) {
            Log.e("SoundFileUtils", "Failed to save download list: " + e.getMessage());
        }
    }

    /**
     * Each list is read only while its field is null. After that the file is not read again, so
     * changes made to the files by other code are not seen.
     */
    private static void loadLists() {
        if (successfulDownloads == null) {
            successfulDownloads = new ArrayList<>();
            loadList(successfulDownloads, "listsuccess");
        }

        if (successfulUploads == null) {
            successfulUploads = new ArrayList<>();
            loadList(successfulUploads, "successful_uploads");
        }

        if (failedUploads == null) {
            failedUploads = new ArrayList<>();
            loadList(failedUploads, "failed_uploads");
        }

        if (existingUploads == null) {
            existingUploads = new ArrayList<>();
            loadList(existingUploads, "existing_uploads");
        }
    }

    /**
     * Clears the list, then reads Strings until the file stream reports no bytes left, parsing
     * each as JSON. A missing file throws from the stream constructor and leaves the list empty. A
     * failure partway keeps the entries read so far. onListLoaded runs in every case.
     */
    private static void loadList(ArrayList<JSONObject> arrayList, String name) {
        final File cache = MarketUtils.getDownloadingFile(name);
        try (InputStream fis = new FileInputStream(cache);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            arrayList.clear();
            while (fis.available() > 0) {
                String json = (String) ois.readObject();
                JSONObject obj = new JSONObject(json);
                arrayList.add(obj);
            }
        } catch (Exception e) {
            Log.e("SoundFileUtils", "Exception loading sound list: " + e.getMessage());
        }

        onListLoaded(arrayList);
    }

    private static void onListLoaded(ArrayList<JSONObject> arrayList) {
    }

    // Whether the local file for the sound exists
    // @param sound The sound object to check
    // @return     True if the sound file exists
    public static boolean hasSoundFile(JSONObject sound) {
        // Checks only that the file is on disk, not whether the sound is recorded in any list.
        final File local = MarketUtils.getSoundFile(sound);
        return local.exists();
    }

    public static void addExistingUpload(JSONObject sound) {
        // Index 0 puts the newest entry first; the other add methods do the same.
        insertExistingUpload(sound, 0);
    }

    /**
     * If an entry with the same uid is already present, nothing is added or saved. An index
     * outside 0..size appends instead: with 3 entries, index 1 inserts second, while index 3, 5 or
     * -1 all append.
     */
    public static void insertExistingUpload(JSONObject sound, int index) {
        loadLists();
        if (existingUploads != null) {
            if (!containsSound(existingUploads, sound)) {
                if (index >= 0 && index <= existingUploads.size()) {
                    existingUploads.add(index, sound);
                } else {
                    existingUploads.add(sound);
                }

                // Save the list
                saveList(existingUploads, "existing_uploads");
            }
        }
    }

    public static void addFailedUpload(JSONObject sound) {
        insertFailedUpload(sound, 0);
    }

    /**
     * Same rules as insertExistingUpload: a duplicate uid is ignored and an out-of-range index
     * appends.
     */
    public static void insertFailedUpload(JSONObject sound, int index) {
        loadLists();
        if (failedUploads != null) {
            if (!containsSound(failedUploads, sound)) {
                if (index >= 0 && index <= failedUploads.size()) {
                    failedUploads.add(index, sound);
                } else {
                    failedUploads.add(sound);
                }

                // Save the list
                saveList(failedUploads, "failed_uploads");
            }
        }
    }

    // Add a successful download to the list of files
    // @param sound The sound object that was added
    public static void addSuccessfulDownload(JSONObject sound) {
        insertSuccessfulDownload(sound, 0);
    }

    public static void insertSuccessfulDownload(JSONObject sound, int index) {
        loadLists();
        if (successfulDownloads != null) {
            if (!containsSound(successfulDownloads, sound)) {
                if (index >= 0 && index <= successfulDownloads.size()) {
                    successfulDownloads.add(index, sound);
                } else {
                    successfulDownloads.add(sound);
                }

                // Save the list
                saveList(successfulDownloads, "listsuccess");
            }
        }
    }

    public static void addSuccessfulUpload(JSONObject sound) {
        insertSuccessfulUpload(sound, 0);
    }

    public static void insertSuccessfulUpload(JSONObject sound, int index) {
        loadLists();
        if (successfulUploads != null) {
            if (!containsSound(successfulUploads, sound)) {
                if (index >= 0 && index <= successfulUploads.size()) {
                    successfulUploads.add(index, sound);
                } else {
                    successfulUploads.add(sound);
                }

                // Save the list
                saveList(successfulUploads, "successful_uploads");
                // Runs only when the sound was newly added, which moves it from failed to
                // successful. A sound already in the successful list keeps any failed entry it
                // has.
                removeFailedUpload(sound);
            }
        }
    }

    public static void deleteStagingFiles(JSONObject sound) {
        // A null or empty uid gives nothing to match, so no files are deleted.
        final String uid = MarketJsonParser.getResolvedUid(sound);
        if (uid != null && uid.length() > 0) {
            // Delete any staging files for this sound
            String dir = Utils.getPreferredDataDirWithFile(
                    CoreApp.getApp(),
                    "staging",
                    null);

            // The filter keeps every file whose name contains the uid anywhere, e.g. uid ab12
            // matches ab12.wav and x_ab12_part.tmp.
            File[] files = new File(dir).listFiles((dir1, name) -> {
                return SoundListStore.matchesFileName(uid, dir1, name);
            });

            // listFiles gives null when the staging path is missing or is not a directory. A
            // failed delete is only logged, and the remaining files are still tried.
            if (files != null) {
                for (File file : files) {
                    boolean delete = file.delete();
                    if (!delete) {
                        Log.w("SoundFileUtils", "Failed to delete upload file: " + file.getAbsolutePath());
                    }
                }
            }
        }
    }

    public static boolean containsSound(ArrayList<JSONObject> arrayList, JSONObject sound) {
        for (int index = 0; index < arrayList.size(); index++) {
            if (isSameSound(sound, arrayList.get(index))) {
                return true;
            }
        }
        return false;
    }

    // Has the sound already been downloaded
    // @param sound The sound object to look for
    // @return Returns true if the sound has been downloaded
    public static boolean isDownloaded(JSONObject sound) {
        // Answers from the recorded list, not from the disk; getPendingDownloads finds recorded
        // sounds whose file is gone.
        loadLists();
        if (successfulDownloads != null) {
            return SoundListStore.containsSound(successfulDownloads, sound);
        }
        return false;
    }

    public static void deleteSoundFile(JSONObject sound) {
        // Delete the local file
        try {
            File out = MarketUtils.getSoundFile(sound);
            // A failed delete is only logged, and the sound is still removed from the download
            // list.
            boolean delete = out.delete();
            if (!delete) {
                Log.d("SoundFileUtils", "Failed to delete sound file: " + out.getAbsolutePath());
            }

            // Remove from list
            removeSuccessfulDownload(sound);
        } catch (Exception e) {
            Log.d("SoundFileUtils", "Error deleting file: " + e.getMessage());
        }
    }

    public static void removeUpload(JSONObject sound) {
        // The steps run in order inside one try, so an exception in one step skips the steps after
        // it and is only logged.
        try {
            // Delete any staging files for this sound
            deleteStagingFiles(sound);

            // Remove from list
            removeSuccessfulUpload(sound);
            removeExistingUpload(sound);
            removeFailedUpload(sound);
        } catch (Exception e) {
            Log.d("SoundFileUtils", "Error deleting file: " + e.getMessage());
        }
    }

    /**
     * Returns the first match, or -1 when there is none or the list is empty.
     */
    public static int indexOfSound(List<JSONObject> arrayList, JSONObject sound) {
        for (int index = 0; index < arrayList.size(); index++) {
            if (isSameSound(sound, arrayList.get(index))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The getters return the shared cached list itself. A caller's changes to it are seen here but
     * reach the file only when a later add or remove saves that list.
     */
    public static ArrayList<JSONObject> getSuccessfulDownloads() {
        loadLists();
        return successfulDownloads;
    }

    public static ArrayList<JSONObject> getExistingUploads() {
        loadLists();
        return existingUploads;
    }

    public static ArrayList<JSONObject> getFailedUploads() {
        loadLists();
        return failedUploads;
    }

    public static List<JSONObject> getPendingDownloads() {
        loadLists();
        List<JSONObject> list = new ArrayList<>();
        // Builds a new list, in stored order, of recorded downloads whose local file does not
        // exist.
        for (int index = 0; index < successfulDownloads.size(); index++) {
            JSONObject sound = successfulDownloads.get(index);
            if (!hasSoundFile(sound)) {
                list.add(sound);
            }
        }
        return list;
    }

    public static ArrayList<JSONObject> getSuccessfulUploads() {
        loadLists();
        return successfulUploads;
    }

    public static boolean isSameSound(JSONObject left, JSONObject right) {
        // Uids are compared ignoring case, so AB12 and ab12 count as the same sound.
        return MarketJsonParser.getResolvedUid(left).equalsIgnoreCase(
                MarketJsonParser.getResolvedUid(right));
    }

    /**
     * Only the first matching entry is removed, and the file is rewritten only when a match was
     * found.
     */
    public static void removeExistingUpload(JSONObject sound) {
        loadLists();
        if (existingUploads != null) {
            int idx = indexOfSound(existingUploads, sound);
            if (idx >= 0) {
                existingUploads.remove(idx);
                saveList(existingUploads, "existing_uploads");
            }
        }
    }

    public static void removeFailedUpload(JSONObject sound) {
        loadLists();
        if (failedUploads != null) {
            int idx = indexOfSound(failedUploads, sound);
            if (idx >= 0) {
                failedUploads.remove(idx);
                saveList(failedUploads, "failed_uploads");
            }
        }
    }

    private static boolean matchesFileName(String uid, File dir, String name) {
        // dir is not used; only the name is tested.
        return name.contains(uid);
    }

    // Remove the sound from the successful downloads
    // @param sound The sound object to remove
    public static void removeSuccessfulDownload(JSONObject sound) {
        loadLists();
        if (successfulDownloads != null) {
            int idx = indexOfSound(successfulDownloads, sound);
            if (idx >= 0) {
                successfulDownloads.remove(idx);
                saveList(successfulDownloads, "listsuccess");
            }
        }
    }
}
