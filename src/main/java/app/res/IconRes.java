/*
 * Holds one shared drawable id used as the default icon.
 */
package app.res;

import com.zenvira.whitenoise.market.R;

public final class IconRes {

    public static final int defaultIconRes = R.drawable.genre_emoji_smileyface;

}
