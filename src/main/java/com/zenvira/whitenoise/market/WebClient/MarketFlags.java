/*
 * Keeps an app-wide, per-user cache of boolean flags and numeric counts, keyed by a set uid or a
 * "set/item" path, and syncs the flags with the market server. The flags are loaded from a plist
 * file at construction and written back only by saveFlags, while counts live only in memory.
 * getFlag, hasFlag, setFlag and toggleFlag first call syncUserId, which refuses without a server
 * session and wipes both maps when the logged-in user id differs from the one stored under
 * "_userid". fetchServerFlags and postServerFlag go through MarketClient, apply the replies to the
 * flag map and notify the registered FlagListeners, and pending lists drop a second request for a
 * uid already in flight. toggleFavorite takes a separate path that updates the session's
 * ProfileData instead of the flag map.
 */
package com.zenvira.whitenoise.market.WebClient;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.dd.plist.NSObject;

import app.market.MarketUtils;
import app.marketdata.MarketJsonParser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.common.DictionaryObject;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login callbacks below re-run syncUserId, so a change of account clears the cache as soon as it
 * is reported.
 */
public class MarketFlags implements LoginManager.LoginListener {

    public interface FavoriteCallback {
        void onResult(boolean result);
    }

    public interface FlagListener {
        void onFlagsFetched(String uid, JSONObject object);
        void onFlagsApplied(String uid, JSONObject object);
    }

    /**
     * Created lazily by getInstance and never replaced.
     */
    private static MarketFlags instance;

    private final Context appContext;
    /**
     * NSNumber values keyed like flags. Nothing here saves this map, so counts start empty on each
     * launch.
     */
    private final NSDictionary counts;
    /**
     * NSNumber booleans per key plus one NSString under "_userid" naming the user the entries
     * belong to.
     */
    private final NSDictionary flags;
    private final ArrayList<FlagListener> listeners;
    private final Drawable redFilledIcon, redOutlineIcon, grayFilledIcon, plainIcon, plainOutlineIcon;
    /**
     * Uids with a fetch in flight, added before the request and removed in both callbacks.
     */
    private final ArrayList<String> pendingFetches;
    /**
     * Uids with a post in flight, managed the same way as pendingFetches.
     */
    private final ArrayList<String> pendingPosts;

    protected MarketFlags(Context context) {
        if(context == null) throw new IllegalArgumentException("Context must not be null.");
        // The long-lived singleton keeps the application context rather than the caller's context,
        // which may be an activity.
        appContext = context.getApplicationContext();
        counts = new NSDictionary();
        flags = new NSDictionary();
        listeners = new ArrayList<>();
        pendingFetches = new ArrayList<>();
        pendingPosts = new ArrayList<>();

        // mutate() gives this drawable its own state, so the color filter does not tint other
        // users of the same resource. ic_heart is loaded twice so the red and gray copies stay
        // independent.
        redFilledIcon = ContextCompat.getDrawable(appContext, R.drawable.ic_heart).mutate();
        redFilledIcon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);

