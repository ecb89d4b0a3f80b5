/*
 * Wraps a Retrofit client for a sound-market REST API, a file-backed JSON cache, a transfer queue
 * for downloads and uploads, and Picasso image loading, all behind one lazily created singleton.
 * Most GET wrappers first ask getCachedJson for a fresh entry and return it synchronously. On a
 * miss they enqueue the call and return null, and handleGetResponse later saves a successful body
 * to the cache and hands it to a ResponseCallback on the main thread. Write and delete wrappers go
 * through handlePostResponse and an ActionCallback, with no caching. The service proxy is shared
 * state that setHost and resetHost rebuild, so only calls made after a host change use the new
 * host.
 */
package com.zenvira.whitenoise.market.WebClient;

import app.market.MarketUtils;

import app.marketdata.AppHeadersInterceptor;
import app.marketdata.CacheManager;
import app.marketdata.CropCircleTransformation;
import app.marketdata.MarketJsonParser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.zenvira.library.Log;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;

import com.dd.plist.NSDictionary;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import app.network.gson.GsonConverterFactory;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Built once through getInstance. The constructor must have a service ready before any wrapper
 * runs, because every request method dereferences the service field without checking it.
 */
public class MarketClient {

    /**
     * Set by the first getInstance call and kept for the process; later calls return it whatever
     * context they pass.
     */
    private static MarketClient instance;

    /**
     * Retrofit proxy bound to the current host. setHost replaces it as a whole, so a reference
     * taken from getService before a host change keeps targeting the old host.
     */
    private MarketApiService service;

    /**
     * Host last passed to setHost, with null stored as empty. When it is empty, getBaseUrl reports
     * the built-in host instead.
     */
    private String baseUrl = "";
    /**
     * Application context, held for the singleton's lifetime and used for preferences, drawables,
     * and the transfer and login managers.
     */
    private final Context context;

    private String lastRequestedHost = "";
    private String defaultBaseUrl = "";

    /**
     * When true, buildAccessJson adds "duration": 1. It is changed only through setTrialDuration.
     */
    private boolean trialDuration = false;

    /**
     * Builds the service for the configured host first, then initializes the cache and the
     * transfer manager, with at most five active transfers. Only after that does it pass this
     * instance to AvatarData and BadgeData, so they receive a client whose service is already set.
     * A null context is rejected before any field is assigned.
     */
    private MarketClient(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // Stores the application context rather than the caller's, so the long-lived singleton
        // holds no reference to the short-lived context it was created with.
        this.context = context.getApplicationContext();
        String host = getConfiguredHost();
        setHost(host);

        // CacheManager receives the context as passed in, not the application context stored
        // above.
        CacheManager.init(context);

        TransferManager txMan = TransferManager.getInstance(context);
        txMan.setMaxActive(5);

        AvatarData.getInstance().init(this);
        BadgeData.getInstance().init(this);
    }

    /**
     * Returns cached JSON only when cacheMode is positive and, read as a maximum age in seconds,
     * covers the file's age; otherwise it returns null and the caller goes to the network. A
     * cacheMode of zero or below never returns cached data even if a file exists, although
     * handleGetResponse still saves successful responses. For example, cacheMode 600 with an age
     * of 120 returns the file, while an age of 900 is logged as expired and yields null.
     */
    private @Nullable JSONObject getCachedJson(@Nullable String cacheName, int cacheMode) {
        if (cacheName == null || cacheName.length() == 0) return null;

        JSONObject json = CacheManager.readJson(cacheName);
        if (json != null && cacheMode > 0) {
            long ageSeconds = CacheManager.getJsonAgeSeconds(cacheName);
            // A negative age from CacheManager counts as expired, the same as an age past the
            // limit.
            if (ageSeconds < 0 || ageSeconds > cacheMode) {
                Log.d("WebClient", "Found json file for " + cacheName + " in cache. Age is " + ageSeconds + " with cache mode " + cacheMode + " -- expired and needs refresh");
            } else {
                Log.d("WebClient", "Found json file for " + cacheName + " in cache. Age is " + ageSeconds + " with cache mode " + cacheMode + " -- not refreshing");
                return json;
            }
        }

        return null;
    }

    // Parses a response from a json request
    private boolean handleGetResponse(
            @Nullable String identifier,
            @Nullable Response<JsonObject> response,
            @Nullable String cacheName,
            @Nullable Throwable t,
            @Nullable ResponseCallback callback) {

        final String className = "WebClient";
        // A null or empty identifier falls back to the class tag, so the log line still has a
        // prefix.
        if (identifier == null || identifier.length() == 0) {
            identifier = className;
        }

        // Success means a response with a 2xx status. The body is converted to an org.json object,
        // written to the cache when a cache name is given, and only then passed to onSuccess. No
        // caller in this class uses the boolean result.
        if (response != null && response.isSuccessful()) {
            Log.d(className, identifier + " Get response was successful.");
            JSONObject json = GsonHelper.convertGsonObject(response.body());
            if (cacheName != null && cacheName.length() > 0) {
                CacheManager.saveJson(cacheName, json);
            }

            if (callback != null) {
                callback.onSuccess(json);
            }

            return true;
        }

        ApiException error;
        // A non-null response here means the server replied with a non-2xx status, so its code and
        // error body go to parseError. A null response means the call failed before any HTTP
        // reply, reached through onFailure, and is reported with code -1 and the throwable's
        // message.
        if (response != null) {
            error = parseError(response.code(), response.errorBody());
        } else {
            String message = t != null ? t.getMessage() : "Unknown error";
            error = new ApiException(-1, "Error", message);
        }

        if (callback != null) {
            callback.onError(error);
        }

        Log.e(className, identifier + "Get response failed with error: " + error.getErrorMessage());

        return false;
    }

    private boolean handlePostResponse(
            @Nullable String identifier,
            @Nullable Response<JsonObject> response,
            @Nullable Throwable t,
            @Nullable ActionCallback callback) {

        final String className = "WebClient";

        // Works like handleGetResponse but for write calls: nothing is cached, and the identifier
        // is used as given, so a null identifier prints as "null" in the log. Failures map to an
        // ApiException the same way, carrying the HTTP status or -1.
        if (response != null && response.isSuccessful()) {
            Log.d(className, identifier + " Post response was successful.");

            if (callback != null) {
                callback.onSuccess(GsonHelper.convertGsonObject(response.body()));
            }

            return true;
        }

        ApiException apiError;
        if (response != null) {
            apiError = parseError(response.code(), response.errorBody());
        } else {
            String m = t != null ? t.getMessage() : "Unknown error";
            apiError = new ApiException(-1, "Error", m);
        }

        if (callback != null) {
            callback.onError(apiError);
        }
        Log.e(className, identifier + " Post response failed with error: " + apiError.getErrorMessage());

        return false;
    }

