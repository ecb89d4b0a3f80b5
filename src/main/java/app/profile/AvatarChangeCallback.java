/*
 * Reports the outcome of posting a new avatar url to the user's settings. Both outcomes write a
 * debug log under ProfileFragment's tag, with the url or the error message. A success or error
 * toast is shown only while the fragment is still added, because getString needs an attached
 * fragment.
 */
package app.profile;

import android.app.Activity;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.MarketClient;

import org.json.JSONObject;

class AvatarChangeCallback implements MarketClient.ActionCallback {
    AvatarChangeCallback(ProfileFragment fragment, String avatarUrl, Activity activity) {
        this.fragment = fragment;
        this.avatarUrl = avatarUrl;
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject response) {
        Log.d(ProfileFragment.TAG, "Successfully changed user avatar url to: " + avatarUrl + " Response: " + response);
        if (fragment.isAdded()) {
            Utils.showShortToast(activity, fragment.getString(R.string.text_avatar_updated));
        }
    }

    @Override
    public void onError(MarketClient.ApiException error) {
        Log.d(ProfileFragment.TAG, "Failed to change user avatar url: " + error.getMessage());
        if (fragment.isAdded()) {
            Utils.showShortToast(activity, fragment.getString(R.string.text_avatar_error));
        }
    }

    final ProfileFragment fragment;
    final String avatarUrl;
    final Activity activity;
}
