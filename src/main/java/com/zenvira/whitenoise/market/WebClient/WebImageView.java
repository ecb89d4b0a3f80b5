/*
 * An ImageView that loads its picture from a URL through MarketClient. The setters store the URL,
 * default drawable, sizes, flags and sizing mode. Only setImageWebUrl, setImageTarget and
 * attaching to a window call reload. reload works out the request size and either loads straight
 * into this view or, when a Target is set, hands the result to that Target instead. An empty URL
 * shows the default drawable.
 */
package com.zenvira.whitenoise.market.WebClient;

import app.marketdata.PicassoHelper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Target;
import com.zenvira.library.utils.Utils;

public class WebImageView extends androidx.appcompat.widget.AppCompatImageView {

    private String imageUrl;
    private Drawable defaultImageDrawable;

    /**
     * Zero means no cap; setMaxSize ignores values of zero or less, so once a cap is set it cannot
     * be removed.
     */
    private int maxSize = 0;
    private int defaultSize = 0;
    /**
     * -1 requests a 0 by 0 size, but only when no Target is set.
     */
    private int sizingMode = 0;
    private int imageFlags = 0;

    private Target imageTarget;

    public WebImageView(Context context) {
        super(context);
        init(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        // 180 density-independent pixels converted to pixels; used when the view has no measured
        // size.
        defaultSize = (int)Utils.getPixelsForDensity(context, 180);
        imageFlags = 0;
    }

    /**
     * For a non-empty URL this does nothing unless PicassoHelper.needsReload returns true.
     */
    private void reload()
    {
        MarketClient client = MarketClient.getInstance(getContext());

        if(imageUrl != null && imageUrl.length() > 0) {

            if(PicassoHelper.needsReload(this, imageUrl)) {

                setTag(imageUrl);

                // Example: before layout both width and height are 0, so both become defaultSize;
                // with a defaultSize of 540 and a maxSize of 400, the request is 400 by 400.
                int width = this.getWidth();
                int height = this.getHeight();
                // Passed unchanged to both client calls.
                int cacheTime = -1;

                if(width <= 0 || height <= 0) {
                    width = defaultSize;
                    height = defaultSize;
                }

                if(maxSize > 0) {
                    if (width > maxSize) {
                        width = maxSize;
                    }

                    if (height > maxSize) {
                        height = maxSize;
                    }
                }

                // Without a Target the client draws into this view; with one, the Target receives
                // the result and has to draw it.
                if (imageTarget == null) {
                    if (sizingMode == -1) {
                        width = 0;
                        height = 0;
                    }

                    client.loadDrawableImage(imageUrl, width, height, cacheTime, imageFlags, defaultImageDrawable, defaultImageDrawable, this);
                } else {
                    client.fetchDrawableImage(imageUrl, width, height, cacheTime, imageFlags, defaultImageDrawable, defaultImageDrawable, imageTarget);
                }

            }
        } else {
            // The default drawable is null here if none was ever set.
            setTag(null);
            setImageDrawable(defaultImageDrawable);
        }

    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        reload();
    }

    public void setDefaultImageDrawable(Drawable image)
    {
        defaultImageDrawable = image;
    }

    /**
     * Zero is ignored, so the previous default stays.
     */
    public void setDefaultImageResource(int imageId)
    {
        if(imageId != 0 ) {
            this.defaultImageDrawable = ContextCompat.getDrawable(getContext(), imageId);
        }
    }

    public void setDefaultSize(int defaultSize)
    {
        if(defaultSize > 0) {
            this.defaultSize = defaultSize;
        }
    }

    /**
     * Stored for the next reload; this setter, like setSizingMode and setDefaultImageDrawable,
     * does not reload on its own.
     */
    public void setImageFlags(int flags)
    {
        this.imageFlags = flags;
    }

    public void setImageTarget(Target imageTarget)
    {
        this.imageTarget = imageTarget;
        reload();
    }

    public void setImageWebUrl(String url)
    {
        this.imageUrl = url;
        reload();
    }

    public void setMaxSize(int maxSize)
    {
        if(maxSize > 0) {
            this.maxSize = maxSize;
        }
    }

    public void setSizingMode(int mode)
    {
        this.sizingMode = mode;
    }
}
