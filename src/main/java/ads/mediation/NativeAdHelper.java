/*
 * Mixes AdMob native ads into a list of JSONObject rows for a RecyclerView adapter. insertAds puts
 * placeholder items of type "ad" every adInterval positions, getItemViewType and bindAd give each
 * placeholder position a native ad from a pool, and removeAds strips the placeholders again. The
 * pool is filled by an AdLoader asking for poolSize ads; each ad is wrapped with its load time,
 * and takeFromPool discards any that are an hour old or more. Once a position has an ad it keeps
 * it in usedAds, so rebinding shows the same ad until clearAds destroys everything. Positions with
 * no ad available get the built-in promo view, type 10.
 */
package ads.mediation;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.zenvira.admob.nativetemplates.NativeTemplateStyle;
import com.zenvira.admob.nativetemplates.TemplateView;
import com.zenvira.library.JsonHelper;
import com.zenvira.library.Log;
import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.adapters.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import com.zenvira.whitenoise.market.R;

public class NativeAdHelper {

    /**
     * Placeholders are recognised only by their type field, case-insensitively; null items and
     * items without that type are not ads.
     */
    public static boolean isAdItem(JSONObject item) {
        if (item == null) return false;

        final String type = JsonHelper.getString(item, "type");
        return "ad".equalsIgnoreCase(type);
    }

    /**
     * An out-of-range index gives null instead of throwing.
     */
    private static JSONObject getItemAt(int index, List<JSONObject> list) {
        if (index < 0 || index >= list.size()) return null;

        return list.get(index);
    }

    private @NonNull final Context context;
    /**
     * Loaded but unassigned ads, oldest first, each a JSONObject with the NativeAd under ad and
     * its load time in millis under ad_time.
     */
    private @NonNull final ArrayList<JSONObject> adPool;
    /**
     * Maps a position in the adapter list to the ad assigned there; an ad leaves adPool when it
     * enters this map.
     */
    private @NonNull final HashMap<Integer, JSONObject> usedAds;
    private @NonNull final Object poolLock = new Object();
    private @NonNull final Object usedLock = new Object();

    /**
     * Default 3; it is also the count passed to each AdLoader request, and loadAds does nothing
     * when the pool already holds this many.
     */
    private int poolSize;
    /**
     * Default 20; zero or less turns insertion off.
     */
    private int adInterval;
    private @NonNull String adUnitId;

    /**
     * Looks up the shared ad views by id; a layout lacking one leaves that field null.
     */
    public abstract static class AdViewHolder extends BaseRecyclerAdapter.ViewHolder {

        ImageView iconImage;
        ImageView badgeImage;
        TextView headlineText;
        TextView bodyText;
        Button actionButton;

        public AdViewHolder(View view) {
            super(view);

            iconImage = view.findViewById(R.id.ad_icon);
            badgeImage = view.findViewById(R.id.ad_badge);
            headlineText = view.findViewById(R.id.ad_headline);
            bodyText = view.findViewById(R.id.ad_body);
            actionButton = view.findViewById(R.id.ad_action);
        }

        /**
         * Does nothing here; subclasses fill in their own views.
         */
        public void bind(Object item) {

        }
    }

    public static class PromoViewHolder extends AdViewHolder {

        ImageView promoImage;

        public PromoViewHolder(View view) {
            super(view);

            promoImage = view.findViewById(R.id.promo_image);
        }

        private void openPromoUrl(View view) {
            Utils.openURL(mRootView.getContext(), "http://promo.example/app");
        }

        /**
         * Ignores item and fills in fixed resources, hiding the badge; a click anywhere on the row
         * opens the promo link.
         */
        @Override
        public void bind(Object item) {
            super.bind(item);

            headlineText.setText(R.string.promo_headline);
            headlineText.setVisibility(View.VISIBLE);

            bodyText.setText(R.string.promo_body);
            bodyText.setVisibility(View.VISIBLE);

            actionButton.setText(R.string.promo_action);
            actionButton.setVisibility(View.VISIBLE);

            promoImage.setImageResource(R.drawable.promo_banner);
            promoImage.setVisibility(View.VISIBLE);

            iconImage.setImageResource(R.drawable.promo_icon);
            iconImage.setVisibility(View.VISIBLE);

            badgeImage.setVisibility(View.GONE);

            mRootView.setOnClickListener(this::openPromoUrl);
        }
    }

    public static class NativeAdViewHolder extends AdViewHolder {

        TemplateView nativeTemplate;

