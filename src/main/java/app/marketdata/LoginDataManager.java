/*
 * Keeps one process-wide JSON profile of login and install data, mirrored to a .marketProfile file
 * in the app data directory. Construction runs initialize, which loads the file into the profile,
 * records version details for five package names, and writes the result back. Callers then read
 * and change that same JsonObject through typed getters and setters, and changes stay in memory
 * until saveProfile is called. File reads and writes synchronize on one private lock, while the
 * getters and setters take no lock.
 */
package app.marketdata;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.Set;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

public class LoginDataManager {

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static LoginDataManager instance;

    /**
     * Serializes the file read in loadProfile and the file write in saveProfile, so a write never
     * interleaves with a read of the same file.
     */
    private final Object lock = new Object();

    private final Context context;

    /**
     * Final, so loading and setProfile change this one object in place, and a reference returned
     * by getProfile sees every later change.
     */
    private final JsonObject profile;

    private LoginDataManager(Context context) {
        if(context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // The application context is kept rather than the caller's, so the singleton does not hold
        // on to an activity or service.
        this.context = context.getApplicationContext();
        this.profile = new JsonObject();

        // Disk reads, package lookups and a save all run before the constructor returns, so the
        // first getInstance call blocks on all of them.
        this.initialize();
    }

    /**
     * Only the first call's context is used; later calls ignore their argument and return the
     * existing instance. The method is synchronized so two threads cannot each build an instance.
     */
    public static synchronized LoginDataManager getInstance(Context context) {
        if(instance == null) {
            instance = new LoginDataManager(context);
        }
        return instance;
    }

    /**
     * A null or empty name falls back to .marketProfile; both callers here pass that name
     * themselves.
     */
    private String getDataFilePath(final String filename) {
        String file = filename;
        if(file == null || file.length() == 0) {
            // Use default shared data.
            Log.w("MarketLoginData", "Filename was not specified for data path. Defaulting to .sharedDataFile");
            file = ".marketProfile";
        }

        return Utils.getDataDirWithFile(this.context, file);
    }

    /**
     * A missing file is not an error, and the profile keeps whatever it already holds. A file that
     * parses to null also leaves it unchanged, and read or parse exceptions are logged, not
     * thrown.
     */
    private synchronized void loadProfile() {
        Log.d("MarketLoginData", "Loading MarketProfile data...");

        String filePath = this.getDataFilePath(".marketProfile");
        File profileData = new File(filePath);
        if(!profileData.exists()) {
            return;
        }

        if(profileData.canRead()) {
            synchronized (lock) {
                InputStreamReader reader = null;
                FileInputStream stream = null;
                JsonReader jReader = null;
                try {
                    Gson codec = new GsonBuilder().create();

                    stream = new FileInputStream(profileData);
                    reader = new InputStreamReader(stream);
                    jReader = codec.newJsonReader(reader);

                    JsonObject profile = codec.fromJson(jReader, JsonObject.class);
                    if(profile != null) {
                        // The clear call comes first so that keys absent from the file do not
                        // survive a reload.
                        GsonHelper.clear(this.profile);
                        GsonHelper.copy(profile, this.profile);
                    }

                } catch (Exception ex) {
                    Log.e("MarketLoginData", "Failed to read MarketLoginData file: " + ex.getMessage());
                } finally {
                    Utils.tryCloseHandle(stream);
                    Utils.tryCloseHandle(reader);
                    Utils.tryCloseHandle(jReader);
                }
            }
        } else {
            Log.e("MarketLoginData", "MarketLoginData file exists, but cannot be read at path: " + filePath);
        }
    }

    /**
     * Stores two keys per installed package: for a package name P, the versionName goes under P
     * and the versionCode goes under P.versionCode as a string. If the package is absent nothing
     * is written, so values loaded from an earlier file remain.
     */
    private void loadPackageVersion(final String pkg) {
        PackageInfo info = Utils.getPackageInfo(this.context, pkg);
        if(info != null) {
            Log.d("MarketLoginData", pkg + " version installed " + info.versionName);
            setString(pkg, info.versionName);
            setString(pkg + ".versionCode", String.valueOf(info.versionCode));
        } else {
            Log.d("MarketLoginData", pkg + " is not installed");
        }
    }

    public void setString(String key, String value) {
        GsonHelper.set(this.profile, key, value);
    }

    public void setInt(String key, int value) {
        GsonHelper.set(this.profile, key, value);
    }

    public void clear() {
        GsonHelper.clear(this.profile);
    }

    public JsonObject getProfile() {
        return profile;
    }

    public String getLoginType() {
        return this.getStringValue("loginType");
    }

    public String getStringValue(String key) {
        return GsonHelper.getStringForKey(this.profile, key, "");
    }

    /**
     * A missing key gives 0. A value GsonHelper reads as boolean true gives 1; otherwise the
     * integer reading of the value is returned, with 0 as its default.
     */
    public int getIntValue(String key) {
        int value = 0;
        if(GsonHelper.containsKey(this.profile, key)) {

            if(GsonHelper.getBoolForKey(this.profile, key, false)) {
                value = 1;
            } else {
                value = GsonHelper.getIntForKey(this.profile, key, 0);
            }
        }
        return value;
    }

    /**
     * Reads from the nested stats object rather than the top level, defaulting to 0.
     */
    public long getStatLong(String key) {
        JsonObject stats = GsonHelper.getJsonObjectForKey(this.profile, "stats");
        return GsonHelper.getLongForKey(stats, key, 0);
    }

    public long getLongValue(String key) {
        return GsonHelper.getLongForKey(this.profile, key, 0);
    }

    /**
     * The order matters: the file is loaded before package versions are set, so fresh versions
     * overwrite stored ones, and the save comes last to persist them.
     */
    public void initialize() {

        this.loadProfile();

        Log.d("MarketLoginData", "===== Begin Device Info ======");
        Log.d("MarketLoginData", Utils.getDeviceInformationAsString());
        Log.d("MarketLoginData", "Device id: " + Utils.getDeviceId(context));

        this.loadPackageVersion("com.zenvira.whitenoise.market");
        this.loadPackageVersion("com.zenvira.whitenoise.full");
        this.loadPackageVersion("com.zenvira.whitenoise.lite");
        this.loadPackageVersion("com.zenvira.whitenoise.pro");
        this.loadPackageVersion("com.zenvira.whitenoise.baby");

        Log.d("MarketLoginData", "===== End Device Info  ======");

        // Make sure profile is saved
        this.saveProfile();
    }

    public static boolean isEmailLogin(String type) {
        return isNonEmpty(type) && "email".equalsIgnoreCase(type);
    }

    public static boolean isFacebookLogin(String type) {
        return isNonEmpty(type) && "facebook".equalsIgnoreCase(type);
    }

    public static boolean isGoogleLogin(String type) {
        return isNonEmpty(type) && "google".equalsIgnoreCase(type);
    }

    public static boolean isGuestLogin(String type) {
        return isNonEmpty(type) && "guest".equalsIgnoreCase(type);
    }

    /**
     * Unlike the other checks, this one treats null, an empty string and any casing of none as no
     * login.
     */
    public static boolean isNoLogin(String type) {
        return !isNonEmpty(type) || "none".equalsIgnoreCase(type);
    }

    private static boolean isNonEmpty(String loginType) {
        return loginType != null && loginType.length() > 0;
    }

    /**
     * Every hasX method reads loginType, which getStringValue returns as empty when unset, so with
     * no stored type only hasNoLogin is true.
     */
    public boolean hasEmailLogin() {
        return isEmailLogin(this.getStringValue("loginType"));
    }

    public boolean hasFacebookLogin() {
        return isFacebookLogin(this.getStringValue("loginType"));
    }

    public boolean hasGoogleLogin() {
        return isGoogleLogin(this.getStringValue("loginType"));
    }

    public boolean hasGuestLogin() {
        return isGuestLogin(this.getStringValue("loginType"));
    }

    public boolean hasNoLogin() {
        return isNoLogin(this.getStringValue("loginType"));
    }

    public void logProfile() {

        Log.d("MarketLoginData", "===== Begin Profile Data ======");
        Set<Map.Entry<String, JsonElement>> entrySet = this.profile.entrySet();

        for(Map.Entry<String, JsonElement> entry : entrySet) {
            String key = entry.getKey();
            JsonElement val = entry.getValue();

            Log.d("MarketLoginData", String.format("%s=%s",key,val.toString()));
        }

        Log.d("MarketLoginData", "===== End Profile Data ======");
    }

    /**
     * Writes through AtomicFile, so the previous file stays intact unless finishWrite completes;
     * on any exception failWrite discards the partial output. The method returns true only after
     * finishWrite has run.
     */
    public boolean saveProfile() {

        if(this.profile == null) {
            return false;
        }

        String filePath = this.getDataFilePath(".marketProfile");
        File profileData = new File(filePath);

        boolean retVal = false;

        synchronized (this.lock) {
            androidx.core.util.AtomicFile sf = null;
            FileOutputStream f = null;
            OutputStreamWriter writer = null;
            JsonWriter jWriter = null;
            try {
                sf = new androidx.core.util.AtomicFile(profileData);
                f = sf.startWrite();
                writer = new OutputStreamWriter(f);

                // Output is pretty-printed with a two-space indent, and Gson parses it back the
                // same way in loadProfile.
                Gson codec = new GsonBuilder().setPrettyPrinting().create();
                jWriter = codec.newJsonWriter(writer);
                jWriter.setIndent("  ");

                codec.toJson(this.profile, jWriter);

                jWriter.flush();

                sf.finishWrite(f);

                retVal = true;
            } catch (Exception ex) {
                Log.e("MarketLoginData", "Failed to save MarketLoginData: " + ex.getMessage());
                if(sf != null) {
                    sf.failWrite(f);
                }
            } finally {
                Utils.tryCloseHandle(f);
                Utils.tryCloseHandle(writer);
                Utils.tryCloseHandle(writer);
                Utils.tryCloseHandle(jWriter);
            }
        }

        return retVal;
    }

    /**
     * A null argument is ignored. Unlike loadProfile there is no clear, so keys from the argument
     * are added or overwritten while other existing keys stay. Nothing is written to disk here.
     */
    public void setProfile(JsonObject profile) {
        if(profile == null) {
            return;
        }

        GsonHelper.copy(profile, this.profile);
    }

    public void setLoginType(String loginType) {
        this.setString("loginType", loginType);
    }
}