        redOutlineIcon = ContextCompat.getDrawable(appContext, R.drawable.ic_heart_outline).mutate();
        redOutlineIcon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);

        grayFilledIcon = ContextCompat.getDrawable(appContext, R.drawable.ic_heart).mutate();
        grayFilledIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

        plainIcon = ContextCompat.getDrawable(appContext, R.drawable.ic_heart_plain).mutate();
        plainOutlineIcon = ContextCompat.getDrawable(appContext, R.drawable.ic_heart_outline_plain).mutate();

        LoginManager lm = LoginManager.getInstance(appContext);
        // Registers before loading the file, so the stored "_userid" is checked against the
        // session on the first flag call.
        lm.addListener(this);

        try {
            String path = Utils.getDataDirWithFile(appContext, ".flags.plist");
            // Any exception from reading or parsing is caught below and logged, and the cache then
            // starts empty.
            NSObject plist = PropertyListParser.parse(path);
            if(plist != null && plist instanceof NSDictionary) {
                NSDictionary dict = (NSDictionary)plist;
                // The loaded entries include "_userid", so a switch of account since the last save
                // is detected on first use.
                flags.putAll(dict);
            }
        } catch (Exception e) {
            Log.e("MarketData", "Failed to load flags from file: " + e.getMessage());
        }
    }

    /**
     * Rebuilds the uid and applies the server's reply. Example: set "s1", item "7" gives uid
     * "s1/7". A deleteJson of "uploadFlag" stores false, and a postJson of "uploadFlag" stores
     * true. Because the add check runs second, it wins when both are present.
     */
    private void handleFlagResponse(String set, String item, JSONObject response) {
        String deleteOp = MarketJsonParser.getString(response, "deleteJson");
        String addOp = MarketJsonParser.getString(response, "postJson");
        long count = MarketJsonParser.getLong(response, "Total");

        String uid = set;
        if(item != null && item.length() != 0) {
            uid = String.format("%s/%s", set, item);
        }

        if(deleteOp != null && deleteOp.equals("uploadFlag")) {
            setFlag(uid, false);
        }
        if(addOp != null && addOp.equals("uploadFlag")) {
            setFlag(uid, true);
        }

        // A negative Total leaves the cached count as it was.
        if(count >= 0) {
            setCount(uid, count);
        }

        // Listeners get the combined uid, not the set and item separately.
        for(int t = 0; t < listeners.size(); t++) {
            FlagListener listener = listeners.get(t);
            listener.onFlagsApplied(uid, response);
        }
    }



    /**
     * Returns false with no server session or an empty user id, and all gated flag calls then do
     * nothing. On a new id it clears both maps before storing the id. The reverse order would wipe
     * the id it just wrote. The map change is not saved here.
     */
    private boolean syncUserId() {

        LoginManager lm = LoginManager.getInstance(appContext);
        if(!lm.isServerSession()) {
            return false;
        }

        boolean result = true;
        String userId = lm.getUserId();
        if (userId == null || userId.length() == 0) {
            result = false;
        }
        else {
            String stored = DictionaryObject.getStringForKey(flags, "_userid");
            // A missing stored id counts as "", so the first logged-in call on a fresh cache
            // always clears and records the id.
            if (stored == null) stored = "";
            if (!userId.equals(stored)) {
                Log.d("MarketData", "New User ID [" + userId + "] detected from previous User ID [" + stored + "]. Resetting local user flags and counts.");
                clearFlags();
                NSString userIdString = new NSString(userId);
                flags.put("_userid", userIdString);
            }
        }
        return result;
    }

    /**
     * Synchronized so two threads cannot build two instances. The context matters only on the
     * first call.
     */
    public static synchronized MarketFlags getInstance(Context context) {
        if(instance == null) instance = new MarketFlags(context);
        return instance;
    }

    /**
     * Changes only the local map and never posts to the server. A false result can mean either
     * toggled off or no session.
     */
    public boolean toggleFlag(String key) {
        if(!syncUserId()) {
            return false;
        }

        boolean result = !getFlag(key);
        setFlag(key, result);
        return result;
    }

    @Override
    public void onLoginError(int code, String error) {
        // Nothing.
    }

    /**
     * Returns the red filled heart for on and the gray filled heart for off.
     */
    public Drawable toggleIcon(String key) {
        boolean toggle = toggleFlag(key);
        return getFilledIcon(toggle);
    }

    public Drawable toggleIconPlain(String key) {
        boolean toggle = toggleFlag(key);
        return getPlainIcon(toggle);
    }

    /**
     * Resyncs on every status report as well as on success, so the stored id follows the current
     * account.
     */
    @Override
    public void onLoginSuccess() {
        syncUserId();
    }

    public void addListener(FlagListener listener) {
        if(listener == null) return;
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Returns 0 for a missing key or a non-number value. Counts are not gated by the user check.
     */
    public long getCount(String key) {
        long result = 0;
        NSObject count = counts.get(key);
        if(count != null && count instanceof NSNumber) {
            NSNumber pr = (NSNumber)count;
            result = pr.longValue();
        }
        return result;
    }

    /**
     * Accepts NSNumber or NSString values. A missing key or any other type reads as false.
     */
    public boolean getFlag(String key) {
        if(!syncUserId()) {
            return false;
        }

        boolean result = false;
        NSObject value = flags.get(key);
        if(value == null) return false;
        if(value instanceof NSNumber) {
            NSNumber primitive = (NSNumber)value;
            result = primitive.boolValue();
        }
        else if(value instanceof NSString) {
            NSString s = (NSString)value;
            result = s.boolValue();
        }
        return result;
    }

    public Drawable getFlagIcon(String key) {
        return getPlainIcon(getFlag(key));
    }

    /**
     * Reads the reply's "flags" array. An entry with an empty Item marks the set itself, and the
     * others store "uid/Item" as Value == 1. Example: uid "s1" with [{Item:"", Value:0},
     * {Item:"a", Value:1}] stores "s1" true and "s1/a" true. Without an empty-Item entry, "s1"
     * becomes false.
     */
    public void fetchServerFlags(final String uid) {

        if(!syncUserId()) {
            return;
        }

        if(uid == null || uid.length() == 0) {
            Log.e("MarketData", "Bad uid provided to MarketData for getting flags.");
            return;
        }

        // A fetch already in flight for this uid makes the call return without sending another.
        if(pendingFetches.contains(uid)) {
            return;
        }
        pendingFetches.add(uid);

        MarketClient.getInstance(appContext).fetchFlag(uid, new MarketClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray flagsArray = MarketJsonParser.getJSONArrayForKey("flags", response);

                int length = flagsArray.length();
                boolean topValue = false;
                for(int i = 0; i < length; i++) {
                    try {
                        JSONObject item = flagsArray.getJSONObject(i);
                        String key = MarketJsonParser.getString(item, "Item");
                        int value = MarketJsonParser.getInt(item, "Value");

                        if(key == null || key.length() == 0) {
                            topValue = true;
                        }
                        else {
                            String newKey = String.format("%s/%s", uid, key);
                            setFlag(newKey, value == 1);
                        }
                    }
                    catch(Exception e) {
                        Log.e("MarketData", "Error updating flags: " + e.getMessage());
                    }
                }

                setFlag(uid, topValue);

                for(int t = 0; t < listeners.size(); t++) {
                    FlagListener listener = listeners.get(t);
                    listener.onFlagsFetched(uid, response);
                }

                // Removed only after the listeners run, so a fetch for the same uid started from a
                // listener is dropped.
                pendingFetches.remove(uid);
            }

            @Override
            public void onError(final MarketClient.ApiException e) {
                Log.e("MarketData", "Failed to get server flags for " + uid + ": " + e.getErrorMessage());
                // Clearing the pending entry on error lets a later call retry.
                pendingFetches.remove(uid);
            }
        }, -2);

    }

    /**
     * Unlike hasFlag, this skips the user check.
     */
    public boolean hasCount(String key) {
        return counts.get(key) != null;
    }

    /**
     * Tells a stored false apart from no entry at all, which getFlag cannot.
     */
    public boolean hasFlag(String key)
    {
        if(!syncUserId()) {
            return false;
        }

        return flags.get(key) != null;
    }

    /**
     * Each "on" state returns a red icon. All three getters share one redFilledIcon instance for
     * the filled case.
     */
    public Drawable getOutlineIcon(boolean filled) {
        return (filled ? redOutlineIcon : plainOutlineIcon);
    }

    public Drawable getFilledIcon(boolean filled) {
        return (filled ? redFilledIcon : grayFilledIcon);
    }

    public Drawable getPlainIcon(boolean filled) {
        return (filled ? redFilledIcon : plainIcon);
    }

    /**
     * Checks the session profile's favorites, not the flag map. It needs a non-empty key and a
     * logged-in user, not necessarily a server session.
     */
    public boolean isFavorite(int type, JSONObject data) {
        String key = getFavoriteKey(type, data);
        if(key == null || key.length() == 0) {
            return false;
        }

        LoginManager lm = LoginManager.getInstance(appContext);
        if(!lm.isLoggedIn()) {
            return false;
        }

        ProfileData profile = lm.getSession();
        if(profile == null) {
            return false;
        }

        return profile.isFavorite(type, data);
    }

    public void removeListener(FlagListener listener) {
        if(listener == null) return;
        if(listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onLoginStatus(int status) {
        syncUserId();
    }

    /**
     * This also drops "_userid", so the next syncUserId under a session clears again and stores
     * the id afresh.
     */
    public void clearFlags() {
        flags.clear();
        counts.clear();
    }

    /**
     * The flag map, including "_userid", is written as an XML plist only when this is called, and
     * counts are not written.
     */
    public void saveFlags() {
        try {
            String path = Utils.getDataDirWithFile(appContext, ".flags.plist");
            PropertyListParser.saveAsXML(flags, new File(path));
        } catch (Exception e) {
            Log.e("MarketData", "Failed to save flags to file: " + e.getMessage());
        }
    }

    /**
     * No user check, so counts survive a failed sync until the next clear.
     */
    public void setCount(String key, long count) {
        counts.put(key, new NSNumber(count));
    }

    /**
     * Dropped silently without a synced user.
     */
    public void setFlag(String key, boolean value) {
        if(!syncUserId()) {
            return;
        }

        flags.put(key, new NSNumber(value));
    }

    /**
     * Splits the uid into set and item and posts the value. Example: "s1/a/b" posts set "s1", item
     * "a". "s1/" splits to ["s1"] because trailing empty strings are dropped, giving item "". The
     * local flag changes only when the reply arrives.
     */
    public void postServerFlag(final String uid, final boolean value) {

        if(!syncUserId()) {
            return;
        }

        if(uid == null || uid.length() == 0) {
            Log.e("MarketData", "Bad server flag provided to MarketData for setting of flag");
            return;
        }

        if(pendingPosts.contains(uid)) {
            return;
        }

        boolean hasItem = uid.contains("/");

        final String set, item;
        if(hasItem) {
            String[] parts = uid.split("/");
            set = parts[0];
            if(parts.length > 1) {
                item = parts[1];
            }
            else {
                item = "";
            }
        }
        else {
            set = uid;
            item = "";
        }

        // Added only after validation, so rejected input never leaves a stuck pending entry.
        pendingPosts.add(uid);

        MarketClient client = MarketClient.getInstance(appContext);
        client.flagItemDefault(set, item, value ? 1 : 0, new MarketClient.ActionCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // handleFlagResponse rebuilds "set/item" from the parts, which differs from uid
                // when the uid had more than one slash.
                handleFlagResponse(set, item, response);
                pendingPosts.remove(uid);
            }

            @Override
            public void onError(final MarketClient.ApiException e) {
                Log.e("MarketData", "Failed to post server flags for " + uid + ": " + e.getMessage());
                pendingPosts.remove(uid);
            }
        });
    }

    /**
     * Returns "" for null data or a type other than 1, 2 or 3, and callers treat that as "no
     * favorite".
     */
    private String getFavoriteKey(int type, JSONObject data) {
        String uid = "";
        if(data == null) return uid;

        if(type == 1) {
            uid = MarketJsonParser.getResolvedUid(data);
        }
        else if(type == 2) {
            uid = MarketJsonParser.getValue(data);
        }
        else if(type == 3) {
            uid = data.optString("userId", "");
        }

        return uid;
    }

    /**
     * Returns the intended new state at once, before the server answers. The callback reports true
     * only after the server accepts and the profile is updated. Without a server session it
     * prompts for login and reports false.
     */
    public boolean toggleFavorite(final int type, final JSONObject data, final FavoriteCallback callback) {
        LoginManager lm = LoginManager.getInstance(appContext);
        if(!lm.isServerSession()) {
            // Show login activity.
            MarketUtils.showLogin(AppContext.getTopActivity(), false);
            if(callback != null) callback.onResult(false);
            return false;
        }

        final String key = getFavoriteKey(type, data);
        if(key == null || key.length() == 0) {
            if(callback != null) callback.onResult(false);
            return false;
        }

        final ProfileData profile = lm.getSession();
        if(profile == null) {
            if(callback != null) callback.onResult(false);
            return false;
        }
        boolean current = profile.isFavorite(type, data);
        // The new value is the opposite of what the cached profile holds now.
        final int newValue = current ? 0 : 1;
        MarketClient client = MarketClient.getInstance(appContext);
        client.flagItem(type, key, "", newValue, new MarketClient.ActionCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if(newValue == 0) {
                    profile.removeFavorite(type, data);
                    // For types above 1, the favorite key also names a topic, subscribed on add
                    // and unsubscribed on remove.
                    if(type > 1) MarketUtils.unsubscribeTopic(key);

                }
                else {
                    profile.addFavorite(type, data);
                    if(type > 1) {
                        // label_ok stays as the prompt title for any type above 3.
                        int res = R.string.label_ok;
                        switch (type) {
                            case 2:
                                res = R.string.info_favorite_tag;
                                break;
                            case 3:
                                res = R.string.info_favorite_user;
                                break;
                        }
                        MarketUtils.subscribeTopic(key);
                        MarketUtils.promptNotifications(AppContext.getTopActivity(), res, R.string.info_favorite_notify_message);
                    }
                }

                if(type == 1) {
                    // Only type 1 also updates the flag map, using the key as the set uid.
                    handleFlagResponse(key, null, response);
                }

                if(callback != null) callback.onResult(true);
            }

            @Override
            public void onError(MarketClient.ApiException e) {
                Log.e("MarketData", "Failed to post favorite flag: " + e.getErrorMessage());
                if(callback != null) callback.onResult(false);
            }
        });

        return newValue == 1;
    }

}
