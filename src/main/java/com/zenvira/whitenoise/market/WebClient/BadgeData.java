/*
 * Holds the table of known badges, fetched through a MarketClient, and answers lookups against it.
 * init stores the client and fetches the table if it is empty. refresh and loadBadges reload it,
 * and both log and return while no client is set. findBadge, getBadgeLabel and
 * getUserBadgesLimited read the stored table and match on each badge's "Id", while showBadgeInfo
 * and getFallbackDrawable turn badges into UI. A null or failed response leaves the previous table
 * in place.
 */
package com.zenvira.whitenoise.market.WebClient;

import com.zenvira.whitenoise.market.R;
import app.marketdata.CropCircleTransformation;
import app.marketdata.MarketJsonParser;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.zenvira.library.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class manages retrieving the table of badges supported by client for displaying to the user or determining what
 * badges a user currently has.
 *
 * These functions should be called to manage this class.
 * - BadgeData.getInstance() to retrieve the current instance of the class.
 * - BadgeData.init() to link the class to a web API client.
 * - BadgeData.refresh() to load badge data from the web API client.
 *
 */

public class BadgeData {

    private static BadgeData instance;
    private MarketClient client;

    /**
     * Built once from badge_generic and reused by every later call.
     */
    private Drawable fallbackDrawable;

    private ArrayList<JSONObject> badges = new ArrayList<>();

    private BadgeData() {

    }

    /**
     * A null response returns before the table is cleared, so the old badges stay. Otherwise the
     * table is replaced by every non-null object in the "badges" array, in array order, and the
     * callback gets a copy.
     */
    private void parseBadges(JSONObject badges, BadgeListCallback callback) {
        if(badges == null) {
            return;
        }

        JSONArray badgeList = MarketJsonParser.getJSONArrayForKey("badges", badges);

        this.badges.clear();
        for(int i = 0; i < badgeList.length(); i++) {
            JSONObject badge = MarketJsonParser.getJSONObjectFromArray(badgeList, i);
            if(badge != null) {
                this.badges.add(badge);
            }
        }

        if(callback != null) {
            callback.onBadgesLoaded(getBadges());
        }
    }

    public synchronized static BadgeData getInstance()
    {
        if(instance == null) {
            instance = new BadgeData();
        }

        return instance;
    }

    /**
     * Scans the table in order and returns the first badge whose Id matches ignoring case, so
     * "gold" finds "Gold". A null or empty id returns null without scanning.
     */
    public JSONObject findBadge(String badgeId) {

        if(badgeId == null || badgeId.length() == 0) {
            return null;
        }

        for(int i = 0; i < badges.size(); i++) {
            JSONObject badge = badges.get(i);
            String id = MarketJsonParser.getString(badge, "Id");
            if(badgeId.equalsIgnoreCase(id)) {
                return badge;
            }
        }

        return null;
    }

    /**
     * Returns a copy of the table; the JSONObjects themselves are shared.
     */
    public List<JSONObject> getBadges() {
        List<JSONObject> list = new ArrayList<JSONObject>(badges.size());
        list.addAll(badges);
        return list;
    }

    /**
     * An unknown id gives an empty label.
     */
    public String getBadgeLabel(String badgeId) {
        JSONObject badge = findBadge(badgeId);
        if(badge == null) {
            return "";
        }

        return MarketJsonParser.getString(badge, "Label");
    }

    /**
     * The context is only used on the first successful call. If the circle crop returns null,
     * nothing is cached, null is returned, and the next call tries again.
     */
    public Drawable getFallbackDrawable(Context context) {
        if(context == null) {
            return null;
        }

        if(fallbackDrawable == null) {
            Drawable imageDrawable = ContextCompat.getDrawable(context, R.drawable.badge_generic);

            CropCircleTransformation t = new CropCircleTransformation();
            Bitmap bitmap = t.transformDrawable(imageDrawable);
            if(bitmap != null) {
                fallbackDrawable = new BitmapDrawable(context.getResources(), bitmap);
            }
        }

        return fallbackDrawable;
    }

    public List<JSONObject> getUserBadges(JSONObject user) {
        return getUserBadgesLimited(user, 0);
    }

    /**
     * Walks the table from its last badge to its first and keeps each badge whose Id appears in
     * the user's "badges" string. Membership is a substring test on that raw string, not a check
     * against a parsed list. A limit of zero or less means no limit. Example: table [A, B, C],
     * user badges "A,C", limit 1: the order is C, B, A, C matches, the size now equals the limit,
     * and the result is [C].
     */
    public List<JSONObject> getUserBadgesLimited(JSONObject user, int limit) {

        ArrayList<JSONObject> userBadges = new ArrayList<>();
        if(user == null) {
            return userBadges;
        }

        String badgeList = MarketJsonParser.getString(user, "badges");
        if(badgeList.length() == 0) {
            return userBadges;
        }

        // getBadges returns a copy, so reversing it leaves the stored table in its original order.
        List<JSONObject> passBadges = getBadges();
        Collections.reverse(passBadges);

        for(int i = 0; i < passBadges.size(); i++) {
            JSONObject badge = passBadges.get(i);
            String id = MarketJsonParser.getString(badge, "Id");
            if(id == null || id.length() == 0) {
                continue;
            }

            if(badgeList.contains(id)) {
                userBadges.add(badge);
            }

            // Checked after every badge, but the size only grows on a match, so the loop stops
            // right after the limit-th match.
            if(limit > 0) {
                if(limit == userBadges.size()) {
                    break;
                }
            }
        }

        return userBadges;
    }

    /**
     * Fetches only when the table is empty.
     */
    public void init(MarketClient client) {
        this.client = client;
        if(badges.size() == 0)
            refresh(86400, null);
    }

    /**
     * The callback runs from whichever path delivers a response. On error it is not called and the
     * table is unchanged.
     */
    public void refresh(int maxAge, BadgeListCallback callback) {

        if(client == null) {
            Log.e("MarketBadgeData", "Invalid client for refresh.");
            return;
        }

        JSONObject badges = client.fetchBadges(maxAge, new MarketClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                parseBadges(response, callback);
            }

            @Override
            public void onError(MarketClient.ApiException exception) {
                Log.e("MarketBadgeData", "Failed to retrieve badge list: " + exception.getMessage());
            }
        });

        if(badges != null)
            parseBadges(badges, callback);
    }

    /**
     * Same as refresh, but with a max age of zero instead of the 86400 that init passes.
     */
    public void loadBadges(BadgeListCallback callback)
    {
        refresh(0, callback);
    }

    /**
     * Shows nothing unless the badge has both a label and a description. The OK button has no
     * listener and simply closes the dialog.
     */
    public void showBadgeInfo(Context context, JSONObject badge)
    {
        if(context == null || badge == null) {
            return;
        }

        String label = MarketJsonParser.getString(badge, "Label");
        String description = MarketJsonParser.getString(badge, "Description");

        if(label == null || label.length() <= 0 || description == null || description.length() <= 0) {
            return;

        }

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(label)
                .setMessage(description)
                .setPositiveButton(R.string.ok, null)
                .create();
        alertDialog.show();
    }

    public interface BadgeListCallback {
        void onBadgesLoaded(List<JSONObject> badges);
    }

}
