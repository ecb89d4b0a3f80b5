/*
 * Static accessors that pull fields out of org.json JSONObject nodes from market responses, most
 * of them turning lookup errors into an empty string, zero, false, null or an empty container
 * instead of throwing. Most string getters go through getStringFromJson, and the numeric and
 * boolean getters parse its text, so a missing key and an unparsable value look the same to
 * callers. Some helpers fall back between alternative key spellings, read counts from a nested
 * stats object, or build absolute image and preview URLs from the MarketClient base URL. putAll,
 * putInt and putString write into a node instead of reading from it.
 */
package app.marketdata;

import app.market.MarketUtils;

import android.graphics.PointF;

import com.zenvira.library.JsonHelper;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.LoginManager;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketJsonParser extends JsonHelper {
    public static String getItunesUrl(JSONObject node) {
        return getStringFromJson(node, "ITunesUrl");
    }

    /**
     * Falls back to SoundLabel when Label is missing or empty.
     */
    public static String getLabelOrSoundLabel(JSONObject node) {
        String label = getLabel(node);
        if (label == null || label.length() == 0) {
            label = getSoundLabel(node);
        }
        return label;
    }

    public static String getLabel(JSONObject node) {
        return getStringFromJson(node, "Label");
    }

    /**
     * Returns (0, 0) when Location is absent. Lat and Lng are read as strings and parsed, with
     * latitude stored in x and longitude in y.
     */
    public static PointF getLocation(JSONObject node) {
        JSONObject location = getObjectFromJSON(node, "Location");

        float lat = 0, lng = 0;
        if (location != null) {
            lat = Float.parseFloat(getStringFromJson(location, "Lat"));
            lng = Float.parseFloat(getStringFromJson(location, "Lng"));
        }
        return new PointF(lat, lng);
    }

    public static long getMinutes(JSONObject node) {
        return getStatLong(node, "Minutes");
    }

    public static String getPlayUrl(JSONObject node) {
        return getStringFromJson(node, "PlayUrl");
    }

    /**
     * getPreviewUrl and getPreviewUrlForSound both return the same result from getSoundPreviewUrl.
     */
    public static String getPreviewUrl(JSONObject node) {
        return getSoundPreviewUrl(node);
    }

    public static String getPostedAt(JSONObject node) {
        return getStringFromJson(node, "PostedAt");
    }

    /**
     * The raw RecordDate text is passed through MarketUtils.formatDate before it is returned, and
     * getUploadDate does the same with UploadDate.
     */
    public static String getRecordDate(JSONObject node) {
        String rawDate = getStringFromJson(node, "RecordDate");
        rawDate = MarketUtils.formatDate(rawDate);
        return rawDate;
    }

    public static String getSlug(JSONObject node) {
        return getStringFromJson(node, "Slug");
    }

    /**
     * Uid wins; SoundUid is read only when Uid is missing or empty.
     */
    public static String getResolvedUid(JSONObject node) {
        String uid = getStringFromJson(node, "Uid");
        if (uid == null || uid.length() == 0) {
            uid = getSoundUid(node);
        }
        return uid;
    }

    public static String getPreviewUrlForSound(JSONObject node) {
        return getSoundPreviewUrl(node);
    }

    public static String getWhiteNoiseUrl(JSONObject node) {
        return getStringFromJson(node, "WhiteNoiseUrl");
    }

    public static String getSpotifyUrl(JSONObject node) {
        return getStringFromJson(node, "SpotifyUrl");
    }

    /**
     * Counts live under a nested Stats object; for example, {"Stats":{"Minutes":"42"}} gives 42
     * for key Minutes. A missing Stats object, a missing key or text that is not a whole number
     * yields 0, and the parse failure is logged.
     */
    public static long getStatLong(JSONObject node, String key) {
        try {
            JSONObject stats = getObjectFromJSON(node, "Stats");
            if (stats != null) {
                String value = getStringFromJson(stats, key);
                if (value != null) {
                    return Long.parseLong(value);
                }
            }
        } catch (Exception e) {
            Log.w("JsonHelper", "Failed to find Long for key: " + key);
        }
        return 0;
    }

    /**
     * Removes every occurrence of mp3, feature and postcard, then collapses the doubled commas
     * left behind and drops one trailing comma. For example, rain,mp3,ocean,feature becomes
     * rain,,ocean, then rain,ocean, and finally rain,ocean.
     */
    public static String getTags(JSONObject node) {
        String tags = getStringFromJson(node, "Tags");
        // Each ,, replacement roughly halves a run of commas, so four passes collapse the longer
        // runs left when neighbouring tags are removed.
        tags = tags.replace("mp3", "").replace("feature", "").replace("postcard", "").replace(",,", ",").replace(",,", ",").replace(",,", ",").replace(",,", ",");

        // Remove trailing comma at the end
        if (tags.length() > 0 && tags.charAt(tags.length() - 1) == ',') {
            tags = tags.substring(0, tags.length() - 1);
        }

        return tags;
    }

    public static String getUploadDate(JSONObject node) {
        String rawDate = getStringFromJson(node, "UploadDate");
        rawDate = MarketUtils.formatDate(rawDate);
        return rawDate;
    }

    /**
     * Same key and same lookup as getAvatarUrl, since getString delegates to getStringFromJson.
     */
    public static String getAvatarUrlValue(JSONObject node) {
        return getString(node, "AvatarUrl");
    }

    /**
     * Each role prefers its capitalised key, read as a boolean; when that key is absent, the
     * camel-case key is read as an integer and counts when it is 1 or more. A null user, or a user
     * with no role, gives 0, meaning no badge.
     */
    public static int getUserRoleIconRes(JSONObject user) {
        if (user == null) {
            return 0;
        }

        boolean isAdmin;
        boolean isModerator;
        boolean isSubscriber;

        if (user.has("IsAdmin")) {
            isAdmin = getBoolean(user, "IsAdmin");
        } else {
            isAdmin = user.has("isAdmin") && getInt(user, "isAdmin") >= 1;
        }

        if (user.has("IsModerator")) {
            isModerator = getBoolean(user, "IsModerator");
        } else {
            isModerator = user.has("isModerator") && getInt(user, "isModerator") >= 1;
        }

        if (user.has("IsSubscriber")) {
            isSubscriber = getBoolean(user, "IsSubscriber");
        } else if (user.has("isSubscriber")) {
            isSubscriber = getInt(user, "isSubscriber") >= 1;
        } else {
            isSubscriber = false;
        }

        // admin>moderator>subscriber>none
        if (isAdmin) {
            return R.drawable.ic_badge_admin_v1_14dp;
        } else if (isModerator) {
            return R.drawable.ic_badge_moderator_v1_14dp;
        } else if (isSubscriber) {
            return R.drawable.ic_badge_subscriber_v1_14dp;
        } else {
            return 0;
        }
    }

    /**
     * Tries DisplayName, then displayName when the first is missing or empty; if both are absent
     * the result is an empty string.
     */
    public static String getDisplayNameOrFallback(JSONObject node) {
        String displayName = getString(node, "DisplayName");
        if (displayName == null || displayName.length() == 0) {
            displayName = getString(node, "displayName");
        }
        return displayName;
    }

    /**
     * Works like getStatLong but reads the lowercase stats object instead of Stats.
     */
    public static long getUserStatLong(JSONObject node, String key) {
        try {
            JSONObject stats = getObjectFromJSON(node, "stats");
            if (stats != null) {
                String val = getStringFromJson(stats, key);
                if (val != null) {
                    return Long.parseLong(val);
                }
            }
        } catch (Exception e) {
            Log.e("JsonHelper", "Failed to find user stat for key: " + e.getMessage());
        }
        return 0;
    }

    public static String getUserUid(JSONObject node) {
        return getString(node, "UserUid");
    }

    public static String getValue(JSONObject node) {
        return getStringFromJson(node, "Value");
    }

    public static String getYouTubeUrl(JSONObject node) {
        return getStringFromJson(node, "YouTubeUrl");
    }

    public static boolean hasSlug(JSONObject jSoundInfo) {
        String slug = getSlug(jSoundInfo);
        return slug != null && slug.length() > 0;
    }

    /**
     * Empty input gives an empty string. Only paths starting with / are made absolute, by
     * prefixing the MarketClient base URL without its trailing slash; a base with no scheme gets
     * http when it contains localhost and https otherwise. A positive pixelSize then adds a size
     * suffix: =sN-c for paths containing google, otherwise a width and height query. For example,
     * /img/a.png with size 64 ends in /img/a.png?width=64&height=64.
     */
    public static String resolveImageUrl(String imageUrl, int pixelSize) {
        if (imageUrl == null || imageUrl.length() == 0) {
            return "";
        }

        String path = imageUrl;
        if (path.startsWith("/")) {
            String apiBase = MarketClient.getInstance(MarketUtils.getAppContext()).getBaseUrl();
            // The path brings its own slash, so a base ending in one drops it.
            if (apiBase.endsWith("/")) apiBase = apiBase.substring(0, apiBase.length() - 1);
            if (apiBase.startsWith("http")) {
                if (apiBase.endsWith("/") || path.startsWith("/")) {
                    path = String.format(Locale.US, "%s%s", apiBase, path);
                } else {
                    path = String.format(Locale.US, "%s/%s", apiBase, path);
                }
            } else {
                String scheme = apiBase.contains("localhost") ? "http" : "https";
                path = String.format(Locale.US, "%s://%s%s", scheme, apiBase, path);
            }
        }

        // A zero or negative size leaves the URL unchanged; getImageUrl relies on this by passing
        // 0.
        if (pixelSize > 0) {
            if (path.contains("google")) {
                path += String.format(Locale.US, "=s%d-c", pixelSize);
            } else {
                path += String.format(Locale.US, "?width=%d&height=%d", pixelSize, pixelSize);
            }
        }
        return path;
    }

    /**
     * Entries that are not objects are skipped rather than added as null, so the list can be
     * shorter than the array. A null array gives an empty list.
     */
    public static List<JSONObject> arrayToList(final JSONArray array) {
        List<JSONObject> toReturn = new ArrayList<>();
        if (array == null) {
            return toReturn;
        }
        for (int i = 0; i < array.length(); ++i) {
            JSONObject obj = getJSONObjectFromArray(array, i);
            if (obj != null) {
                toReturn.add(obj);
            }
        }
        return toReturn;
    }

    /**
     * Takes PreviewUrl, or SoundPreviewUrl when that is empty. Any value not starting with http,
     * including an empty one, is replaced by the base URL plus /preview/ plus the resolved uid;
     * for example, uid abc gives the base followed by /preview/abc. With no uid the result is
     * empty.
     */
    private static String getSoundPreviewUrl(JSONObject node) {
        String key = "PreviewUrl";
        String value = getStringFromJson(node, key);
        if (value == null || value.length() == 0) {
            key = "SoundPreviewUrl";
            value = getStringFromJson(node, key);
        }

        if (value == null) {
            value = "";
        }

        String base = "";
        if (!value.startsWith("http")) {
            String uid = getResolvedUid(node);
            if (uid != null && uid.length() > 0) {
                base = MarketClient.resolveBaseUrl(MarketUtils.getAppContext());
                value = base + "/preview/" + uid;
            } else {
                value = "";
            }
        }
        return value;
    }

    public static String getAmazonUrl(JSONObject node) {
        return getStringFromJson(node, "AmazonUrl");
    }

    public static String getAvatarUrl(JSONObject node) {
        return getStringFromJson(node, "AvatarUrl");
    }

    public static long getCommentsCount(JSONObject node) {
        return getStatLong(node, "Comments");
    }

    public static String getDisplayName(JSONObject node) {
        return getStringFromJson(node, "DisplayName");
    }

    public static long getHearts(JSONObject node) {
        return getLong(node, "Hearts");
    }

    /**
     * Boolean.valueOf yields true only for the text true in any case; a missing key reads as empty
     * and gives false.
     */
    public static boolean getBoolean(JSONObject node, String key) {
        try {
            return Boolean.valueOf(getStringFromJson(node, key));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A missing key reads as an empty string, which Integer.valueOf rejects, so it returns 0 like
     * any other unparsable text; getLong behaves the same way.
     */
    public static int getInt(JSONObject node, String key) {
        try {
            return Integer.valueOf(getStringFromJson(node, key));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Takes the key before the node, unlike the other helpers. A null node, an empty key, a
     * missing key or a non-array value all give a new empty array, never null.
     */
    public static JSONArray getJSONArrayForKey(String key, JSONObject node) {
        try {
            if (node == null || key == null || key.length() == 0) {
                return new JSONArray();
            }
            return node.getJSONArray(key);
        } catch (Exception e) {
            Log.e("JsonHelper", "Failed to retrieve results array: " + e.getMessage());
        }
        return new JSONArray();
    }

    public static JSONArray getJSONArrayFromResults(JSONObject node) {
        return getJSONArrayForKey("Results", node);
    }

    /**
     * Never returns null: a missing or non-object value becomes a new empty JSONObject that is not
     * attached to the node.
     */
    public static JSONObject getJSONObjectFrom(JSONObject node, String key) {
        JSONObject obj = getObjectFromJSON(node, key);
        if (obj == null) {
            obj = new JSONObject();
        }
        return obj;
    }

    /**
     * A null array, an out-of-range position or a non-object entry gives null; arrayToList relies
     * on this to skip entries.
     */
    public static JSONObject getJSONObjectFromArray(final JSONArray array, int pos) {
        JSONObject toReturn = null;
        try {
            if (array != null) {
                toReturn = array.getJSONObject(pos);
            }
        } catch (Exception e) {
            Log.e("JsonHelper", "Failed to get sound info from array: " + e.getMessage());
        }
        return toReturn;
    }

    public static JSONObject getJSONObjectFromResult(JSONObject node) {
        return getJSONObjectFrom(node, "Result");
    }

    public static long getLong(JSONObject node, String key) {
        try {
            return Long.valueOf(getStringFromJson(node, key));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * There is no null check here, so a null array fails inside the try block, is logged, and null
     * is returned.
     */
    public static JSONObject getObjectFromArray(final JSONArray array, int pos) {
        JSONObject toReturn = null;
        try {
            toReturn = array.getJSONObject(pos);
        } catch (Exception e) {
            Log.e("JsonHelper", "Failed to get object from array: " + e.getMessage());
        }
        return toReturn;
    }

    public static JSONObject getObjectFromJSON(JSONObject node, String key) {
        JSONObject jObj = null;
        try {
            if (node != null) {
                jObj = node.getJSONObject(key);
            }
        } catch (Exception e) {
            Log.e("JsonHelper", "Failed to get object from json: " + e.getMessage());
        }
        return jObj;
    }

    public static String getString(JSONObject node, String key) {
        return getStringFromJson(node, key);
    }

    /**
     * The shared read used by most getters: a null node, a missing key or any lookup error returns
     * an empty string, and nothing is logged.
     */
    private static String getStringFromJson(JSONObject node, String key) {
        try {
            if (node != null) {
                return node.getString(key);
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Requires the exact lowercase text true, which is stricter than getBoolean, since getBoolean
     * ignores case.
     */
    public static boolean isAdmin(JSONObject user) {
        String admin = getStringFromJson(user, "IsAdmin");
        return admin != null && admin.equals("true");
    }

    /**
     * Returns false when either id is empty; the current user's id comes from the LoginManager
     * instance for the app context.
     */
    public static boolean isCurrentUser(JSONObject jUser) {
        String userId = getUserUidRaw(jUser);
        String myId = LoginManager.getInstance(MarketUtils.getAppContext()).getUserId();
        return (userId != null && userId.length() > 0) && (myId != null && myId.length() > 0) && (myId.equals(userId));
    }

    public static String getMessage(JSONObject node) {
        return getStringFromJson(node, "Message");
    }

    public static String getRelTime(JSONObject node) {
        return getStringFromJson(node, "RelTime");
    }

    public static String getReplyUid(JSONObject jComment) {
        return getStringFromJson(jComment, "ReplyUid");
    }

    public static String getSoundImageUrl(JSONObject node) {
        return getStringFromJson(node, "SoundImageUrl");
    }

    public static String getSoundLabel(JSONObject node) {
        return getStringFromJson(node, "SoundLabel");
    }

    public static String getSoundUid(JSONObject node) {
        return getStringFromJson(node, "SoundUid");
    }

    public static String getCommentUid(JSONObject node) {
        return getStringFromJson(node, "CommentUid");
    }

    /**
     * Copies every top-level key, overwriting keys that already exist. Values are put by
     * reference, so nested objects end up shared between both nodes. A key that fails is logged
     * and the loop goes on.
     */
    public static void putAll(JSONObject from, JSONObject to) {
        if (from == null || to == null) {
            return;
        }
        Iterator it = from.keys();
        while (it.hasNext()) {
            try {
                String key = (String)it.next();
                to.put(key, from.get(key));
            } catch (Exception e) {
                Log.e("JsonHelper", "Failed to add k,o to dictionary: " + e.getMessage());
            }
        }
    }

    /**
     * A null node fails inside the try block and is only logged; putString behaves the same way.
     */
    public static void putInt(JSONObject node, final String key, final int value) {
        try {
            node.put(key, value);
        } catch (Exception e) {
            Log.e("JsonHelper", "Failed to put value in JSONObject: " + e.getMessage());
        }
    }

    public static void putString(JSONObject node, final String key, final String value) {
        try {
            node.put(key, value);
        } catch (Exception e) {
            Log.e("JsonHelper", "Failed to put value in JSONObject: " + e.getMessage());
        }
    }

    public static boolean isUserHeart(JSONObject node) {
        return getBoolean(node, "UserHeart");
    }

    public static String getUserUidRaw(JSONObject node) {
        return getStringFromJson(node, "UserUid");
    }

    public static String getDescription(JSONObject node) {
        return getStringFromJson(node, "Description");
    }

    /**
     * Reads the same field and returns the same result as getDescription.
     */
    public static String getDescriptionText(JSONObject node) {
        return getStringFromJson(node, "Description");
    }

    public static long getDownloads(JSONObject node) {
        return getStatLong(node, "Downloads");
    }

    public static String getFile(JSONObject node) {
        return getStringFromJson(node, "File");
    }

    /**
     * Builds either uid or uid/commentUid; for example, Uid s1 and CommentUid c9 give s1/c9.
     * Without a comment id only the uid is returned.
     */
    public static String getSoundPath(JSONObject jComment) {
        String uid = getResolvedUid(jComment);
        if (uid == null || uid.length() == 0) {
            uid = getSoundUid(jComment);
        }

        String commentId = getCommentUid(jComment);
        if (commentId != null && commentId.length() != 0) {
            uid = String.format("%s/%s", uid, commentId);
        }
        return uid;
    }

    /**
     * Reads Hearts from the nested Stats object, whereas getHearts reads a top-level Hearts field.
     */
    public static long getHeartsStat(JSONObject jSoundInfo) {
        return getStatLong(jSoundInfo, "Hearts");
    }

    /**
     * Resolves with size 0, so relative paths become absolute but no size suffix is added.
     * getRawImageUrl returns the stored text unchanged.
     */
    public static String getImageUrl(JSONObject node) {
        String path = getStringFromJson(node, "ImageUrl");
        return resolveImageUrl(path, 0);
    }

    public static String getRawImageUrl(JSONObject node) {
        return getStringFromJson(node, "ImageUrl");
    }
}