    /**
     * Builds the comment body: the text under "message", with "heart" set to true on every
     * comment. It returns null if a put throws, which postComment turns into an onError with code
     * -1.
     */
    private JSONObject buildMessageJson(String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("message", msg);
            json.put("heart", true);
            return json;
        } catch (Exception ex) {
            Log.e("WebClient", "Failed to build message object: " + msg);
        }

        return null;
    }

    // Creates the api service object with a specific api host
    private MarketApiService createService(String url) {

        // Log basic networking info
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BASIC logs only the request and response lines. OkHttp runs application interceptors in
        // the order they are added, so this one runs before AppHeadersInterceptor.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Custom interceptor for client apps
        AppHeadersInterceptor headersInterceptor = new AppHeadersInterceptor(this.context);

        // Build client
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(headersInterceptor)
                .build();

        // Json parser
        Gson gson = new GsonBuilder()
                .create();

        // Build the retrofit service instance
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                // Callbacks on the main thread, as Retrofit does by itself only on a Dalvik VM
                .callbackExecutor(ContextCompat.getMainExecutor(this.context))
                .build();

        // Retrofit resolves the annotated paths against this base URL. Every path in
        // MarketApiService starts with a slash, so each path replaces any path part of the host
        // URL instead of being appended to it.
        return retrofit.create(MarketApiService.class);
    }

    /**
     * Converts resource ids to drawables, with 0 meaning no drawable, and then defers to
     * buildPicassoRequest. The loaders that take resource ids use this.
     */
    private RequestCreator createImageRequest(@Nullable String url,
                                              boolean isFile,
                                              boolean fill,
                                              int width, int height,
                                              int trans,
                                              int cacheTime,
                                              int placeResId,
                                              int errorResId) {

        Drawable drPlace = placeResId != 0 ? ContextCompat.getDrawable(context, placeResId) : null;
        Drawable drError = errorResId != 0 ? ContextCompat.getDrawable(context, errorResId) : null;

        return buildPicassoRequest(url, isFile, fill, width, height, trans, cacheTime, drPlace, drError);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. Only the first
     * caller's context is used.
     */
    public synchronized static MarketClient getInstance(Context context) {
        if (instance == null) {
            instance = new MarketClient(context);
        }

        return instance;
    }

    /**
     * Configures a Picasso request from the flags. With isFile set, url is read as a local path.
     * Of the cacheTime values, only -2 has an effect here, where it skips Picasso's memory cache;
     * other values do not set any maximum age.
     */
    private @Nullable RequestCreator buildPicassoRequest(@Nullable String url,
                                                boolean isFile,
                                                boolean fill,
                                                int width, int height,
                                                int trans,
                                                int cacheTime,
                                                @Nullable Drawable drPlace,
                                                @Nullable Drawable drError) {

        Picasso pic = Picasso.get();

        RequestCreator req = isFile ? pic.load(new File(url)) : pic.load(url);

        // Do not cache if cache time is -2
        if (cacheTime == -2) {
            req.memoryPolicy(MemoryPolicy.NO_CACHE);
        }

        // Both dimensions must be positive. For example, 200 by 0 falls through to the fit branch.
        if (width > 0 && height > 0) {
            req.resize(width, height);
            req.centerCrop();
        } else {
            // Picasso's fit() works only with into(ImageView), so the Target-based loaders pass
            // fill as true to skip it.
            if (!fill) {
                req.fit();
                req.centerCrop();
            }
        }

        // Any trans value other than 1 applies no transformation.
        if (trans == 1) {
            req.transform(new CropCircleTransformation());
        }

        // By default Picasso clears an ImageView target when a request starts; noPlaceholder
        // leaves the view's current image in place instead.
        if (drPlace != null) {
            req.placeholder(drPlace);
        } else {
            req.noPlaceholder();
        }

        if (drError != null) {
            req.error(drError);
        }

        return req;
    }

    // Returns a non-empty host
    private String getConfiguredHost() {
        return resolveBaseUrl(this.context);
    }

    /**
     * Resolves the host in priority order: a non-empty "service_dev_host" preference, then the
     * remote config value "api_base", then the built-in host if the remote value is null or empty.
     * It is static so that code without a client instance can read the same host the client would
     * use.
     */
    public static String resolveBaseUrl(Context context) {
        PreferenceStore store = PreferenceStore.defaultStore(context);
        String customHost = store.getString("service_dev_host", "");
        if (customHost != null && customHost.length() > 0) {
            return customHost;
        }

        // Get config from remote endpoint
        RemoteConfigHelper configHelper = RemoteConfigHelper.sharedInstance(context);
        String url = configHelper.stringForKey("api_base", "https://sounds.example");

        if (url != null && url.length() > 0) {
            return url;
        }

        return "https://sounds.example";
    }

    // Returns the file if it exists and is still within the cache time.
    private File getValidFile(String localPath, int cacheTime) {
        File file = new File(localPath);
        // A cacheTime of -1 keeps a file forever. Any other value of zero or below rejects the
        // file outright, so it is downloaded again. A positive value is a maximum age in seconds:
        // with cacheTime 3600, a file 1800 s old is kept and one 4000 s old is rejected. A
        // negative age counts as stale.
        if (cacheTime != -1 && cacheTime <= 0) {
            return null;
        }

        if (file.exists()) {
            if (cacheTime == -1) {
                return file;
            }

            long ageSeconds = CacheManager.getFileAgeSeconds(localPath);
            return (ageSeconds >= 0 && ageSeconds <= cacheTime) ? file : null;
        }

        return null;
    }

    //region GeoApi
    public JSONObject fetchGeoItems(int limit, @Nullable ResponseCallback callback, int cacheMode)
    {
        // One cache entry serves every limit, so a result cached by a call with a different limit
        // is returned unchanged.
        String cacheFile = "items_geo";
        JSONObject cachedJson = getCachedJson(cacheFile, cacheMode);
        if (cachedJson != null) {
            return cachedJson;
        }

        // On a cache miss the method returns null at once, and the data arrives later through the
        // callback on the main thread.
        service.getGeo(limit).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Only the success path passes the cache name. A failure writes nothing and offers
                // no cached copy as a fallback.
                handleGetResponse("GeoResult", response, cacheFile, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("GeoResult", null, null, t, callback);
            }
        });

        return null;
    }
    //endregion

    //region ImageLoading
    public void loadImage(String url, int w, int h, int cacheTime, int trans, int placeResId, int errorResId, ImageView imgTarget) {
        // Loads a network URL into an ImageView with resource-id drawables, delegating to
        // loadImageView with isFile false.
        loadImageView(url, false, w, h, cacheTime, trans, placeResId, errorResId, imgTarget);
    }

    public void fetchImage(String url, int w, int h, int cacheTime, int trans, int placeResId, int errorResId, @NonNull Target target) {
        // Unlike loadImageView, an empty URL only logs here, and the Target receives no callback
        // at all.
        if (url == null || url.length() == 0) {
            Log.w("WebClient", "Invalid URL provided for image request. URL must not be null or empty.");
            return;
        }

        boolean isFile = false;
        // fill is true so that fit() stays off, since a Target cannot use it.
        RequestCreator req = createImageRequest(url, isFile, true, w, h, trans, cacheTime, placeResId, errorResId);
        req.into(target);
    }

    public void loadDrawableImage(String url, int w, int h, int cacheTime, int trans, @Nullable Drawable drPlace, @Nullable Drawable drError, ImageView imgTarget) {
        // An empty URL shows drPlace directly. If drPlace is null, setImageDrawable(null) clears
        // the view.
        if (url == null || url.length() == 0) {
            Log.w("WebClient", "Invalid URL provided for image request. URL must not be null or empty.");
            if (imgTarget != null) {
                imgTarget.setImageDrawable(drPlace);
            }
            return;
        }

        RequestCreator req = buildPicassoRequest(url, false, false, w, h, trans, cacheTime, drPlace, drError);
        req.into(imgTarget);
    }

    /**
     * Drawable-based counterpart of fetchImage for a Target, passing fill as true for the same
     * reason.
     */
    public void fetchDrawableImage(String url, int w, int h, int cacheTime, int trans, @Nullable Drawable drPlace, @Nullable Drawable drError, @NonNull Target target) {
        if (url == null || url.length() == 0) {
            Log.w("WebClient", "Invalid URL provided for image request. URL must not be null or empty.");
            return;
        }

        RequestCreator req = buildPicassoRequest(url, false, true, w, h, trans, cacheTime, drPlace, drError);
        req.into(target);
    }

    /**
     * With isFile true, url is loaded as a local file path rather than a network address. An empty
     * url shows the placeholder resource without starting Picasso.
     */
    public void loadImageView(String url, boolean isFile, int w, int h, int cacheTime, int trans, int placeResId, int errorResId, ImageView imgTarget) {

        if (url == null || url.length() == 0) {
            Log.w("WebClient", "Invalid URL provided for image request. URL must not be null or empty.");
            if (imgTarget != null) {
                imgTarget.setImageResource(placeResId);
            }
            return;
        }

        RequestCreator req = createImageRequest(url, isFile, false, w, h, trans, cacheTime, placeResId, errorResId);

        req.into(imgTarget);
    }
    //endregion

    //region ItemsApi
    public JSONObject fetchItems(int offset, int limit, @Nullable final ResponseCallback callback, int cacheTime)
    {
        // Only the first page, at offset 0, reads and writes the "items" cache entry. Later pages
        // always go to the network and are not saved, so a call with offset 20 never overwrites
        // the cached first page.
        boolean useCache = offset == 0;

        String cacheName = "items";
        if (useCache) {
            JSONObject cachedJson = getCachedJson(cacheName, cacheTime);
            if (cachedJson != null) {
                return cachedJson;
            }
        }

        Call<JsonObject> req = service.getItems(offset, limit);
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("Items", response, useCache ? cacheName : null, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("Items", null, null, t, callback);
            }
        });

        return null;
    }

    public JSONObject fetchItemsByTag(int offset, int limit, String tagName, @Nullable final ResponseCallback callback, int cacheTime)
    {
        boolean useCache = offset == 0;

        // Each tag has its own first-page entry; for example, tag "rain" uses "items_rain".
        // Locale.US keeps the formatting independent of the device locale.
        String cacheName = String.format(Locale.US, "items_%s", tagName);
        if (useCache) {
            JSONObject cachedJson = getCachedJson(cacheName, cacheTime);
            if (cachedJson != null) {
                return cachedJson;
            }
        }

        Call<JsonObject> req = service.getItemsByTag(tagName, offset, limit);
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("ItemsFromTag", response, useCache ? cacheName : null, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("ItemsFromTag", null, null, t, callback);
            }
        });

        return null;
    }
    //endregion

    //region LeaderboardApi
    public JSONObject fetchLeaderboard(String sort, int all, int cacheTime, @Nullable ResponseCallback callback)
    {
        // A null sort becomes empty, so the cache key and log id get an empty part rather than the
        // text null.
        if (sort == null) {
            sort = "";
        }

        // The key combines sort and all, so each pairing is cached separately. For example, sort
        // "top" with all 1 gives "leaderboard_ top_1".
        String cacheName = "leaderboard_ " + sort + "_" + all;
        JSONObject cachedJson = getCachedJson(cacheName, cacheTime);
        if (cachedJson != null) {
            return cachedJson;
        }

        Call<JsonObject> req = service.getUsers(sort, all);
        String id = "Leaderboard" + sort;
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse(id, response, cacheName, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse(id, null, null, t, callback);
            }
        });

        return null;
    }
    //endregion

    //region MeApi
    public JSONObject fetchMeProfile(String userId, int cacheTime, @Nullable ResponseCallback callback)
    {

        // Returns null without invoking the callback when the id is null or empty.
        if (userId == null || userId.length() == 0) {
            Log.e("WebClient", "Requested me profile for invalid user id: " + userId);
            return null;
        }

        // The request itself uses the current session. The user id only keys the cache, so
        // profiles of different users are stored separately.
        String cacheName = "me_profile_" + userId;
        JSONObject cachedJson = getCachedJson(cacheName, cacheTime);
        if (cachedJson != null) {
            return cachedJson;
        }

        Log.d("WebClient", "Fetching me profile for user id: " + userId);

        Call<JsonObject> req = service.getMyProfile();
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("MeProfile", response, cacheName, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The cache name is passed on failure too, but handleGetResponse uses it only when
                // a successful response is present.
                handleGetResponse("MeProfile", null, cacheName, t, callback);
            }
        });

        return null;
    }
    //endregion

    public File downloadAudio(String url, @Nullable String displayName, int cacheTime) {
        // Audio downloads use expected type "audio/" under the "raw" base directory with a null
        // writeExt. The return rules are those of downloadFile.
        return downloadFile(url, displayName, cacheTime, "audio/", "raw", null);
    }

    //region ErrorApi
    public void triggerRandomError(@Nullable ResponseCallback callback, int cacheTime)
    {
        // Both successes and errors are delivered through the callback, but this endpoint's
        // responses are never cached.
        Call<JsonObject> req = service.getError();
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("RandomError", response, null, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("RandomError", null, null, t, callback);
            }
        });
    }
    //endregion

    //region RecommendApi
    public JSONObject fetchRecommendations(String sid, @Nullable ResponseCallback callback, int cacheTime)
    {
        // Cached per sound id; for example, sid "42" uses "recommend_42". A failure writes
        // nothing.
        String cacheName = "recommend_" + sid;
        JSONObject cachedJson = getCachedJson(cacheName, cacheTime);
        if (cachedJson != null) {
            return cachedJson;
        }

        Call<JsonObject> req = service.getRecommendations(sid);
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("Recommends", response, cacheName, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("Recommends", null, null, t, callback);
            }
        });

        return null;
    }
    //endregion

    //region SearchApi
    public JSONObject searchSounds(String term, @Nullable ResponseCallback callback, int cacheTime)
    {
        // The raw search term is part of the key, so each distinct term, including differences in
        // case, has its own entry.
        String cacheName = "search_" + term;
        JSONObject cachedJson = getCachedJson(cacheName, cacheTime);
        if (cachedJson != null) {
            return cachedJson;
        }

        Call<JsonObject> req = service.searchSounds(term);
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("SearchResult", response, cacheName, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("SearchResult", null, null, t, callback);
            }
        });

        return null;
    }
    //endregion

    //region SoundApi
    public JSONObject fetchSound(String id, @Nullable ResponseCallback callback, int cacheTime)
    {
        // Reads the cache under the bare sound id as the key. The success path passes no cache
        // name, so this method itself never writes that entry.
        JSONObject cachedJson = getCachedJson(id, cacheTime);
        if (cachedJson != null) {
            return cachedJson;
        }

        Call<JsonObject> req = service.getItem(id);
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("Sound", response, null, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("Sound", null, null, t, callback);
            }
        });

        return null;
    }

    /**
     * Gets the remote URL and the local path from the sound JSON. It returns the existing file
     * when getValidFile accepts it; otherwise it queues a transfer of kind 0 and returns null.
     * Unlike downloadFile, it does not check for a running transfer of the same URL before
     * queuing.
     */
    public File downloadSound(JSONObject soundData, @Nullable String displayName, int cacheTime) {

        String url = MarketJsonParser.getWhiteNoiseUrl(soundData);
        File soundFile = MarketUtils.getSoundFile(soundData);
        String localPath = soundFile.getAbsolutePath();

        File file = getValidFile(localPath, cacheTime);
        if (file != null) {
            return file;
        }

        TransferManager txMan = TransferManager.getInstance(context);

        TransferManager.TransferTask task = txMan.createTask(0, url);
        task.setExpectedType("application/whitenoise");
        // The sound JSON travels with the task, and the display name becomes its status message.
        task.setResponse(soundData);
        task.setStatusMessage(displayName);
        task.setFilePath(localPath);

        txMan.enqueue(task);
        return null;
    }
    //endregion

    //region UserFeedApi
    public JSONObject fetchUserFeed(int offset, int limit, @Nullable ResponseCallback callback, int cacheTime)
    {
        // Caches only the first page, as fetchItems does, under "user_feed".
        boolean useCache = offset == 0;

        String cacheName = "user_feed";
        if (useCache) {
            JSONObject cachedJson = getCachedJson(cacheName, cacheTime);
            if (cachedJson != null) {
                return cachedJson;
            }
        }

        Log.d("WebClient", "Fetching user feed");

        Call<JsonObject> req = service.getUserFeed(offset, limit);
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("UserFeed", response, useCache ? cacheName : null, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("UserFeed", null, null, t, callback);
            }
        });

        return null;
    }
    //endregion

    //region UserItemsApi
    public JSONObject fetchUserItems(String userId, int offset, int limit, @Nullable ResponseCallback callback, int cacheTime)
    {

        // A null id is sent as an empty path segment and cached under "user_items_".
        if (userId == null) userId = "";

        boolean useCache = offset == 0;

        String cacheName = "user_items_" + userId;
        if (useCache) {
            JSONObject cachedJson = getCachedJson(cacheName, cacheTime);
            if (cachedJson != null) {
                return cachedJson;
            }
        }

        Log.d("WebClient", "Fetching user items with user id: " + userId);

        Call<JsonObject> req = service.getUserItems(userId, offset, limit);
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("UserItems", response, useCache ? cacheName : null, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("UserItems", null, null, t, callback);
            }
        });

        return null;
    }

    /**
     * Offset 0 makes this call eligible for the cache. Limit 0 is sent unchanged as the limit
     * query value.
     */
    public JSONObject fetchUserItemsDefault(String userId, @Nullable ResponseCallback callback, int cacheTime)
    {
        return fetchUserItems(userId, 0, 0, callback, cacheTime);
    }
    //endregion

    //region UserNotificationsApi
    public JSONObject fetchUserNotifications(int cacheTime, @Nullable ResponseCallback callback)
    {
        // A single cache entry is used, and the request carries no user id.
        String cacheName = "user_notifications";
        JSONObject cachedJson = getCachedJson(cacheName, cacheTime);
        if (cachedJson != null) {
            return cachedJson;
        }

        Call<JsonObject> req = service.getUserNotifications();
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("UserNotifications", response, cacheName, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("UserNotifications", null, null, t, callback);
            }
        });

        return null;
    }
    //endregion

    //region UserProfileApi
    public JSONObject fetchUserProfile(String userId, int cacheTime, @Nullable ResponseCallback callback)
    {

        // Unlike fetchMeProfile, the id is sent as a path segment as well as keying the cache,
        // e.g. "user_profile_7".
        if (userId == null || userId.length() == 0) {
            Log.e("WebClient", "Requested profile for invalid user id: " + userId);
            return null;
        }

        String cacheName = "user_profile_" + userId;
        JSONObject cachedJson = getCachedJson(cacheName, cacheTime);
        if (cachedJson != null) {
            return cachedJson;
        }

        Log.d("WebClient", "Fetching user profile for user id: " + userId);

        Call<JsonObject> req = service.getUserProfile(userId);
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("UserProfile", response, cacheName, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("UserProfile", null, cacheName, t, callback);
            }
        });

        return null;
    }
    //endregion

    //region UserTerminateApi
    public void terminateUser(@Nullable ResponseCallback callback)
    {
        // Goes through handleGetResponse with no cache name, so the reply is never cached and the
        // ResponseCallback receives the converted body.
        Call<JsonObject> req = service.terminateUser();
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("UserTerminate", response, null, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("UserTerminate", null, null, t, callback);
            }
        });
    }
    //endregion

    //region ItemCommentApi
    // Posts a reply to the comment commentId if it is not empty, otherwise creates a new comment.
    public void postComment(String sid, String commentId, String message, @Nullable ActionCallback callback)
    {
        // If buildMessageJson fails, the callback receives an error with code -1 and no request is
        // made.
        JSONObject jsonData = buildMessageJson(message);
        if (jsonData == null) {
            Log.e("WebClient", "Failed to create message, unable to post comment.");
            if (callback != null) {
                callback.onError(new ApiException(-1, "Error", "Failed to create JSONObject for message."));
            }
            return;
        }

        RequestBody body = RequestBody.create(
                jsonData.toString(),
                MediaType.parse("application/json"));

        // One callback instance serves both the reply route and the new-comment route, so both
        // report under the "PostComment" tag.
        Callback<JsonObject> networkCallback = new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handlePostResponse("PostComment", response, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handlePostResponse("PostComment", null, t, callback);
            }
        };

        if (commentId != null && !commentId.isEmpty()) {
            Call<JsonObject> req = service.updateComment(sid, commentId, body);
            req.enqueue(networkCallback);
        } else {
            Call<JsonObject> req = service.postSoundComment(sid, body);
            req.enqueue(networkCallback);
        }
    }
    //endregion


    public void flagItem(long type, String itemId, String commentId, int state, @Nullable ActionCallback callback)
    {
        Callback<JsonObject> networkCallback = new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handlePostResponse("Flag", response, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handlePostResponse("Flag", null, t, callback);
            }
        };

        // State 1 sets a flag, and any other value removes it. Comment routes ignore the type.
        // Item routes send it as the {type} path segment.
        if (state == 1) {
            // The body is the JSON literal 1, sent to both flag routes.
            RequestBody body = RequestBody.create("1", MediaType.parse("application/json"));

            if (commentId != null && !commentId.isEmpty()) {
                // Call flag comment
                Call<JsonObject> req = service.postFlagComment(itemId, commentId, body);
                req.enqueue(networkCallback);
            } else {
                // Flag item
                Call<JsonObject> req = service.postFlagItem(type, itemId, body);
                req.enqueue(networkCallback);
            }
        } else {
            if (commentId != null && !commentId.isEmpty()) {
                // Delete flag comment
                Call<JsonObject> req = service.deleteFlagComment(itemId, commentId);
                req.enqueue(networkCallback);
            } else {
                // Delete flag item
                Call<JsonObject> req = service.deleteFlagItem(type, itemId);
                req.enqueue(networkCallback);
            }
        }
    }

    public void flagItemDefault(String itemId, String commentId, int state, @Nullable ActionCallback callback)
    {
        // Passes type 1, the {type} segment in the item flag routes.
        flagItem(1, itemId, commentId, state, callback);
    }

    /**
     * Re-reads the preference and remote config through resolveBaseUrl and rebuilds the service,
     * for example after the dev host preference changes.
     */
    public void resetHost() {
        String configuredHost = getConfiguredHost();
        setHost(configuredHost);
    }

    /**
     * Always rebuilds the service, even when url matches the current host. Retrofit's baseUrl
     * throws IllegalArgumentException for a URL it cannot parse, or one whose path does not end in
     * a slash, so a malformed host fails here. A null or empty url builds against the built-in
     * host while baseUrl stays empty.
     */
    public void setHost(String url) {

        this.baseUrl = url;
        if (baseUrl == null) {
            baseUrl = "";
        }

        String newUrl;
        if (baseUrl.length() > 0) {
            newUrl = baseUrl;
            service = createService(newUrl);
        } else {
            newUrl = "https://sounds.example";
            service = createService(newUrl);
        }
    }

    /**
     * Builds the sign-in payload: the access token, an empty refresh token, the optional push
     * token, the installed app variants, the time zone offset in hours, the language and, when
     * set, the trial flag. Returns null if any put fails.
     */
    public JSONObject buildAccessJson(String token, @Nullable String pushToken)
    {
        JSONObject json = null;
        try {
            json = new JSONObject();

            json.put("access_token", token);
            json.put("refresh_token", "");

            if (pushToken != null && pushToken.length() > 0) {
                json.put("push_firebase", pushToken);
            }

            // Utils.addParam adds each detected app variant to one string. The "apps" key is left
            // out when no variant is found.
            StringBuilder apps = new StringBuilder();
            if (Utils.isWhiteNoiseProInstalled(context)) {
                Utils.addParam("pro", apps);
            }

            if (Utils.isWhiteNoiseFullInstalled(context)) {
                Utils.addParam("full", apps);
            }

            if (Utils.isWhiteNoiseFreeInstalled(context)) {
                Utils.addParam("free", apps);
            }

            if (Utils.isWhiteNoiseBabyInstalled(context)) {
                Utils.addParam("baby", apps);
            }

            if (apps.length() > 0) {
                json.put("apps", apps.toString());
            }

            // Uses the current offset, including daylight saving, in whole hours by integer
            // division, which truncates toward zero. UTC+5:30 gives 19800000 ms, then 19800 s,
            // then 5; UTC-3:30 gives -3.
            int timeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 3600;
            json.put("timezone", timeZone);

            // Sends only the language code, such as "en", without a region.
            String lang = Locale.getDefault().getLanguage();
            if (lang != null && lang.length() > 0) {
                json.put("language", lang);
            }

            if (trialDuration) {
                json.put("duration", 1);
            }

        } catch (Exception ex) {
            Log.e("WebClient", "Failed to build access json object: " + ex.getMessage());
            return null;
        }

        return json;
    }

    /**
     * Affects only JSON built by later buildAccessJson calls.
     */
    public void setTrialDuration(boolean state) {
        trialDuration = state;
    }

    //region UserSettingsApi
    public void postUserSettings(JsonObject settings, @Nullable ActionCallback callback)
    {
        // Both null or empty settings and a missing server session return early after logging,
        // without calling the callback.
        if (settings == null || settings.size() == 0) {
            Log.e("WebClient", "Attempted to post invalid user settings.");
            return;
        }

        LoginManager loginMan = LoginManager.getInstance(this.context);
        if (!loginMan.isServerSession()) {
            Log.e("WebClient", "Failed to change user config: User is not logged in.");
            return;
        }

        try {
            RequestBody body = RequestBody.create(
                    settings.toString(),
                    MediaType.parse("application/json"));

            Call<JsonObject> req = service.postUserSettings(body);
            req.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    // The local user is updated before handlePostResponse runs the callback. A
                    // failed response leaves local state untouched.
                    if (response.isSuccessful()) {
                        // Apply the posted settings to the local user.
                        LoginManager.getInstance(context).updateUserFields(settings);
                    }

                    handlePostResponse("PostUserSettings", response, null, callback);
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    handlePostResponse("PostUserSettings", null, t, callback);
                }
            });

        } catch (Exception ex) {
            Log.e("WebClient", "Failed to post user config: " + ex.getMessage());
            if (callback != null) {
                callback.onError(new ApiException(-1, "Error", ex.getMessage()));
            }
        }

    }
    //endregion


    public void syncSubscription(@Nullable JSONObject receipt, @Nullable ActionCallback callback)
    {
        // A null receipt is reported through the callback with code -1, and nothing is sent.
        if (receipt == null) {
            Log.e("WebClient", "Sync Subscription failed: invalid receipt info.");
            if(callback != null) {
                callback.onError(new ApiException(-1, "Error", "Invalid receipt info."));
            }
            return;
        }

        final LoginManager loginMan = LoginManager.getInstance(this.context);
        String userId = loginMan.getUserId();

        // Add meta data

        final String store = "google";
        // The store tag and the current user id are added before the receipt is serialized, so
        // they are part of the body sent.
        MarketJsonParser.putString(receipt, "store", store);
        MarketJsonParser.putString(receipt, "userId", userId);

        RequestBody body = RequestBody.create(
                receipt.toString(),
                MediaType.parse("application/json"));

        Call<JsonObject> req = service.postSubscription(body);

        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // Roles come from the "Results" object of the reply. A success without that object
                // still reaches onSuccess but changes no roles.
                if (response != null && response.isSuccessful()) {
                    JsonObject body = response.body();
                    JsonObject results = GsonHelper.getJsonObjectForKey(body, "Results");
                    if (results != null) {
                        // Apply the returned roles to the local user.
                        LoginManager.getInstance(context).updateUserRoles(results);
                    }
                }

                handlePostResponse("Subscription", response, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handlePostResponse("Subscription", null, t, callback);
            }
        });
    }

    //region UploadSoundApi
    public String uploadSound(String soundId) throws ApiException
    {
        // Runs synchronously with execute(), blocking the calling thread, so it must be called off
        // the main thread. A null id returns null without any request.
        if (soundId == null) return null;

        String result = null;
        Log.d("WebClient", "Requesting to upload sound with id " + soundId);

        // Synchronous request
        try {
            Call<JsonObject> req = service.createUserForSound(soundId);
            Response<JsonObject> response = req.execute();

            // On success it returns the "url" string from the body. A missing key throws from
            // getString, and that exception is rethrown below as an ApiException with code -1.
            if (response.isSuccessful()) {

                JSONObject o = GsonHelper.convertGsonObject(response.body());
                if (o != null) {
                    result = o.getString("url");
                } else {
                    throw new ApiException(-1, "Error", "Invalid response: could not create JSONObject");
                }

            } else {
                // ApiException extends Throwable, not Exception, so this throw and the one above
                // skip the catch below and reach the caller unchanged, keeping the HTTP status set
                // by parseError. Only exceptions such as I/O or JSON errors are wrapped with code
                // -1.
                throw parseError(response.code(), response.errorBody());
            }

        } catch (Exception ex) {
            Log.e("WebClient", "Failed to create sound id: " + ex.getMessage());
            throw new ApiException(-1, "Error", ex.getMessage());
        }

        return result;
    }
    //endregion

    //region UploadUserFileApi
    // Queues an upload task for the given files.
    public void queueUpload(String soundID, List<String> paths, JSONObject jsonResponse, NSDictionary userData)
    {
        // Creates a transfer of kind 1, keyed by the sound id rather than a URL, attaches the file
        // paths, the response JSON and the user data, and queues it. No callback reports the
        // outcome from this method.
        TransferManager txMan = TransferManager.getInstance(context);

        TransferManager.TransferTask task = txMan.createTask(1, soundID);
        task.setFiles(paths);
        task.setResponse(jsonResponse);
        task.setUserData(userData);
        txMan.enqueue(task);
    }
    //endregion

    public ApiException parseError(int code, final ResponseBody errorBody) {
        // ResponseBody.string() reads and closes the error body, so the body can be parsed only
        // once. A null body, or one that is not JSON, gives the generic message with the same
        // status code; JSON without "Type" or "Message" falls back inside ApiException.
        if (errorBody != null) {
            try {
                String message = errorBody.string();
                JSONObject o = new JSONObject(message);
                return new ApiException(code, o);
            } catch (Exception ex) {
                Log.e("WebClient", "Error serializing JSON error: " + ex.getMessage());
            }
        }

        return new ApiException(code, "Error", "An unknown error occurred.");
    }