        /**
         * The template styles are set once per holder, so bind only has to attach the ad.
         */
        public NativeAdViewHolder(View view) {
            super(view);

            nativeTemplate = view.findViewById(R.id.native_template);

            // Configure the template styles.
            ColorDrawable bgColor = new ColorDrawable(ColorUtils.hexToColor("#1b1b1b"));
            ColorDrawable primaryColor = new ColorDrawable(ColorUtils.hexToColor("#5c84f0"));
            int primaryTextColor = ColorUtils.hexToColor("#ffffff");
            int secondaryTextColor = ColorUtils.hexToColor("#aaaaaa");

            NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                    .withMainBackgroundColor(bgColor)
                    .withCallToActionTextSize(15.0f)
                    .withCallToActionBackgroundColor(primaryColor)
                    .withCallToActionTypefaceColor(primaryTextColor)
                    .withPrimaryTextSize(16.0f)
                    .withPrimaryTextTypefaceColor(primaryTextColor)
                    .withPrimaryTextBackgroundColor(bgColor)
                    .withSecondaryTextSize(13.0f)
                    .withSecondaryTextTypefaceColor(secondaryTextColor)
                    .withSecondaryTextBackgroundColor(bgColor)
                    .withTertiaryTextSize(13.0f)
                    .withTertiaryTextTypefaceColor(secondaryTextColor)
                    .withTertiaryTextBackgroundColor(bgColor).build();

            nativeTemplate.setStyles(styles);
            nativeTemplate.setBackgroundDrawable(bgColor);
            view.setBackgroundDrawable(bgColor);
        }

        @Override
        public void bind(Object item) {
            super.bind(item);

            // Anything other than a NativeAd, including null, leaves the template unchanged.
            if (item instanceof NativeAd) {
                NativeAd ad = (NativeAd) item;
                nativeTemplate.setNativeAd(ad);
            }
        }
    }

    /**
     * Keeps the application context so the helper does not hold an activity; a null context is
     * rejected despite the annotation.
     */
    public NativeAdHelper(@NonNull Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        this.context = context.getApplicationContext();
        adUnitId = "";
        adInterval = 20;
        poolSize = 3;
        adPool = new ArrayList<>(10);
        usedAds = new HashMap<>(10);
    }

    /**
     * Age in milliseconds since ad_time; a null object gives -1, which takeFromPool treats as
     * expired.
     */
    private long getAdAge(JSONObject object) {
        if (object == null) return -1;

        return System.currentTimeMillis() - JsonHelper.getLong(object, "ad_time");
    }

    /**
     * Only a NativeAd under ad is destroyed; any other value is ignored.
     */
    private void destroyAd(JSONObject object) {
        if (object == null) return;

        Object adObject = JsonHelper.getJavaObject(object, "ad");
        if (adObject instanceof NativeAd) {
            NativeAd ad = (NativeAd) adObject;
            ad.destroy();
            Log.d("NativeAdHelper", "Admob: Native Ad Destroyed.");
        }
    }

