/*
 * Holds one user's market profile. The "Profile" object of the last server response is kept in
 * profile, and the whole response in data, whose "Favorites" and "Settings" sections can be edited
 * locally. forUser and create clear and fetch at once, with create marking the profile as the
 * user's own so refresh uses the "me" endpoint. fromJson wraps an existing profile with no client.
 * Each applied response is compared with the previous profile to record zen gained, new badges and
 * role changes, which hasChanges and getRewardMessage read until clearChanges resets them.
 * Favorites are matched by type: 1 in Sounds by Uid, 2 in Tags by Value, 3 in Users by userId.
 */
package com.zenvira.whitenoise.market.WebClient;

import app.market.MarketUtils;
import app.marketdata.MarketJsonParser;

import com.zenvira.library.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileData {

    public interface ProfileListener {
        void onRefreshed();
    }

    /**
     * Null until a response is applied, and until then the favorite and setting methods do
     * nothing.
     */
    private JSONObject data;
    /**
     * Never null after construction. An empty object means no profile loaded.
     */
    private JSONObject profile;
    private MarketClient api;
    private String userId;
    private boolean isSelf;
    /**
     * Maps isAdmin, isModerator or isSubscriber to its new value when it differed from the
     * previous profile.
     */
    private final Map<String, Integer> statChanges;
    /**
     * New zen minus old zen, so it can be negative. Only 100 or more counts as a change.
     */
    private long zenGained;
    /**
     * Comma-separated ids of badges absent from the previous profile.
     */
    private String newBadges;

    private ProfileData() {

        userId = "";
        isSelf = false;
        zenGained = 0;
        newBadges = "";
        statChanges = new HashMap<>();
        profile = new JSONObject();
    }

    /**
     * The userId comes from the profile itself. api stays null, so refresh only logs until setApi
     * is called.
     */
    private ProfileData(JSONObject data) {
        this();
        this.profile = data;
        if(profile == null) {
            profile = new JSONObject();
        }

        this.userId = MarketJsonParser.getString(this.profile, "userId");
    }


    /**
     * Fetches through the public profile endpoint with no listener.
     */
    public static ProfileData forUser(String userId, MarketClient api) {
        ProfileData result = new ProfileData();
        result.setApi(api);
        result.setUserId(userId);
        result.resetAndRefresh(-2, null);
        return result;
    }

    /**
     * Marks the profile as self and starts fetching at once.
     */
    public static ProfileData create(String userId, MarketClient api, ProfileListener listener) {
        ProfileData result = new ProfileData();
        result.setApi(api);
        result.setUserId(userId);
        result.setSelf(true);
        result.resetAndRefresh(-2, listener);
        return result;
    }

    public static ProfileData fromJson(JSONObject data) {
        return new ProfileData(data);
    }

    /**
     * Clearing first makes hasProfile false, so the first response applied records no changes.
     */
    private void resetAndRefresh(int cacheTime, ProfileListener listener) {
        resetProfile();
        refresh(cacheTime, listener);
    }

    /**
     * Compares with optString, which gives "" for a missing field, so an empty value matches the
     * first object lacking that field.
     */
    private int indexOfItem(JSONArray array, String key, String value) {
        if(array == null || key == null || value == null) return -1;
        for(int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if(obj == null) continue;
            if(obj.optString(key).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * data is replaced even when the response has no usable "Profile". In that case the old
     * profile stays and the listener is not called.
     */
    private void applyProfile(JSONObject response, ProfileListener listener) {

        if(response == null) return;
        data = response;

        JSONObject newProfile = MarketJsonParser.getObjectFromJSON(response, "Profile");
        if(newProfile == null || newProfile.length() == 0) {
            return;
        }

        // Diffs only against a non-empty previous profile, which the new one replaces afterwards.
        if(hasProfile()) {
            long oldZen = MarketJsonParser.getUserStatLong(profile, "zen");
            long newZen = MarketJsonParser.getUserStatLong(newProfile, "zen");
            zenGained = newZen - oldZen;

            String oldBadgeString = MarketJsonParser.getString(profile, "badges");
            String newBadgeString = MarketJsonParser.getString(newProfile, "badges");

            // Example: old "gold,silver" and new "gold,silver,bronze" give newBadges "bronze".
            String[] newBadgeArray = newBadgeString.split(",");
            StringBuilder finalNewBadgeString = new StringBuilder();
            for(int i = 0; i < newBadgeArray.length; i++) {
                String badge = newBadgeArray[i];
                if(!oldBadgeString.contains(badge)) {
                    if(finalNewBadgeString.length() > 0) {
                        finalNewBadgeString.append(",");
                    }
                    finalNewBadgeString.append(badge);
                }
            }
            newBadges = finalNewBadgeString.toString();

            int oldIsAdmin = MarketJsonParser.getInt(profile, "isAdmin");
            int newIsAdmin = MarketJsonParser.getInt(newProfile, "isAdmin");

            // A role change stays recorded until clearChanges, and a later change overwrites the
            // stored value.
            if(oldIsAdmin != newIsAdmin) {
                statChanges.put("isAdmin", newIsAdmin);
            }

            int oldMod = MarketJsonParser.getInt(profile, "isModerator");
            int newMod = MarketJsonParser.getInt(newProfile, "isModerator");

            if(oldMod != newMod) {
                statChanges.put("isModerator", newMod);
            }

            int oldSub = MarketJsonParser.getInt(profile, "isSubscriber");
            int newSub = MarketJsonParser.getInt(newProfile, "isSubscriber");

            if(oldSub != newSub) {
                statChanges.put("isSubscriber", newSub);
            }
        }

        profile = newProfile;
        if(listener != null) {
            listener.onRefreshed();
        }
    }

    /**
     * Returns the first matching object, or null when none matches or an argument is null.
     */
    private JSONObject findItem(JSONArray array, String field, String value) {
        JSONObject result = null;
        int index = indexOfItem(array, field, value);
        if(index >= 0) {
            result = array.optJSONObject(index);
        }
        return result;
    }

    private void resetProfile() {
        this.profile = new JSONObject();
    }

    /**
     * Changes the local profile only, and the next applied response replaces it.
     */
    public void setInt(String key, int value) {
        MarketJsonParser.putInt(profile, key, value);
    }

    public void setUserId(String uid) {
        this.userId = uid;
    }

    public void setApi(MarketClient api) {
        this.api = api;
    }

    /**
     * Needs a loaded response with a "Favorites" object and the type's array. It appends the given
     * object unless isFavorite already finds a match.
     */
    public void addFavorite(int type, JSONObject data) {

        if(this.data == null || data == null) return;
        JSONObject favData = this.data.optJSONObject("Favorites");
        if(favData == null) return;
        if(isFavorite(type, data)) return;

        try {
            if(type == 1) {
                JSONArray items = favData.optJSONArray("Sounds");
                if(items == null) return;
                items.put(data);
                this.data.put("Favorites", favData);
            }
            else if(type == 2) {
                JSONArray items = favData.optJSONArray("Tags");
                if(items == null) return;
                items.put(data);
                this.data.put("Favorites", favData);
            }
            else if(type == 3) {
                JSONArray items = favData.optJSONArray("Users");
                if(items == null) return;
                items.put(data);
                this.data.put("Favorites", favData);
            }
        }
        catch(Exception e) {
            Log.e("MarketProfileData", "Failed to add favorite: " + e.getMessage());
        }
    }

    public void clearChanges() {
        zenGained = 0;
        newBadges = "";
        statChanges.clear();
    }

    /**
     * Priority is admin change, then moderator change, then badges, then zen of 100 or more. A
     * subscriber change alone yields "". Example: newBadges "a,b,c" uses the label of "c", or "c"
     * itself if no label, and gives "You've earned C and 2 other badges!".
     */
    public String getRewardMessage() {

        if(statChanges.size() > 0) {
            Integer isAdmin = statChanges.get("isAdmin");
            if(isAdmin != null) {
                if(isAdmin > 0) return "You are now an admin!";
                return "You are no longer an admin.";
            }

            Integer isMod = statChanges.get("isModerator");
            if(isMod != null) {
                if(isMod > 0) return "You are now a moderator!";
                return "You are no longer a moderator.";
            }
        }

        if(newBadges.length() > 0) {

            BadgeData badgeData = BadgeData.getInstance();

            String badges[] = newBadges.split(",");
            int numBadges = badges.length;
            if(numBadges > 0) {
                String firstBadge = badges[badges.length - 1];
                String lookup = badgeData.getBadgeLabel(firstBadge);
                if(lookup != null && lookup.length() != 0) {
                    firstBadge = lookup;
                }

                int remaining = badges.length - 1;
                StringBuilder message = new StringBuilder();
                if(remaining > 0) {
                    message.append(String.format(Locale.US, "You've earned %s", firstBadge));
                    String s = remaining == 1 ? "badge" : "badges";
                    message.append(String.format(Locale.US, " and %d other %s!", remaining, s));

                }
                else {
                    message.append(String.format(Locale.US, "You've earned the %s badge!", firstBadge));
                }

                return message.toString();
            }
        }

        if(zenGained >= 100) {
            String gainedShort = MarketUtils.formatCountDecimal(zenGained, 1);
            // The total is read from the profile's "stats" object, like the zen difference.
            String total = MarketUtils.formatCountDecimal(getStatLong("zen"), 1);
            return String.format(Locale.US, "You've earned %s Zen for a total of %s!", gainedShort, total);
        }

        return "";
    }

    public JSONObject getProfile() {
        return profile;
    }

    public String getStringField(String field) {
        return MarketJsonParser.getString(profile, field);
    }

    public JSONObject getData() {
        return data;
    }

    public int getIntField(String field) {
        return MarketJsonParser.getInt(profile, field);
    }

    public long getStatLong(String stat) {
        JSONObject stats = MarketJsonParser.getObjectFromJSON(profile, "stats");
        return MarketJsonParser.getLong(stats, stat);
    }

    /**
     * Uses the same 100-zen threshold as getRewardMessage, but a subscriber-only change also
     * counts here.
     */
    public boolean hasChanges() {
        if(newBadges.length() > 0) return true;
        if(zenGained >= 100) return true;
        if(statChanges.size() > 0) return true;
        return false;
    }

    public boolean hasSubscriberChange() {
        if(statChanges.size() == 0) return false;
        return statChanges.containsKey("isSubscriber");
    }

    public boolean isAdmin() {
        return getIntField("isAdmin") >= 1;
    }

    /**
     * Compares only the type's id field. Example: type 2 with {Value:"rain"} is a favorite when
     * Tags holds an object whose Value is "rain".
     */
    public boolean isFavorite(int type, JSONObject item) {
        if(data == null || item == null) return false;
        JSONObject favorites = data.optJSONObject("Favorites");
        if(favorites == null) return false;

        if(type == 1) {
            return findItem(favorites.optJSONArray("Sounds"), "Uid", item.optString("Uid")) != null;
        }
        else if(type == 2) {
            return findItem(favorites.optJSONArray("Tags"), "Value", item.optString("Value")) != null;
        }
        else if(type == 3) {
            return findItem(favorites.optJSONArray("Users"), "userId", item.optString("userId")) != null;
        }

        return false;
    }

    public boolean hasProfile() {
        return profile != null && profile.length() > 0;
    }

    public boolean isModerator() {
        return getIntField("isModerator") >= 1;
    }

    public boolean isSubscriber() {
        return getIntField("isSubscriber") >= 1;
    }

    /**
     * Needs a client and a user id, otherwise it only logs. A response returned directly by the
     * fetch call is applied at once, and the callback applies its own response too, so the
     * listener may fire twice. Errors are only logged and the listener is not called.
     */
    public void refresh(int cacheTime, final ProfileListener listener) {

        if(this.api == null) {
            Log.e("MarketProfileData", "Invalid client for refresh.");
            return;
        }
        if(this.userId == null || this.userId.length() == 0) {
            Log.e("MarketProfileData", "Need a valid user id to refresh their profile.");
            return;
        }

        JSONObject preResponse;
        if(isSelf) {
            Log.d("MarketProfileData", "Refreshing me profile with id: " + this.userId);
            preResponse = api.fetchMeProfile(this.userId, cacheTime, new MarketClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    applyProfile(response, listener);
                }

                @Override
                public void onError(MarketClient.ApiException e) {
                    Log.e("MarketProfileData", "Failed to refresh user profile: " + e.getErrorMessage());
                }
            });
        }
        else {
            Log.d("MarketProfileData", "Refreshing user profile with id: " + this.userId);
            preResponse = api.fetchUserProfile(this.userId, cacheTime, new MarketClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    applyProfile(response, listener);
                }

                @Override
                public void onError(MarketClient.ApiException e) {
                    Log.e("MarketProfileData", "Failed to refresh user profile: " + e.getErrorMessage());
                }
            });
        }

        if(preResponse != null) {
            applyProfile(preResponse, listener);
        }
    }

    /**
     * Removes only the first match from the type's array, and does nothing when isFavorite finds
     * none.
     */
    public void removeFavorite(int type, JSONObject data) {
        if(this.data == null || data == null) return;
        JSONObject favData = this.data.optJSONObject("Favorites");
        if(favData == null) return;
        if(!isFavorite(type, data)) return;

        try {
            if(type == 1) {
                JSONArray items = favData.optJSONArray("Sounds");
                if(items == null) return;
                int index = indexOfItem(items, "Uid", data.optString("Uid"));
                if(index < 0) return;
                items.remove(index);
                this.data.put("Favorites", favData);
            }
            else if(type == 2) {
                JSONArray items = favData.optJSONArray("Tags");
                if(items == null) return;
                int index = indexOfItem(items, "Value", data.optString("Value"));
                if(index < 0) return;
                items.remove(index);
                this.data.put("Favorites", favData);
            }
            else if(type == 3) {
                JSONArray items = favData.optJSONArray("Users");
                if(items == null) return;
                int index = indexOfItem(items, "userId", data.optString("userId"));
                if(index < 0) return;
                items.remove(index);
                this.data.put("Favorites", favData);
            }
        }
        catch(Exception e) {
            Log.e("MarketProfileData", "Failed to add favorite: " + e.getMessage());
        }
    }

    /**
     * Takes effect on the next refresh, which picks the endpoint from it.
     */
    public void setSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }

    /**
     * Sets Value on the first "Settings" entry whose Name equals field. No entry is added when
     * none matches.
     */
    public void updateSetting(String field, String value) {
        if(data == null || field == null || field.length() == 0)
            return;

        JSONArray items = data.optJSONArray("Settings");
        if(items == null) return;
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = MarketJsonParser.getJSONObjectFromArray(items, i);
                if (item == null) continue;

                String name = item.optString("Name", "");
                if(name.length() == 0) continue;
                if (field.equals(name)) {
                    item.put("Value", value);
                    return;
                }
            }
        }
        catch(Exception e) {
            Log.e("MarketProfileData", "Failed to update cached user settings: " + e.getMessage());
        }
    }

    /**
     * A null value is stored as "".
     */
    public void setString(String field, String value) {
        if(value == null) value = "";
        MarketJsonParser.putString(profile, field, value);
    }
}