//region ItemCommentApi
    public void deleteComment(String sid, String commentId, @Nullable final ActionCallback callback)
    {
        // Sends the ids without checking them and reports the result through handlePostResponse,
        // as the write calls do.
        Call<JsonObject> req = service.deleteComment(sid, commentId);
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handlePostResponse("DeleteComment", response, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handlePostResponse("DeleteComment", null, t, callback);
            }
        });
    }

    //endregion

    public void deleteSound(String sid, @Nullable final ActionCallback callback)
    {
        // A null or empty id returns without making a request and without calling the callback.
        if (sid == null || sid.length() == 0) {
            Log.e("WebClient", "Requested to delete invalid sound id: " + sid);
            return;
        }

        Log.d("WebClient", "Requesting to delete sound with id: " + sid);

        Call<JsonObject> req = service.deleteSound(sid);
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handlePostResponse("DeleteSound", response, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handlePostResponse("DeleteSound", null, t, callback);
            }
        });
    }

    /* Other API Methods */
    public MarketApiService getService() {
        // Returns the current proxy, which changes on every setHost or resetHost call.
        return service;
    }

    /**
     * Reports the built-in host when baseUrl is empty, which is the same URL setHost gave the
     * service in that case.
     */
    public String getBaseUrl() {
        return baseUrl.length() > 0 ? baseUrl : "https://sounds.example";
    }


    /**
     * With a non-empty id, the key is "avatars_" plus the id and the per-user route is used.
     * Without one, the shared "avatars" key and the general route are used.
     */
    public JSONObject fetchAvatars(String userId, int cacheTime, @Nullable ResponseCallback callback)
    {
        String cacheName = "avatars";
        if (userId != null && userId.length() > 0) {
            cacheName = cacheName + "_" + userId;
        }
        JSONObject cachedJson = getCachedJson(cacheName, cacheTime);
        if (cachedJson != null) {
            return cachedJson;
        }

        // cacheName is reassigned above, so it is not effectively final; the anonymous callback
        // needs this final copy.
        final String fCacheName = cacheName;

        Call<JsonObject> req;

        if (userId != null && userId.length() > 0) {
            req = service.getAvatarsForUser(userId);
        } else {
            req = service.getAvatars();
        }

        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("Avatars", response, fCacheName, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("Avatars", null, fCacheName, t, callback);
            }
        });

        return null;
    }

    //region BadgesApi
    public JSONObject fetchBadges(int cacheTime, @Nullable ResponseCallback callback)
    {
        String cacheName = "badges";
        JSONObject cachedJson = getCachedJson(cacheName, cacheTime);
        if (cachedJson != null) {
            return cachedJson;
        }

        Call<JsonObject> req = service.getBadges();
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("Badges", response, cacheName, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("Badges", null, cacheName, t, callback);
            }
        });

        return null;
    }

    //endregion

    //region BearerTokenApi
    public void requestBearerToken(String serviceUrl, @Nullable JSONObject postData, @Nullable ActionCallback callback)
    {

        // serviceUrl fills the middle segment of "/auth/{service_url}/mobile". A null postData is
        // reported with code -1 and no request is made.
        if (postData == null) {
            Log.e("WebClient", "Failed to get bearer token: invalid json body.");
            if (callback != null) {
                callback.onError(new ApiException(-1, "Error", "Failed to get bearer token: invalid json body."));
            }
            return;
        }

        RequestBody body = RequestBody.create(
                postData.toString(),
                MediaType.parse("application/json"));

        Call<JsonObject> req = service.postBearerToken(serviceUrl, body);
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handlePostResponse("BearerToken", response, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handlePostResponse("BearerToken", null, t, callback);
            }
        });
    }
    //endregion

    //region CategoriesApi
    public JSONObject fetchCategories(@Nullable ResponseCallback callback, int cacheTime)
    {
        // Uses a single cache entry, and a failure writes nothing.
        String cacheName = "categories";
        JSONObject cachedJson = getCachedJson(cacheName, cacheTime);
        if (cachedJson != null) {
            return cachedJson;
        }

        Call<JsonObject> req = service.getCategories();
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("Categories", response, cacheName, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("Categories", null, null, t, callback);
            }
        });

        return null;
    }
    //endregion

    //region CommentsApi
    public JSONObject fetchComments(int offset, int limit, @Nullable ResponseCallback callback, int cacheTime)
    {
        // Caches only the first page, as fetchItems does, under "comments_all".
        boolean useCache = offset == 0;

        String cacheName = "comments_all";
        if (useCache) {
            JSONObject cachedJson = getCachedJson(cacheName, cacheTime);
            if (cachedJson != null) {
                return cachedJson;
            }
        }

        Call<JsonObject> req = service.getComments(offset, limit);
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("Comments", response, useCache ? cacheName : null, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("Comments", null, null, t, callback);
            }
        });

        return null;
    }

    //endregion

    //region ItemCommentApi
    public JSONObject fetchSoundComments(String sid, @Nullable ResponseCallback callback, int cacheTime)
    {
        // Cached per sound under "comments_" plus the sid. A failure writes nothing.
        String cacheName = "comments_" + sid;
        JSONObject cachedJson = getCachedJson(cacheName, cacheTime);
        if (cachedJson != null) {
            return cachedJson;
        }

        Call<JsonObject> req = service.getSoundComments(sid);
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("SoundComments", response, cacheName, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("SoundComments", null, null, t, callback);
            }
        });

        return null;
    }
    //endregion

    //region DownloadApi
    public File downloadFile(String url, @Nullable String displayName, int cacheTime, String type, String baseDir, String writeExt) {
        // Returns a usable local file or null. Null means either a transfer for this URL is
        // already running or one was just queued, so the file is not ready yet. The running check
        // comes first, so even a valid cached file is not returned while a download of the same
        // URL is in progress.
        String localPath;
        File file;
        TransferManager txMan = TransferManager.getInstance(context);
        if (txMan.isRunning(url)) {
            // Already running
            Log.d("WebClient", "Download for " + url + " already in progress.");
            return null;
        }

        // CacheManager derives the local path from the URL, the base directory and writeExt.
        localPath = CacheManager.getCacheFile(url, baseDir, writeExt);
        file = getValidFile(localPath, cacheTime);
        if (file != null) {
            return file;
        }

        // Kind 0 is the same download task kind that downloadSound queues.
        TransferManager.TransferTask task = txMan.createTask(0, url);
        task.setExpectedType(type);
        task.setStatusMessage(displayName);
        task.setFilePath(localPath);
        txMan.enqueue(task);

        return null;
    }
