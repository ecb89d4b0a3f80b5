package uploads;

import android.app.Activity;

import app.market.MarketUtils;

import com.zenvira.whitenoise.market.R;

/**
 * The user's uploads: the sounds tab of their own profile.
 */
public final class Uploads {

    private Uploads() {
    }

    /**
     * Opens the signed-in user's profile on its sounds tab, or the login screen when nobody is
     * signed in.
     */
    public static void open(Activity activity) {
        MarketUtils.showMyProfileTab(activity, R.id.tab_my_sounds);
    }
}
