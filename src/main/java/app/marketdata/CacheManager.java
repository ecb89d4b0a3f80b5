/*
 * Static file cache under the "cm" folder of the app cache directory, storing JSON documents and
 * bitmaps keyed by a guid. init must run first so that appContext is set, because every path
 * starts from getCachePath. getCacheFile maps a guid to an MD5-named file inside a category
 * subfolder and creates that folder as needed. Reads and writes log and swallow failures,
 * returning null or doing nothing. The clear methods delete either the whole tree or one category
 * folder.
 */
package app.marketdata;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONObject;

public class CacheManager {
    /**
     * Application context kept from init. getCachePath reads it, so every path method depends on
     * init having run.
     */
    private static Context appContext;

    public static void clearCache() {
        String path = getCachePath();
        boolean result = Utils.fileRemoveDirectory(path);
        Log.d("CacheManager", "Removed cache path " + path + " result: " + result);
    }

    public static void clearCacheGroup(String group) {
        String path = getCachePath();
        // getCachePath ends in "cm", so a separator is appended here before the group name, giving
        // .../cm/group.
        if (path.charAt(path.length()-1) != File.separatorChar)
            path += File.separatorChar;
        path += group;
        boolean result = Utils.fileRemoveDirectory(path);
        Log.d("CacheManager", "Removed cache group: " + path + " result: " + result);
    }

    /**
     * Returns -1 when the file is missing, and otherwise the whole seconds since its last
     * modification, using integer division. For example, a file 90500 ms old gives 90.
     */
    public static long getFileAgeSeconds(String path) {
        File fd = new File(path);
        if (!fd.exists()) {
            return -1;
        }
        long time = fd.lastModified();

        return (System.currentTimeMillis() - time) / 1000;
    }

    public static long getJsonAgeSeconds(String guid) {
        String file = getCacheFile(guid, "json", ".json");
        return getFileAgeSeconds(file);
    }

    public static void init(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Context must not be null.");
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // held by the static field.
        appContext = context.getApplicationContext();
    }

    public static void saveJson(String guid, JSONObject json) {
        String path = getCacheFile(guid, "json", ".json");
        String data = json.toString();
        FileWriter writer = null;
        try {
            writer = new FileWriter(path);
            writer.write(data);
            writer.flush();
            Utils.tryCloseHandle(writer);
            Log.d("CacheManager", "Saved json to file " + path);
        } catch (Exception e) {
            Log.e("CacheManager", "Failed to save json to file: " + e.getMessage());
            Utils.tryCloseHandle(writer);
        }
    }

    /**
     * Lowercases the guid before hashing, so guids that differ only in case share one file. For
     * example, guid "AB" with category "json" and extension ".json" becomes <cache>/cm/json/<md5
     * of "ab">.json. An extension without a leading dot gets one added, and a null extension, as
     * the bitmap methods pass, leaves no suffix. Any exception yields an empty string, which
     * callers then use as the path.
     */
    public static String getCacheFile(String guid, String category, String extension) {
        try {
            String guid_md5 = Utils.getMD5Hash(guid.toLowerCase());
            String pref_path = getCachePath();

            if (category != null && category.length() > 0) {
                if (pref_path.charAt(pref_path.length() - 1) != File.separatorChar) {
                    pref_path += File.separatorChar;
                }
                pref_path += category + File.separator;
            }

            File dirs = new File(pref_path);
            if (!dirs.exists()) {
                dirs.mkdirs();
                dirs.createNewFile();
            }

            String file = pref_path + guid_md5;

            if (extension != null && extension.length() > 0) {
                if (extension.charAt(0) != '.')
                    file += ".";
                file += extension;
            }
            return file;
        } catch (Exception e) {
            Log.e("CacheManager", "Failed to create new file: " + e.getMessage());
            return "";
        }
    }

    public static String getCachePath() {
        String pref_path = Utils.getCacheDir(appContext);
        if (pref_path.charAt(pref_path.length()-1) != File.separatorChar) {
            pref_path += File.separatorChar;
        }
        pref_path += "cm";
        return pref_path;
    }

    public static JSONObject readJson(String guid) {
        String file = getCacheFile(guid, "json", ".json");
        FileReader reader = null;
        try {
            // A missing file falls through to return null without logging an error.
            if (Utils.fileExists(file)) {
                JsonParser parser = new JsonParser();
                reader = new FileReader(file);
                // The file is parsed with Gson and then re-serialised into an org.json JSONObject,
                // the type that saveJson accepts.
                JsonElement document = parser.parse(reader);
                Utils.tryCloseHandle(reader);
                Log.d("CacheManager", "Read json from file " + file);
                return new JSONObject(document.toString());
            }
        } catch (Exception e) {
            Log.e("CacheManager", "Failed to read json file: " + e.getMessage());
            Utils.tryCloseHandle(reader);
        }
        return null;
    }

    public static Bitmap readBitmap(String guid, String category) {
        try {
            String output = getCacheFile(guid, category, null);
            FileInputStream fs = new FileInputStream(output);
            Bitmap result = BitmapFactory.decodeStream(fs);
            BitmapFactory.decodeStream(fs);
            Utils.tryCloseHandle(fs);
            return result;
        } catch (Exception e) {
            Log.e("CacheManager", "Failed to decode bitmap: " + e.getMessage());
        }
        return null;
    }

    public static void saveBitmap(Bitmap image, String guid, String category) {
        if (image == null)
            return;
        try {
            String output = getCacheFile(guid, category, null);
            FileOutputStream fso = new FileOutputStream(output);
            // Stored as PNG. The quality argument of 100 has no effect because PNG encoding is
            // lossless.
            image.compress(Bitmap.CompressFormat.PNG, 100, fso);
            Utils.tryCloseHandle(fso);
        } catch (Exception e) {
            Log.e("CacheManager", "Failed to save bitmap: " + e.getMessage());
        }
    }
}
