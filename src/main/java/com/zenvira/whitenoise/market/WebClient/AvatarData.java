/*
 * Keeps one shared list of avatar image URLs, fetched through a MarketClient, and supplies avatar
 * bitmaps for requested URLs. init must provide the client first, because refresh and loadAvatar
 * log and return while it is null. refresh turns the client's response into one JSONObject per
 * non-empty URL, stored under the key "ImageUrl", and the random pickers choose from that list.
 * loadAvatar answers from the bitmap cache when it can. Otherwise it fetches a random avatar from
 * the list and saves it in the cache under the requested URL, so later calls for that URL get the
 * same image.
 */
package com.zenvira.whitenoise.market.WebClient;

import app.marketdata.CacheManager;
import app.marketdata.MarketJsonParser;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zenvira.library.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class manages fetching a list of avatars from the web API client and loading
 * avatar images from the avatar urls in the list.
 */

public class AvatarData {

    /**
     * Created lazily by getInstance, so every caller shares its client and lists.
     */
    private static AvatarData instance;
    private MarketClient client;

    private final Random random = new Random();
    private final ArrayList<JSONObject> avatars = new ArrayList<>();

    // Pending avatar image load
    private class AvatarRequest {

        String url;

        BitmapCallback callback;
        Target target;

        AvatarRequest(String url, BitmapCallback callback) {
            this.url = url;
            this.callback = callback;

            // The Target saves a loaded bitmap to the "avatars" cache under the requested URL, not
            // under the URL it was fetched from, and then calls back. On failure the callback is
            // never called. Either outcome removes the request from pendingLoads.
            this.target = new Target() {
                @Override
                public void onBitmapFailed(Exception e, Drawable drawable) {
                    pendingLoads.remove(AvatarRequest.this);
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    CacheManager.saveBitmap(bitmap, AvatarRequest.this.url, "avatars");
                    if(AvatarRequest.this.callback != null) {
                        AvatarRequest.this.callback.onBitmapLoaded(bitmap);
                    }

                    pendingLoads.remove(AvatarRequest.this);
                }
            };
        }
    }
    /**
     * Keeps each in-flight request, and its Target, referenced until the load succeeds or fails.
     */
    private ArrayList<AvatarRequest> pendingLoads = new ArrayList<>();

    private AvatarData() {

    }

    /**
     * Clears the list before parsing, so a response with no usable entries leaves it empty.
     * Entries that are empty or that throw while being read are skipped; for example, ["a.png",
     * "", "b.png"] yields two avatars. The callback receives a copy of the new list.
     */
    private void parseAvatars(JSONObject avatars, AvatarListCallback callback) {
        JSONArray avatarList = MarketJsonParser.getJSONArrayForKey("avatars", avatars);

        this.avatars.clear();
        for(int i = 0; i < avatarList.length(); i++) {
            try {
                String url = avatarList.getString(i);
                if(url == null || url.length() == 0) {
                    continue;
                }

                JSONObject avatar = new JSONObject();
                MarketJsonParser.putString(avatar, "ImageUrl", url);

                this.avatars.add(avatar);
            } catch (Exception ignore) {

            }
        }

        if(callback != null) {
            callback.onAvatarsLoaded(getAvatars());
        }
    }

    public synchronized static AvatarData getInstance()
    {
        if(instance == null) {
            instance = new AvatarData();
        }

        return instance;
    }

    /**
     * Returns a fresh list, so callers cannot change the stored one; the JSONObjects inside it are
     * shared.
     */
    public List<JSONObject> getAvatars() {
        List<JSONObject> list = new ArrayList<JSONObject>(avatars.size());
        list.addAll(avatars);
        return list;
    }

    /**
     * Returns null when the list is empty; otherwise nextInt gives an index from 0 to size-1, for
     * example 0 to 2 for three avatars.
     */
    public JSONObject pickRandomAvatar()
    {
        if(avatars.size() == 0) {
            return null;
        }

        int index = random.nextInt(avatars.size());
        if(index < 0 || index >= avatars.size()) {
            return null;
        }

        return avatars.get(index);
    }

    /**
     * Returns an empty string, never null, when there are no avatars or the chosen entry has no
     * URL.
     */
    public String getRandomAvatarUrl() {
        JSONObject avatar = pickRandomAvatar();
        if(avatar == null) {
            return "";
        }

        String url = MarketJsonParser.getString(avatar, "ImageUrl");
        if(url == null) {
            return "";
        }

        return url;
    }

    /**
     * Fetches only when no list is held yet, so calling init again just swaps the client.
     */
    public void init(MarketClient client) {
        this.client = client;
        if(avatars.size() == 0) {
            refresh("", 86400, null);
        }
    }

    /**
     * When fetchAvatars returns a response directly, it is parsed at once and the caller's
     * callback gets the list. Responses delivered through the ResponseCallback are parsed without
     * notifying that callback. The error path also parses, passing null to the parser.
     */
    public void refresh(String userId, int maxAge, AvatarListCallback callback) {

        if(client == null) {
            Log.e("MarketAvatarData", "Invalid client for refresh.");
            return;
        }

        JSONObject avatars = client.fetchAvatars(userId, maxAge, new MarketClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                parseAvatars(response, null);
            }

            @Override
            public void onError(MarketClient.ApiException exception) {
                Log.e("MarketAvatarData", "Failed to retrieve avatar list: " + exception.getMessage());
                parseAvatars(null, null);
            }
        });

        if(avatars != null) {
            parseAvatars(avatars, callback);
        }
    }

    /**
     * The callback runs synchronously on a cache hit. On a miss it runs later from the request's
     * Target, and only if the load succeeds.
     */
    public void loadAvatar(String baseAvatarUrl, BitmapCallback callback) {

        if(client == null) {
            Log.e("MarketAvatarData", "Invalid client for loading avatars.");
            return;
        }

        Bitmap bitmap = CacheManager.readBitmap(baseAvatarUrl, "avatars");
        if(bitmap != null) {
            if(callback != null) {
                callback.onBitmapLoaded(bitmap);
            }
        } else {
            // Load a random avatar and cache it under the requested url
            AvatarRequest request = new AvatarRequest(baseAvatarUrl, callback);
            pendingLoads.add(request);

            // Empty when no avatars have been loaded.
            String avatarUrl = getRandomAvatarUrl();
            client.fetchImage(avatarUrl, 200, 200, -1, 1, 0, 0, request.target);
        }
    }

    /**
     * Receives a copy of the parsed avatar list.
     */
    public interface AvatarListCallback {
        void onAvatarsLoaded(List<JSONObject> avatars);
    }

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

}