    /**
     * A load is skipped when pooling is off (poolSize zero or less) or the pool is full; otherwise
     * one request asks for poolSize ads, each of which arrives separately through onAdLoaded.
     */
    private void loadAds() {
        if (poolSize <= 0) return;
        if (adPool.size() >= poolSize) return;

        AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                .forNativeAd(this::onAdLoaded)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        Log.d("NativeAdHelper", "Admob: Native Ad Clicked.");
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Log.d("NativeAdHelper", "Admob: Native Ad Closed.");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.d("NativeAdHelper", "Admob: Native Ad Failed to load: " + loadAdError.getMessage());
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        Log.d("NativeAdHelper", "Admob: Native Ad Impression.");
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        Log.d("NativeAdHelper", "Admob: Native Ad loaded.");
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        Log.d("NativeAdHelper", "Admob: Native Ad Opened.");
                    }
                }).build();
        adLoader.loadAds(new AdRequest.Builder().build(), poolSize);
    }

    /**
     * A position already in usedAds always gets the same ad back; otherwise the next fresh pool ad
     * is taken and kept for that position, e.g. two calls for position 20 take one pool ad and
     * return it both times.
     */
    private NativeAd getAd(int position) {
        if (position < 0) return null;

        JSONObject used = usedAds.get(position);
        if (used != null) {
            Object ad = JsonHelper.getJavaObject(used, "ad");
            return (NativeAd)ad;
        }

        JSONObject next = takeFromPool();
        if (next != null) {
            usedAds.put(position, next);

            logPoolSize();

            Object ad = JsonHelper.getJavaObject(next, "ad");
            return (NativeAd)ad;
        }

        return null;
    }

    /**
     * Takes from the front, destroying and skipping any ad an hour old or more or with negative
     * age; e.g. with ages of 70 and 10 minutes, the first is destroyed and the second returned. If
     * this leaves the pool empty, a new batch is requested even when an ad is returned.
     */
    private JSONObject takeFromPool() {
        JSONObject next = null;

        while (adPool.size() > 0) {
            next = adPool.get(0);
            adPool.remove(0);

            long age = getAdAge(next);
            if (age >= 0 && TimeUnit.MILLISECONDS.toHours(age) < 1) {
                break;
            } else {
                destroyAd(next);
                next = null;
            }
        }

        if (adPool.size() == 0) {
            loadAds();
        }
        return next;
    }

    /**
     * Runs once for each ad the AdLoader delivers; the timestamp starts the one-hour lifetime
     * checked in takeFromPool.
     */
    private void onAdLoaded(NativeAd ad) {
        Log.d("NativeAdHelper", "Admob: Native ad loaded.");

        JSONObject adObject = new JSONObject();
        JsonHelper.putJavaObject(adObject, "ad", ad);
        JsonHelper.putLong(adObject, "ad_time", System.currentTimeMillis());

        synchronized (poolLock) {
            adPool.add(adObject);
        }
        logPoolSize();
    }

    private void logPoolSize() {
        Log.d("NativeAdHelper", "Ad Pool Size: " + adPool.size() + " Used Size: " + usedAds.size());
    }

    /**
     * Takes a pool ad for the position if none is assigned yet; the holder gets null when none is
     * available.
     */
    public void bindAd(AdViewHolder viewHolder, int position) {
        NativeAd ad = getAd(position);
        viewHolder.bind(ad);
    }

    /**
     * Destroys pooled and assigned ads alike; positions lose their ads, so the next bind takes
     * fresh ones from the pool.
     */
    public void clearAds() {
        synchronized (poolLock) {
            for (int i = 0; i < adPool.size(); i++) {
                destroyAd(adPool.get(i));
            }
            adPool.clear();
        }

        synchronized (usedLock) {
            for (Integer key : usedAds.keySet()) {
                destroyAd(usedAds.get(key));
            }

            usedAds.clear();
        }
        logPoolSize();
    }

    /**
     * 10 is the promo layout and 11 the native template, matching getItemViewType; any other type
     * returns null.
     */
    public AdViewHolder createViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 10) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.promo_ad_item, parent, false);
            return new PromoViewHolder(view);
        } else if (viewType == 11) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.native_ad_item, parent, false);
            return new NativeAdViewHolder(view);
        }

        return null;
    }

    /**
     * Non-ad items and out-of-range positions give -10. For an ad item this already claims a pool
     * ad for the position, so the later bind reuses it; with none available the row is a promo
     * (10).
     */
    public int getItemViewType(int position, List<JSONObject> items) {
        if (items == null) return -10;
        if (position >= items.size()) return -10;

        JSONObject item = items.get(position);
        if (!isAdItem(item)) return -10;

        NativeAd ad = getAd(position);
        if (ad == null) return 10;

        return 11;
    }

    /**
     * Returns a copy and leaves the input list unchanged. Ads go at adInterval, twice adInterval
     * and so on in the growing list, e.g. 45 items with interval 20 give maxAds 2, ads at 20 and
     * 40, and 47 items. Positions already holding an ad are skipped, so running it again on that
     * result adds none.
     */
    public List<JSONObject> insertAds(List<JSONObject> items) {
        if (items == null) return new ArrayList<>();
        if (adInterval <= 0) return items;

        List<JSONObject> newItems = new ArrayList<>(items.size());
        newItems.addAll(items);

        int maxAds = newItems.size() / adInterval;
        for (int i = 0; i < maxAds; i++) {
            int index = adInterval * (i + 1);

            // Make sure we can insert without
            // going out-of-bounds.
            if (index >= items.size()) break;

            // Ensure the current item isn't already an Ad.
            JSONObject currentItem = getItemAt(index, newItems);
            if (isAdItem(currentItem)) continue;

            // Insert the Ad.
            JSONObject adItem = new JSONObject();
            // uid records the insertion index, e.g. ad-20.
            JsonHelper.putString(adItem, "uid", "ad-" + index);
            JsonHelper.putString(adItem, "type", "ad");

            newItems.add(index, adItem);
        }

        // Starts filling the pool early so ads can be ready by the time the rows are bound.
        if (adPool.size() == 0) {
            loadAds();
        }

        return newItems;
    }

    /**
     * Returns a new list without ad items; the index steps back after each removal so the item
     * that moved into that slot is checked as well.
     */
    public List<JSONObject> removeAds(List<JSONObject> items) {
        List<JSONObject> result = new ArrayList<>();
        if (items == null) return result;

        result.addAll(items);

        for (int i = 0; i < result.size(); i++) {
            JSONObject currentItem = getItemAt(i, result);
            if (isAdItem(currentItem)) {
                result.remove(i);
                i--;
            }
        }

        return result;
    }

    /**
     * Takes effect on the next insertAds; zero or less disables insertion.
     */
    public void setInterval(int interval) {
        adInterval = interval;
    }

    /**
     * Null becomes an empty string; the id is read when loadAds builds its AdLoader.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        if (this.adUnitId == null) {
            this.adUnitId = "";
        }
    }

    /**
     * Zero or less stops loading; a size below the current pool count only stops further loads.
     */
    public void setPoolSize(int size) {
        this.poolSize = size;
    }
}
