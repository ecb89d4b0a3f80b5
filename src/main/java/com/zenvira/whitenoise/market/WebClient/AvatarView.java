/*
 * Shows an avatar image with an optional badge overlay, inflated from avatar_layout. The inner
 * WebImageView is wired to the Target from getImageTarget, so loaded bitmaps and placeholders are
 * drawn by that Target. When a load fails, the Target asks AvatarData for a bitmap for the same
 * URL, which comes from the cache or from a random avatar. setAvatarUrl replaces an empty URL with
 * a random avatar URL, and setShowBadge toggles the badge view.
 */
package com.zenvira.whitenoise.market.WebClient;

import com.zenvira.whitenoise.market.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zenvira.library.utils.Utils;

public class AvatarView extends RelativeLayout {

    protected WebImageView webImageView;
    protected ImageView badgeView;

    protected Target imageTarget;

    /**
     * Kept so the failure handler can ask AvatarData for this same URL.
     */
    protected String avatarUrl = "";

    protected boolean showBadge = false;

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Field initializers have already run when the constructor calls this, so avatarUrl is still
     * empty here and the image is only requested once setAvatarUrl is called.
     */
    private void init(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.avatar_layout, this);

        webImageView = findViewById(R.id.image_view);
        badgeView = findViewById(R.id.image_badge);

        if(webImageView != null) {

            webImageView.setImageTarget(getImageTarget());
            webImageView.setDefaultImageResource(R.drawable.ic_anon);
            webImageView.setImageFlags(1);
            // 200 density-independent pixels converted to pixels; WebImageView uses this size when
            // the view has no width or height yet.
            int size = (int) Utils.getPixelsForDensity(getContext(), 200);
            webImageView.setDefaultSize(size);

            if(avatarUrl != null && avatarUrl.length() > 0) {
                webImageView.setImageWebUrl(avatarUrl);
            }
        }

        if(badgeView != null) {
            badgeView.setVisibility(showBadge ? VISIBLE : GONE);
        }
    }

    /**
     * Created once and reused, so every load on the inner view reports to the same Target.
     */
    private Target getImageTarget()
    {
        if(imageTarget == null) {
            imageTarget = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    AppCompatImageView imageView = AvatarView.this.webImageView;
                    if(imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                    AppCompatImageView imageView = AvatarView.this.webImageView;
                    if(imageView != null) {
                        imageView.setImageDrawable(drawable);
                    }
                }

                // Same work as onBitmapLoaded, put in a named helper so the nested callback below
                // can reach it.
                private void showBitmap(Bitmap bitmap) {
                    AppCompatImageView imageView = AvatarView.this.webImageView;
                    if(imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable drawable) {
                    // Reads avatarUrl at the moment of failure, so it uses the latest URL set. The
                    // bitmap may arrive synchronously from the cache, or later after a random
                    // avatar is fetched.
                    AvatarData.getInstance().loadAvatar(AvatarView.this.avatarUrl, new AvatarData.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            showBitmap(bitmap);
                        }
                    });
                }
            };
        }
        return imageTarget;
    }

    /**
     * Clearing the URL makes the inner view show its default image. The badge is hidden, but
     * showBadge is left unchanged.
     */
    public void reset()
    {
        if(this.webImageView != null) {
            this.webImageView.setImageWebUrl(null);
            this.webImageView.setVisibility(VISIBLE);
        }

        if(this.badgeView != null) {
            this.badgeView.setVisibility(GONE);
            this.badgeView.setImageDrawable(null);
        }
    }

    public void setAvatarUrl(String url)
    {
        // With no avatars loaded the replacement is also empty, so the inner view shows its
        // default image.
        if(url == null || url.length() == 0) {
            url = AvatarData.getInstance().getRandomAvatarUrl();
        }

        this.avatarUrl = url;
        if(this.webImageView != null) {
            this.webImageView.setImageWebUrl(avatarUrl);
        }
    }

    public void setBadgeImageResource(int resId)
    {
        if(this.badgeView != null) {
            badgeView.setImageResource(resId);
        }
    }

    /**
     * The badge drawable itself is set separately through setBadgeImageResource.
     */
    public void setShowBadge(boolean showBadge)
    {
        this.showBadge = showBadge;
        if(this.badgeView != null) {
            badgeView.setVisibility(showBadge ? VISIBLE : GONE);
        }
    }
}
