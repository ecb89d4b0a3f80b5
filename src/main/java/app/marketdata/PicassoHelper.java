/*
 * Builds one Picasso instance with a kept LruCache memory cache and installs it as Picasso's
 * process-wide singleton. When asked, it also gives Picasso an OkHttp client with no disk cache,
 * whose network interceptor passes JPEG bodies through ImageUtils.rotateBitmapIfNeeded. init()
 * must run before clearCache() or shutdown() can do anything, because both act only on the cache
 * that init() stores. needsReload() is a separate check that compares an ImageView's String tag
 * with a path. All static state is read and written inside class-synchronized methods.
 */
package app.marketdata;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.LruCache;
import com.zenvira.library.Log;
import com.zenvira.library.utils.ImageUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds one Picasso singleton for the app; init() installs it once, shutdown() acts on the kept
 * LruCache.
 */
public class PicassoHelper {

    /**
     * Set on the first init() call and never reset, so clearCache() and shutdown() empty the same
     * cache the singleton uses.
     */
    private static LruCache memoryCache;
    /**
     * Becomes true only after setSingletonInstance succeeds, so a failed init() can be retried by
     * calling init() again.
     */
    private static boolean initialized = false;

    /**
     * Clears the memory cache only; the Picasso instance stays installed and initialized stays
     * true, so a later init() returns at once.
     */
    public synchronized static void shutdown() {
        if (memoryCache != null) {
            memoryCache.clear();
        }
    }

    /**
     * Empties Picasso's memory cache, as shutdown() does. Does nothing before init().
     */
    public synchronized static void clearCache() {
        if (memoryCache != null) {
            memoryCache.clear();
        }
    }

    /**
     * A null view or null path returns false, meaning "do not load". Otherwise it returns false
     * only when the view already shows a drawable whose tag equals the path. For example, tag
     * "a.png" with path "a.png" gives false, while a missing drawable gives true.
     */
    public static boolean needsReload(ImageView imageView, String path) {
        if (imageView != null && path != null) {
            try {
                // A tag that is not a String throws ClassCastException here, which the catch turns
                // into true.
                String tag = (String) imageView.getTag();
                if ((imageView.getDrawable() != null) && (tag != null) && tag.equals(path)) {
                    return false;
                }
            } catch (Exception ex) {
                return true;
            }

            return true;
        }

        return false;
    }

    public synchronized static void init(Context context, boolean enableDebugging, boolean setCustomCookieClient) {
        if (initialized)
            return;

        Picasso.Builder builder = new Picasso.Builder(context);
        // The cache is kept in a field as well as handed to the builder, so the clear methods
        // reach Picasso's own cache.
        memoryCache = new LruCache(context);
        builder.memoryCache(memoryCache);

        if (enableDebugging) {
            builder.indicatorsEnabled(true);
            builder.loggingEnabled(true);
        }

        if (setCustomCookieClient) {
            OkHttpClient.Builder client = new OkHttpClient.Builder();
            client.addNetworkInterceptor(new ExifRotationInterceptor(context));
            client.addInterceptor(new AppHeadersInterceptor(context));
            // Turns off OkHttp's disk cache, so these requests are answered by the network or by
            // Picasso's memory cache.
            client.cache(null);
            OkHttp3Downloader downloader = new OkHttp3Downloader(client.build());
            builder.downloader(downloader);
        }

        Picasso picasso = builder.build();
        try {
            // Picasso throws if a singleton is already set; the catch then shuts down the unused
            // instance and leaves initialized false.
            Picasso.setSingletonInstance(picasso);
            PicassoHelper.initialized = true;
        } catch (Exception e) {
            Log.e("PicassoHelper", "Failed to set Picasso instance: " + e.getMessage());
            picasso.shutdown();
            PicassoHelper.initialized = false;
        }
    }

    /**
     * Rewrites JPEG network responses with the bytes that ImageUtils.rotateBitmapIfNeeded returns,
     * and passes every other response through unchanged.
     */
    private static class ExifRotationInterceptor implements Interceptor {

        private final Context context;

        public ExifRotationInterceptor(Context context) {
            this.context = context;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Response originalResponse = chain.proceed(chain.request());
            ResponseBody responseBody = originalResponse.body();

            if (responseBody == null) {
                return originalResponse;
            }

            // A missing content type gives a null subtype, so that response is returned untouched.
            MediaType type = responseBody.contentType();
            String subtype = type != null ? type.subtype() : null;

            // Matches the subtype only, so "image/jpeg" qualifies but "image/png" does not.
            if ("jpeg".equals(subtype)) {
                // Reading the body consumes it, so each branch below must build a new response
                // around the bytes.
                byte[] bytes = responseBody.bytes();
                ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);

                byte[] outBytes = ImageUtils.rotateBitmapIfNeeded(context, inputStream);
                // A null result means nothing was rotated, and the original bytes are wrapped
                // again unchanged.
                if (outBytes != null) {
                    ResponseBody newBody = ResponseBody.create(outBytes, type);
                    return originalResponse.newBuilder().body(newBody).build();
                } else {
                    ResponseBody newBody = ResponseBody.create(bytes, type);
                    return originalResponse.newBuilder().body(newBody).build();
                }
            }

            return originalResponse;
        }
    }

}
