package com.zenvira.whitenoise.market.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.marketdata.MarketJsonParser;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

/**
 * Account setting that shows the user's avatar image at the end of the row. Tapping it is handled
 * by the fragment's click listener (the avatar chooser); the preference only holds and shows the
 * URL.
 */
public class AvatarPreference extends Preference {

    private String avatarUrl = "";

    public AvatarPreference(Context context) {
        this(context, null);
    }

    public AvatarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_avatar);
    }

    /**
     * Never null: an unset avatar is "".
     */
    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String url) {
        if (url == null) {
            url = "";
        }
        if (!url.equals(avatarUrl)) {
            avatarUrl = url;
            notifyChanged();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        ImageView image = (ImageView) holder.findViewById(R.id.preference_avatar);
        if (image == null) {
            return;
        }

        // Relative paths from the server are resolved against the API host. An empty URL shows
        // the default avatar.
        String url = MarketJsonParser.resolveImageUrl(avatarUrl, 0);
        int size = (int) Utils.getPixelsForDensity(getContext(), 48);
        MarketClient.getInstance(getContext()).loadImage(url, size, size, -1, 1, R.drawable.ic_app_default_avatar, R.drawable.ic_app_default_avatar, image);
    }
}