//endregion


    public JSONObject fetchFlag(String sid, @Nullable ResponseCallback callback, int cacheTime)
    {

        // The route fixes type 1 in its path, so only that type's flag state is read. The result
        // is cached per sid.
        String cacheName = "flag_" + sid;
        JSONObject cachedJson = getCachedJson(cacheName, cacheTime);
        if (cachedJson != null) {
            return cachedJson;
        }

        Call<JsonObject> req = service.getFlag(sid);
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("Flag", response, cacheName, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("Flag", null, null, t, callback);
            }
        });

        return null;
    }

    //region GeoNearApi
    public JSONObject fetchGeoAt(double lat, double lng, long radius, int limit, @Nullable final ResponseCallback callback, int cacheTime)
    {
        // Coordinates enter the key through Double.toString; for example, 52.5, 13.4 and radius
        // 1000 give "items_geo_52.5_13.4_1000". Any coordinate that differs at all gets a separate
        // entry.
        String cacheName = "items_geo_" + lat + "_" + lng + "_" + radius;
        JSONObject cachedJson = getCachedJson(cacheName, cacheTime);
        if (cachedJson != null) {
            return cachedJson;
        }

        Call<JsonObject> req = service.getGeoNear(lat, lng, radius, limit);
        req.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleGetResponse("GeoResult", response, cacheName, null, callback);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handleGetResponse("GeoResult", null, null, t, callback);
            }
        });

        return null;
    }

    /**
     * Receives read results. Both methods run on the main thread through the service's callback
     * executor, and neither runs when a fetch method returns cached data directly.
     */
    public static interface ResponseCallback {
        void onSuccess(@Nullable JSONObject body);
        void onError(@NonNull ApiException error);
    }

    /**
     * Receives the results of write and delete calls, as well as local validation failures
     * reported with code -1.
     */
    public static interface ActionCallback {
        void onSuccess(@NonNull JSONObject response);
        void onError(@NonNull ApiException error);
    }

    /**
     * Carries the HTTP status, or -1 for local and transport failures, along with a type and a
     * message. It extends Throwable, so catch (Exception) blocks do not catch it. No message is
     * passed to the superclass, so getMessage() returns null; read getErrorMessage() instead.
     */
    public static class ApiException extends Throwable {
        private final int code;
        private String type = "";
        private String message = "";

        /**
         * A null object keeps the empty type and message. If either key is missing, both fall back
         * to the generic pair, even when "Type" was read successfully.
         */
        public ApiException(int code, @Nullable JSONObject errorObject) {
            this.code = code;
            if (errorObject != null) {
                try {
                    type = errorObject.getString("Type");
                    message = errorObject.getString("Message");
                } catch (Exception ex) {
                    Log.e("WebClient", "Failed to create error object: " + ex.getMessage());
                    type = "Error";
                    message = "An unknown error occurred.";
                }
            }
        }

        public ApiException(int code, String type, String msg) {
            this.code = code;
            this.type = type;
            this.message = msg;
        }

        public String getErrorMessage() {
            return message;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Each method maps to one endpoint and returns an unexecuted Call, which the client enqueues,
     * or executes synchronously in uploadSound. All annotated paths start with a slash and resolve
     * from the host root.
     */
    public interface MarketApiService {


        @GET("/api/avatars/{userId}")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getAvatarsForUser(@Path("userId") String userId);

        @GET("/api/avatars")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getAvatars();

        // Generate a random error
        @GET("/api/error")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getError();

        //region ItemApi
        @GET("/api/item/{soundID}")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getItem(@Path("soundID") String id);


        // /api/recommend/{sid}
        @GET("/api/recommend/{sid}")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getRecommendations(@Path("sid") String sid);


        // Get the latest items for a user profile
        @GET("/api/user/items/{userID}")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getUserItems(@Path("userID") String userID, @Query("offset") int offset, @Query("limit") int limit);

        // Fetch items for the current user's custom feed
        @GET("/api/user/feed")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getUserFeed(@Query("offset") int offset, @Query("limit") int limit);

        // Fetch users for the leaderboard, specified by sort.
        @GET("/api/users")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getUsers(@Query("sort") String sort, @Query("all") int all);



        // Search for sounds
        @GET("/api/search/{searchTerm}")
        @Headers({"Accept: application/json"})
        Call<JsonObject> searchSounds(@Path("searchTerm") String searchTerm);


        // Update the current user's settings
        @POST("/api/user/settings")
        @Headers({"Accept: application/json"})
        Call<JsonObject> postUserSettings(@Body RequestBody json);


        // Posts a subscription product purchase response (android) on the user account.
        @Headers({"Accept: application/json"})
        @POST("/api/user/subscription")
        Call<JsonObject> postSubscription(@Body RequestBody body);


        /**
         * Fetches another user's profile by id; fetchUserProfile caches the result per id.
         */
        @GET("/api/user/profile/{userID}")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getUserProfile(@Path("userID") String userId);


        // Fetch the user data on the client, based on the current session.
        @GET("/api/user/profile")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getMyProfile();


        /**
         * limit is sent as a query parameter, but fetchGeoItems caches the result under one key
         * whatever the limit.
         */
        @GET("/api/geo")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getGeo(@Query("limit") int limit);

        /**
         * Called synchronously by uploadSound, whose result is the "url" string of this reply.
         */
        @GET("/api/user/create/{soundID}")
        @Headers({"Accept: application/json"})
        Call<JsonObject> createUserForSound(@Path("soundID") String soundId);


        //endregion

        //region ItemCommentApi
        // Generic comments endpoint, can be used to get a list of comments.
        @GET("/api/comments")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getComments(@Query("offset") int offset, @Query("limit") int limit);

        /**
         * Returns the comments of one sound; fetchSoundComments caches them per sid.
         */
        @GET("/api/comments/{soundID}")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getSoundComments(@Path("soundID") String soundId);

        // Create a new comment
        @Headers({"Accept: application/json"})
        @PUT("/api/comments/{soundID}")
        Call<JsonObject> postSoundComment(@Path("soundID") String soundId, @Body RequestBody body);

        // Create a reply, contained in the body, to the comment commentID on a given sound
        @Headers({"Accept: application/json"})
        @PUT("/api/comments/{soundID}/{commentID}")
        Call<JsonObject> updateComment(@Path("soundID") String soundId, @Path("commentID") String commentId, @Body RequestBody body);

        // Delete your comment on a given sound
        @DELETE("/api/comments/{soundID}/{commentID}")
        @Headers({"Accept: application/json"})
        Call<JsonObject> deleteComment(@Path("soundID") String soundId, @Path("commentID") String commentId);
        //endregion

        //region ItemFilesApi
        // Download a file from any url
        @GET("{url}")
        @Streaming
        Call<ResponseBody> downloadFile(@Path(value = "url", encoded = true) String url);
        //endregion


        // Upload multiple parts of a sound
        @Multipart
        @POST
        Call<ResponseBody> uploadSoundParts(@Url String url, @Part List<MultipartBody.Part> parts);


        //region ItemFlagApi
        @GET("/api/flag/1/{soundID}")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getFlag(@Path("soundID") String soundId);

        /**
         * type and uid fill the path. flagItem uses this route when state is 1 and no comment id
         * is given.
         */
        @Headers({"Accept: application/json"})
        @POST("/api/flag/{type}/{uid}")
        Call<JsonObject> postFlagItem(@Path("type") long type, @Path("uid") String itemId, @Body RequestBody data);

        /**
         * The type segment is fixed at 1 here, so the type passed to flagItem has no effect on
         * comment flags.
         */
        @Headers({"Accept: application/json"})
        @POST("/api/flag/1/{soundID}/{commentID}")
        Call<JsonObject> postFlagComment(@Path("soundID") String itemId, @Path("commentID") String commentId, @Body RequestBody data);

        /**
         * The removal counterpart of postFlagItem, with the same path shape and no body.
         */
        @DELETE("/api/flag/{type}/{uid}")
        @Headers({"Accept: application/json"})
        Call<JsonObject> deleteFlagItem(@Path("type") long type, @Path("uid") String itemId);

        /**
         * Removes a comment flag; like postFlagComment, it fixes type 1 in the path.
         */
        @DELETE("/api/flag/1/{soundID}/{commentID}")
        @Headers({"Accept: application/json"})
        Call<JsonObject> deleteFlagComment(@Path("soundID") String itemId, @Path("commentID") String commentId);
        //endregion


        //region BadgesApi
        @GET("/api/badges")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getBadges();
        //endregion


        // Delete a sound
        @GET("/api/user/delete/{soundId}")
        @Headers({"Accept: application/json"})
        Call<JsonObject> deleteSound(@Path("soundId") String sid);

        //region BearerTokenApi
        @Headers({"Accept: application/json"})
        @POST("/auth/{service_url}/mobile")
        Call<JsonObject> postBearerToken(@Path("service_url") String serviceUrl, @Body RequestBody body);
        //endregion

        @GET("/api/user/terminate")
        @Headers({"Accept: application/json"})
        Call<JsonObject> terminateUser();

        //region CategoriesApi
        @GET("/api/categories")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getCategories();
        //endregion

        @GET("/api/items/tag/{tag}")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getItemsByTag(@Path("tag") String tag, @Query("offset") int offset, @Query("limit") int limit);

        /**
         * Takes no id, so fetchUserNotifications keeps a single cache entry for it.
         */
        @GET("/api/user/notifications")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getUserNotifications();

        /**
         * The doubles fill the path through their string form, the radius as a long and limit as a
         * query parameter.
         */
        @GET("/api/geo/{lat}/{lng}/{distance}")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getGeoNear(
                @Path("lat") double latitude,
                @Path("lng") double longitude,
                @Path("distance") long radius,
                @Query("limit") int limit
        );


        //region ItemsApi
        @GET("/api/items")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getItems(@Query("offset") int offset, @Query("limit") int limit);
        //endregion
    }


}
